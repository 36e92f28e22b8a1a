/*
 * Renders one FreeMarker template through $.fremarker that joins the results of lz.config, lz.uuid
 * and lz.set with a plain parameter by '|', then checks each piece, the attribute lz.set stores on
 * the request, and that FremarkerHelper exposes three methods.
 */
package com.selsatec.web.helper;

import static org.junit.Assert.*;

import com.selsatec.web.WebTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FremarkerHelperTest extends WebTestSupport {

	@Test
	public void templatesCallTheTldFunctions() throws Exception {
		bind();
		Map params = new HashMap();
		params.put("string", "值");
		String out = $.fremarker("${lz.config(\"project_title\")}|${lz.uuid()}|${lz.set(\"abc\",333)}|${string}", params);
		String[] parts = out.split("\\|");
		assertEquals("选萨测试", parts[0]);
		assertEquals(36, parts[1].length());
		// lz.set prints nothing, so the third piece is empty.
		assertEquals("", parts[2]);
		assertEquals("值", parts[3]);
		assertEquals("333", request.getAttribute("abc"));
		assertEquals(3, FremarkerHelper.getMethods().size());
	}
}
