/*
 * Runs a file-upload service whose "method" parameter picks the action. With no method, it parses
 * a multipart POST, stores each file part under the upload folder in an app/yyyy/MM/dd/ subpath,
 * can make a thumbnail, and replies with JSON, either directly or hex-encoded on a redirect to the
 * remote address. The UpLoadProgress built for that upload is registered in UpLoadSession under
 * the task parameter. Later info calls read it, and edit calls crop or resize the stored image it
 * points to, so the upload must come first. The js and flash methods stream client resources
 * bundled under /META-INF.
 */
package com.selsatec.web.upload;

import com.selsatec.web.helper.ConfigHelper;
import com.selsatec.web.helper.FileHelper;
import com.selsatec.web.helper.JsonHelper;
import com.selsatec.web.helper.ParamHelper;
import com.selsatec.web.helper.WebHelper;
import com.selsatec.web.upload.editor.ImageDim;
import com.selsatec.web.upload.editor.ImageEditor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class UpLoadServlet extends HttpServlet {
	/**
	 * Read once when the class loads, and compared with the Content-Length of the whole request,
	 * which also counts form fields and multipart boundaries, not with each file's size.
	 */
	private static final long max_size = ConfigHelper.GetLong("upload.max");
	/**
	 * Not final: the first upload replaces an empty value with the webapp's real path, then every
	 * upload turns backslashes into slashes and adds a trailing slash, and all requests share the
	 * result.
	 */
	private static String upload_forder = ConfigHelper.GetString("upload.forder");
	/**
	 * Never rewritten; when empty, each upload builds a base URL from its own request instead.
	 */
	private static String upload_domain = ConfigHelper.GetString("upload.domain");
	// 服务器脚本类型不保存，以免上传到网站目录后被当作页面执行
	private static final String script_exts = "jsp|jspx|jspf|jsw|jsv|php|php3|php4|php5|phtml|asp|aspx|asa|ascx|ashx|asmx|cer|cgi|pl|shtml";

	/**
	 * GET goes through the same dispatch, so every method value works with either verb.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.doPost(req, resp);
	}

	/**
	 * A non-empty method that matches none of the branches writes nothing to the response.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String method = request.getParameter("method");
		if (WebHelper.empty(method)) {
			this.upload(request, response);
		} else if (method.equals("info")) {
			this.info(request, response);
		} else if (method.equals("edit")) {
			this.edit(request, response);
		} else if (method.equals("js")) {
			String path = request.getContextPath();
			String port = "";
			// The port is left out only when it is 80, so for example https on 443 still yields
			// ":443".
			if (request.getServerPort() != 80) {
				port = ":" + request.getServerPort();
			}
			String basePath = request.getScheme() + "://" + request.getServerName() + port + path + "/";

			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/javascript");
			PrintWriter writer = response.getWriter();
			InputStream input = UpLoadServlet.class.getResourceAsStream("/META-INF/selsatec.upload.1.0.js");
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			String strLine = null;

			while ((strLine = reader.readLine()) != null) {
				strLine = strLine.replaceAll("\\$\\{basePath\\}", basePath);
				writer.println(strLine);
			}
			reader.close();
		} else if (method.equals("flash")) {
			InputStream input = UpLoadServlet.class.getResourceAsStream("/META-INF/lazyUpload.swf");
			ServletOutputStream output = response.getOutputStream();
			// 写出
			byte[] b = new byte[1024];
			int len;
			try {
				// Copies in 1024-byte chunks until read returns 0 or -1.
				while ((len = input.read(b)) > 0) {
					output.write(b, 0, len);
				}
			} finally {
				// 写出完成
				input.close();
			}
			output.flush();
			output.close();
		}
	}

	// JSONP回调名只保留标识符字符
	private static String safeCallback(String callback) {
		// Keeps only word characters, dots and dollar signs, so "cb(1);" becomes "cb1"; a null
		// callback stays null and is then joined into the reply as text.
		return callback == null ? null : callback.replaceAll("[^\\w.$]", "");
	}

	/**
	 * Re-edits the image of an earlier upload: it finds the progress by task, writes the cropped
	 * and scaled result to a new path, can rebuild the ".pic" thumbnail, refreshes size and length
	 * from the new file, and answers as JSONP.
	 */
	private void edit(HttpServletRequest request, HttpServletResponse response) {
		String task = request.getParameter("task");
		String callback = safeCallback(request.getParameter("callback"));
		Map map = new HashMap();

		if (WebHelper.empty(task)) {
			map.put("message", "参数传递错误");
			WebHelper.SendAjax(callback + "(" + JsonHelper.json(map) + ")", "UTF-8");
			return;
		} else {
			UpLoadProgress progress = UpLoadSession.get(task);
			if (progress == null) {
				map.put("message", "无法找到文件,编辑失败");
				WebHelper.SendAjax(callback + "(" + JsonHelper.json(map) + ")", "UTF-8");
				return;
			}
			Map params = request.getParameterMap();
			Integer x = ParamHelper.getInteger(params, "x");
			Integer y = ParamHelper.getInteger(params, "y");
			Integer cx = ParamHelper.getInteger(params, "cx");
			Integer cy = ParamHelper.getInteger(params, "cy");
			Integer width = ParamHelper.getInteger(params, "width");
			Integer height = ParamHelper.getInteger(params, "height");
			Integer WIDTH = ParamHelper.getInteger(params, "WIDTH");
			Integer HEIGHT = ParamHelper.getInteger(params, "HEIGHT");
			// The source path must be read before resetNames, because getPath after it gives the
			// destination passed to ImageEditor.edit.
			String oldFilename = progress.getPath();
			progress.resetNames();
			Boolean bOk = ImageEditor.edit(oldFilename, x, y, width, height, WIDTH, HEIGHT, progress.getPath());
			// A thumbnail is made only when cx and cy are both present and positive, and it is
			// written beside the image with ".pic" appended.
			if (cx != null && cy != null && cx > 0 && cy > 0) {
				ImageEditor.thumb(progress.getPath(), cx, cy, progress.getPath() + ".pic");
			}
			// 重置图片大小
			ImageDim imageDim = ImageEditor.size(progress.getPath());
			progress.setHeight(imageDim.getHeight());
			progress.setWidth(imageDim.getWidth());
			progress.setLength(new File(progress.getPath()).length());
			if (bOk) {
				map.put("success", true);
				map.put("progress", progress);
			} else {
				map.put("message", "保存图片编辑失败");
			}
			WebHelper.SendAjax(callback + "(" + JsonHelper.json(map) + ")", "UTF-8");
			return;
		}
	}

	/**
	 * Returns the stored progress as JSONP; it can be polled during an upload, because the parser
	 * updates that same object as a ProgressListener.
	 */
	private void info(HttpServletRequest request, HttpServletResponse response) {
		String task = request.getParameter("task");
		String callback = safeCallback(request.getParameter("callback"));
		Map map = new HashMap();

		if (WebHelper.empty(task)) {
			map.put("message", "未指定上传序列");
			WebHelper.SendAjax(callback + "(" + JsonHelper.json(map) + ")", "UTF-8");
			return;
		} else {
			UpLoadProgress progress = UpLoadSession.get(task);
			if (progress == null) {
				map.put("message", "上传进程未建立");
				WebHelper.SendAjax(callback + "(" + JsonHelper.json(map) + ")", "UTF-8");
				return;
			}
			map.put("progress", progress);
			WebHelper.SendAjax(callback + "(" + JsonHelper.json(map) + ")", "UTF-8");
			return;
		}
	}

	/**
	 * The progress is created and registered before parsing, so info calls for this task see byte
	 * counts while parseRequest runs.
	 */
	protected void upload(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map params = request.getParameterMap();

		Integer cx = ParamHelper.getInteger(params, "cx");
		Integer cy = ParamHelper.getInteger(params, "cy");
		// 远端回传地址
		String remote = request.getParameter("remote");
		// 本次上传序列，请以文件标示，不得重复,最好和上传的文件标示保持一致
		String task = request.getParameter("task");
		// 是否启动zip模式
		Boolean bZip = WebHelper.equals(request.getParameter("zip"), "true");
		// 进度情况
		UpLoadProgress progress = new UpLoadProgress();
		progress.setComplete(false);
		// Starts at the declared Content-Length; an unknown length gives a negative value, which
		// is rejected below.
		progress.setLength(request.getContentLength());

		// Without a task the upload goes on only when a remote address is given, and its progress
		// is then never registered, so info cannot find it.
		if (!WebHelper.empty(task)) {
			UpLoadSession.put(task, progress);
		} else {
			Logger.getRootLogger().error("未指定上传序列");
			if (WebHelper.empty(remote)) {
				Logger.getRootLogger().error("未指定上传序列并且未传递远端回传地址，上传被放弃");
				WebHelper.SendHtml(
					"<script>alert('未指定上传序列并且未传递远端回传地址，上传被放弃');</script>", "UTF-8");
				return;
			}
		}
		if (!WebHelper.empty(remote)) {
			remote += (remote.indexOf("?") > -1 ? "&" : "?") + "1=1";
		}
		// 应用名称
		String sApp = request.getParameter("app");
		if (WebHelper.empty(sApp)) {
			Logger.getRootLogger().error("未指定上传应用名称,设置默认的应用[attached]");
			sApp = "attached";
		}
		// 不允许通过应用名称跳出上传目录
		sApp = sApp.replace("..", "");
		// Json格式化的回传
		Map jsonMap = new HashMap();
		if (request.getContentLength() < 0) {
			Logger.getRootLogger().error("无法计算大小，可能上传文件太大");
			progress.setError("无法计算大小，可能上传文件太大");
			progress.setComplete(true);
			jsonMap.put("message", "无法计算大小，可能上传文件太大");
			jsonMap.put("error", 1);
			if (!WebHelper.empty(remote)) {
				WebHelper.Redirect(remote + "&json=" + WebHelper.hex(JsonHelper.json(jsonMap)));
			} else {
				WebHelper.SendAjax(JsonHelper.json(jsonMap), "UTF-8");
			}
			return;
		}
		// Checked before any parsing, so an oversized body is rejected without being read.
		if (request.getContentLength() > max_size) {
			Logger.getRootLogger().error("上传失败，上传文件太大");
			progress.setError("上传失败，上传文件太大!");
			progress.setComplete(true);
			jsonMap.put("message", "上传失败，上传文件太大");
			jsonMap.put("error", 1);
			if (!WebHelper.empty(remote)) {
				WebHelper.Redirect(remote + "&json=" + WebHelper.hex(JsonHelper.json(jsonMap)));
			} else {
				WebHelper.SendAjax(JsonHelper.json(jsonMap), "UTF-8");
			}
			return;
		}

		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		// The parser reports bytes read to this same progress object, which info returns.
		upload.setProgressListener(progress);
		upload.setHeaderEncoding("UTF-8");
		// ----------------------------------------------
		// 默认文件路径设置
		// ----------------------------------------------
		if (WebHelper.empty(UpLoadServlet.upload_forder)) {
			UpLoadServlet.upload_forder = request.getRealPath("/");
		}
		UpLoadServlet.upload_forder = UpLoadServlet.upload_forder.replaceAll("\\\\", "/");
		if (!UpLoadServlet.upload_forder.endsWith("/")) {
			UpLoadServlet.upload_forder += "/";
		}
		// ----------------------------------------------
		// 默认文件URL地址
		// ----------------------------------------------
		String upload_domain = UpLoadServlet.upload_domain;
		// A local copy shadows the static field, so the URL built from the request is never kept
		// for later requests.
		if (WebHelper.empty(upload_domain)) {
			String port = "";
			if (request.getServerPort() != 80) {
				port = ":" + request.getServerPort();
			}
			upload_domain = request.getScheme() + "://" + request.getServerName() + port + request.getContextPath() + "/";
		}

		List items = null;
		try {
			Logger.getRootLogger().info("开始上传文件,任务号[" + task + "]...");
			items = upload.parseRequest(request);
		} catch (FileUploadException e1) {
			e1.printStackTrace();
			Logger.getRootLogger().error("解析文件时出错");
			progress.setError("解析文件时出错");
			progress.setComplete(true);
			jsonMap.put("message", "解析文件时出错");
			jsonMap.put("error", 1);
			if (!WebHelper.empty(remote)) {
				WebHelper.Redirect(remote + "&json=" + WebHelper.hex(JsonHelper.json(jsonMap)));
			} else {
				WebHelper.SendAjax(JsonHelper.json(jsonMap), "UTF-8");
			}
			return;
		}
		Iterator itr = items.iterator();
		// Every file part writes its path and URL into the one progress object, so with several
		// files the reply carries only the last one.
		while (itr.hasNext()) {
			FileItem item = (FileItem) itr.next();
			/*
			 * post的Form信息被排除在外
			 */
			if (!item.isFormField()) {
				// Takes the text after the last dot, in lower case: "Photo.JPG" gives "jpg", and
				// "a.tar.gz" gives "gz"; a name with no dot gives the whole name.
				String fileExt = item.getName().substring(item.getName().lastIndexOf(".") + 1).toLowerCase();
				// 扩展名只保留字母数字，防止路径穿越
				fileExt = fileExt.replaceAll("[^\\w]", "");
				String filePath = sApp + new SimpleDateFormat("/yyyy/MM/dd/").format(new Date());
				// Single S prints milliseconds with as few digits as needed, and the value from
				// WebHelper.rand(999) is put into the date pattern itself; in zip mode the
				// extension is always zip.
				String fileName = new SimpleDateFormat("HHmmssS" + WebHelper.rand(999)).format(new Date()) + "." + (bZip ? "zip" : fileExt);
				File uploadedFile = null;

				try {
					// matches needs the whole extension to equal one alternative, so "jsp" is
					// refused but "jspx1" is not; zip mode skips the check because the stored name
					// ends in .zip.
					if (!bZip && fileExt.matches(script_exts)) {
						throw new IOException("不允许上传的文件类型 - " + fileExt);
					}
					new File(UpLoadServlet.upload_forder + filePath).mkdirs();
					uploadedFile = new File(UpLoadServlet.upload_forder + filePath, fileName);
					item.write(uploadedFile);
					// Path and URL are set only after the write succeeds; complete is set before
					// the optional thumbnail step.
					progress.setPath(UpLoadServlet.upload_forder + filePath + fileName);
					progress.setUrl(upload_domain + filePath + fileName);
					progress.setComplete(true);
					/*
					 * 表示需要生成缩略图
					 */
					if (cx != null && cy != null && cx > 0 && cy > 0) {
						// At upload time, dimensions are read only when a thumbnail is requested.
						ImageDim imageDim = ImageEditor.size(UpLoadServlet.upload_forder + filePath + fileName);
						progress.setHeight(imageDim.getHeight());
						progress.setWidth(imageDim.getWidth());
						String filename = progress.getPath();
						Boolean bOk = ImageEditor.thumb(filename, cx, cy, filename + ".pic");
						Logger.getRootLogger().info("创建缩略图 - " + (bOk ? "成功" : "失败") + " - " + filename + ".pic");
					}
					Logger.getRootLogger().info("上传文件成功,保存在 - " + UpLoadServlet.upload_forder + filePath + fileName);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.getRootLogger().error("上传文件过程中出现系统错误.移除该文件...");
					progress.setError("上传文件过程中出现系统错误");
					// The partly written file is deleted, and the loop stops here, so later parts
					// are never processed.
					if (uploadedFile != null) {
						uploadedFile.delete();
					}
					progress.setComplete(true);
					jsonMap.put("message", "上传文件过程中出现系统错误");
					jsonMap.put("error", 1);
					if (!WebHelper.empty(remote)) {
						WebHelper.Redirect(remote + "&json=" + WebHelper.hex(JsonHelper.json(jsonMap)));
					} else {
						WebHelper.SendAjax(JsonHelper.json(jsonMap), "UTF-8");
					}
					return;
				}
			}
		}
		// ----------------------------------------------
		// JSON串回传
		// ----------------------------------------------
		jsonMap.put("message", "文件上传成功");
		jsonMap.put("error", 0);
		jsonMap.put("url", progress.getUrl());
		if (!WebHelper.empty(remote)) {
			// ?1=1&json=
			WebHelper.Redirect(remote + "&json=" + WebHelper.hex(JsonHelper.json(jsonMap)));
		} else {
			WebHelper.SendAjax(JsonHelper.json(jsonMap), "UTF-8");
		}
	}

	/**
	 * A standalone run that zips fixed local files; the servlet never uses it.
	 */
	public static void main(String... strings) throws Exception {
		FileHelper.zip(new File("f://test.rar"), new File("f://sample.txt"), new File("f://classes12.jar"));
		WebHelper.trace("执行完成", "f://test.rar");
	}

}
