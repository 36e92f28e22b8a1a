/*
 * Serves a file from the upload directory as a download. The request names the file by a plain
 * "path" parameter or by a "code" parameter passed through WebHelper.xeh. The name is joined to
 * the upload directory and canonicalised, and it is refused with 404 unless it resolves inside
 * that directory and exists. GET requests go to the POST handler, the file is streamed in 1 KB
 * chunks, and any exception becomes a 500.
 */
package com.selsatec.web.download;

import com.selsatec.web.helper.ConfigHelper;
import com.selsatec.web.helper.WebHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 下载Servlet
 */
public class DownLoadServlet extends HttpServlet {
	
	/**
	 * Read once when the class loads, from config key "upload.forder"; it may be null or empty,
	 * and doPost then falls back to the web application root.
	 */
	private static String upload_forder	= ConfigHelper.GetString("upload.forder");//上传目录

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		doPost(req, resp);

	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		OutputStream outp = null;
		FileInputStream in = null;

		try {
			String strPath = request.getParameter("path");
			String strCode = request.getParameter("code");// 用于加密后的文件类型地址

			// 判断是加密的文件地址还是未加密的地址
			if (WebHelper.empty(strPath) && WebHelper.empty(strCode)) {
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);// 412
				return;
			}
			// "path" takes precedence, so "code" is decoded only when "path" is empty.
			if (WebHelper.empty(strPath)) {
				// 加密参数为空则对加密后的strCode做解密算法处理
				strPath = WebHelper.xeh(strCode);
			}
			
			// 如果上传路径为空则默认为当前项目根路径
			if (WebHelper.empty(upload_forder)) {
				upload_forder = request.getRealPath("/");
			}
			
			// Ensures a separator before concatenation, e.g. "/data/up" plus "a.txt" gives
			// "/data/up/a.txt" rather than "/data/upa.txt".
			if(!upload_forder.endsWith("/")){
				upload_forder+="/";
			}
						
			File file = new File(upload_forder + strPath);
			// 只允许下载上传目录内的文件
			String strBase = new File(upload_forder).getCanonicalPath() + File.separator;
			// Canonicalising resolves "..", so "../x" ends up outside the base and gets 404. The
			// separator appended to strBase keeps a sibling such as "/data/up2" from matching base
			// "/data/up".
			if (!file.getCanonicalPath().startsWith(strBase)) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);// 404
				return;
			}
			if (!file.exists()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);// 404
				return;
			}
			
			Logger.getRootLogger().info("文件下载 - "+strPath);
			response.setContentType("application/x-octet-stream");
			response.setHeader("Content-Disposition", "attachment;filename=" + file.getName());

			outp = response.getOutputStream();
			in = new FileInputStream(file);
			byte[] b = new byte[1024];
			int i = 0;

			while ((i = in.read(b)) > 0) {
				outp.write(b, 0, i);
			}
			outp.flush();

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getRootLogger().error(e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);// 500

		} finally {

			// Both streams are closed here whether copying succeeded, failed or returned early.
			if (in != null) {
				in.close();
				in = null;
			}
			if (outp != null) {
				outp.close();
				outp = null;
			}
		}
	}
}
