/*
 * Response wrapper whose writer copies its output into the given OutputStreamWriter, which may be
 * null to disable the copy.
 */
package com.selsatec.web.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SelsatecResponseWrapper extends HttpServletResponseWrapper {
	private SelsatecPrintWriter selsatecPrintWriter = null;
	private OutputStreamWriter osWriter=null;
	
	/**
	 * Created once and reused, so every getWriter call returns the same copying writer. Output
	 * through getOutputStream is not copied.
	 */
	public PrintWriter getWriter() throws IOException {
		if (selsatecPrintWriter == null)
			selsatecPrintWriter = new SelsatecPrintWriter(super.getWriter(),osWriter);

		return selsatecPrintWriter;
	}

	public SelsatecResponseWrapper(HttpServletResponse response,OutputStreamWriter osWriter) throws IOException {
		super(response);
		
		this.osWriter=osWriter;
		
	}
	
	
}
