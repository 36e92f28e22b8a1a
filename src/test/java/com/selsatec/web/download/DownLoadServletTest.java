/*
 * Calls DownLoadServlet.doGet directly and checks the status and body it writes for files under
 * target/test-upload, and for a file placed beside that folder. get() replaces both mocks on every
 * call, so no header or body carries over, and the assertions read response straight after it.
 */
package com.selsatec.web.download;

import static org.junit.Assert.*;

import com.selsatec.web.WebTestSupport;
import com.selsatec.web.helper.FileHelper;
import com.selsatec.web.helper.WebHelper;

import org.junit.Test;

public class DownLoadServletTest extends WebTestSupport {

	private int get(String name, String value) throws Exception {
		// These replace the inherited fields, so the test method can inspect the same response
		// after get returns.
		request = new org.springframework.mock.web.MockHttpServletRequest();
		response = new org.springframework.mock.web.MockHttpServletResponse();
		if (name != null)
			request.setParameter(name, value);
		new DownLoadServlet().doGet(request, response);
		return response.getStatus();
	}

	@Test
	public void servesFilesOfTheUploadFolderOnly() throws Exception {
		FileHelper.writeFile("target/test-upload/d/a.txt", "下载", "UTF-8");
		FileHelper.writeFile("target/test-upload-secret.txt", "secret", "UTF-8");
		// A file can be named by "path" relative to the upload folder, or by "code", which is
		// WebHelper.hex of that same path. Both give 200 and the file's name in
		// Content-Disposition.
		assertEquals(200, get("path", "d/a.txt"));
		assertEquals("下载", response.getContentAsString(java.nio.charset.StandardCharsets.UTF_8));
		assertEquals("attachment;filename=a.txt", response.getHeader("Content-Disposition"));
		assertEquals(200, get("code", WebHelper.hex("d/a.txt")));
		// The two-character UTF-8 text is six bytes, three per character, so the whole file was
		// sent.
		assertEquals(6, response.getContentAsByteArray().length);
		// No parameter at all gives 412. A path that climbs out of the folder with ../ gives the
		// same 404 as a missing file.
		assertEquals(412, get(null, null));
		assertEquals(404, get("path", "../test-upload-secret.txt"));
		assertEquals(404, get("path", "d/none.txt"));
	}
}
