/*
 * PrintWriter that copies every character into a second OutputStreamWriter before the normal
 * output, so a response body can be captured while it is sent.
 */
package com.selsatec.web.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

public class SelsatecPrintWriter extends PrintWriter {
	
	private OutputStreamWriter osWriter=null;
	
	public SelsatecPrintWriter(Writer out,OutputStreamWriter osWriter) {
		super(out);
		this.osWriter=osWriter;
	}
	
	/**
	 * A failing copy is printed and ignored, so the normal write still happens.
	 */
	public void write(char[] buf, int off, int len) {
		try {
			if(osWriter!=null)
				osWriter.write(buf, off, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.write(buf, off, len);
	}

	public void write(String s, int off, int len) {
		// Strings and single chars go through the char-array write so they are copied too.
		write(s.toCharArray(), off, len);
	}

	public void write(int c) {
		write(new char[] { (char) c }, 0, 1);
	}

	public void println() {
		write(System.lineSeparator());
	}
	
	public void close() {
		super.close();
	}

}
