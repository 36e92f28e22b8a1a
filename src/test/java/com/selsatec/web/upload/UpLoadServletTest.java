/*
 * Posts hand-built multipart bodies to UpLoadServlet on fresh mock requests, then reads the JSON
 * reply, the progress UpLoadSession keeps under the task id, and the files saved below
 * target/test-upload. A PNG is stored byte for byte in the app's dated folder with a thumbnail
 * beside it. The info method answers JSONP for known and unknown tasks, and the js method embeds
 * the servlet's address. Oversized bodies and .jsp files are refused.
 */
package com.selsatec.web.upload;

import static org.junit.Assert.*;

import com.selsatec.web.WebTestSupport;
import com.selsatec.web.helper.$;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class UpLoadServletTest extends WebTestSupport {

	/**
	 * The shared request and response are replaced before bind so each post starts clean. params
	 * alternate name and value, so their count must be even.
	 */
	private String post(byte[] content, String... params) throws Exception {
		request = new MockHttpServletRequest("POST", "/upload.do");
		response = new MockHttpServletResponse();
		bind();
		request.setContentType("multipart/form-data; boundary=XyZ");
		request.setContent(content);
		for (int i = 0; i < params.length; i += 2)
			request.setParameter(params[i], params[i + 1]);
		new UpLoadServlet().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	public void uploadsWithThumbnailAndReportsProgress() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", png);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"car.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes());
		body.write(png.toByteArray());
		body.write("\r\n--XyZ--\r\n".getBytes());

		Map json = $.eval(post(body.toByteArray(), "task", "up1", "app", "cars", "cx", "20", "cy", "10"));
		assertEquals(0, json.get("error"));
		UpLoadProgress progress = UpLoadSession.get("up1");
		String folder = "target/test-upload/cars" + new SimpleDateFormat("/yyyy/MM/dd/").format(new Date());
		assertTrue(progress.getPath().startsWith(folder) && progress.getPath().endsWith(".png"));
		assertArrayEquals(png.toByteArray(), java.nio.file.Files.readAllBytes(new File(progress.getPath()).toPath()));
		// cx 20 gives a thumbnail 20 pixels wide at the file's path plus .pic, while the progress
		// keeps the original width, 80.
		assertEquals(20, ImageIO.read(new File(progress.getPath() + ".pic")).getWidth());
		assertEquals(Integer.valueOf(80), progress.getWidth());
		assertTrue(json.get("url").toString().endsWith(progress.getPath().substring(folder.length())));

		String info = post(new byte[0], "method", "info", "task", "up1", "callback", "cb");
		// The reply reads cb(...); substring(3, length - 1) drops "cb(" and the closing
		// parenthesis, leaving the JSON.
		Map progressJson = (Map) ((Map) $.eval(info.substring(3, info.length() - 1))).get("progress");
		assertEquals(true, progressJson.get("complete"));
		assertEquals(progress.getPath(), progressJson.get("path"));

		assertTrue(post(new byte[0], "method", "info", "task", "none", "callback", "cb").contains("上传进程未建立"));
		assertTrue(post(new byte[0], "method", "js").contains("http://localhost/upload.do"));
	}

	@Test
	public void refusesTooLargeUploadsAndServerPages() throws Exception {
		// 1048577 is 2^20 + 1 bytes.
		Map json = $.eval(post(new byte[1048577], "task", "big"));
		assertEquals(1, json.get("error"));
		assertEquals("上传失败，上传文件太大!", UpLoadSession.get("big").getError());

		byte[] jsp = ("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jsp\"\r\n\r\n<% %>\r\n--XyZ--\r\n").getBytes();
		// A server page is never stored, so no path is recorded, and with remote set the reply
		// becomes a redirect carrying the JSON.
		post(jsp, "task", "page", "remote", "http://localhost/done.do");
		assertNull(UpLoadSession.get("page").getPath());
		assertTrue(response.getRedirectedUrl().startsWith("http://localhost/done.do?1=1&json="));
	}
}
