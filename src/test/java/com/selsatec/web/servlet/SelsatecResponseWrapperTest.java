/*
 * Wraps a mock response with a second UTF-8 writer and checks that print, a char-array slice, a
 * char and println sent through the wrapper's writer reach both the response body and the copy,
 * and that getWriter returns the same writer each time.
 */
package com.selsatec.web.servlet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class SelsatecResponseWrapperTest {

	@Test
	public void writesReachBothWriters() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		response.setCharacterEncoding("UTF-8");
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		OutputStreamWriter osWriter = new OutputStreamWriter(copy, "UTF-8");
		SelsatecResponseWrapper wrapper = new SelsatecResponseWrapper(response, osWriter);
		PrintWriter writer = wrapper.getWriter();
		writer.print("页面");
		writer.write(new char[] { 'a', 'b', 'c' }, 1, 2);
		writer.print('d');
		writer.println("e");
		writer.flush();
		// The copy writer buffers, so it is flushed before its bytes are read.
		osWriter.flush();
		assertSame(writer, wrapper.getWriter());
		String expected = "页面bcde" + System.lineSeparator();
		assertEquals(expected, response.getContentAsString());
		assertEquals(expected, copy.toString("UTF-8"));
	}
}
