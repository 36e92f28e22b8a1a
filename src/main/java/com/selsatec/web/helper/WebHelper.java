/*
 * Base helpers for web code: string checks, JSON forwarding, hex text encoding, random numbers,
 * and writing text or redirects to the current response taken from WebContext.
 */
package com.selsatec.web.helper;

import com.selsatec.xwork.WebContext;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.servlet.http.HttpServletResponse;

/**
 * web 助手
 */
public class WebHelper {

	private static Random random = new Random();

	/**
	 * 判断字符串是否为null或空白
	 */
	public static Boolean empty(String var) {
		return var == null || var.trim().equals("");
	}

	/**
	 * Null-safe: two nulls are equal.
	 */
	public static Boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static <T> T eval(String json) {
		return JsonHelper.eval(json);
	}

	public static String js(String input) {
		return JsonHelper.js(input);
	}

	/**
	 * 输出调试信息，各值以空格分隔
	 */
	public static void trace(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object object : objects) {
			// A space goes before every value but the first; nulls print as "null".
			sb.append(sb.length() > 0 ? " " : "").append(object);
		}
		System.out.println(sb);
	}

	/**
	 * Hex of the UTF-8 bytes, for passing text in a URL parameter.
	 */
	public static String hex(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			// Masking with 0xff keeps negative bytes at two digits: "é" is UTF-8 c3 a9 and gives
			// "c3a9".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The reverse of hex.
	 */
	public static String xeh(String hex) {
		// An odd-length input drops its last digit; invalid hex throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * A random number from 0 to max, max excluded.
	 */
	public static Integer rand(int max) {
		// One Random is shared by all callers; max must be positive or nextInt throws.
		return random.nextInt(max);
	}

	public static void SendAjax(String text, String charset) {
		send(text, "text/plain;charset=" + charset, charset);
	}

	public static void SendHtml(String html, String charset) {
		send(html, "text/html;charset=" + charset, charset);
	}

	private static void send(String text, String contentType, String charset) {
		HttpServletResponse response = WebContext.getServletResponse();
		try {
			// The encoding is set before getWriter, because the writer's charset is fixed when it
			// is obtained.
			response.setCharacterEncoding(charset);
			response.setContentType(contentType);
			PrintWriter writer = response.getWriter();
			writer.write(text);
			writer.flush();
		} catch (Exception ex) {
			// Checked failures are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(ex);
		}
	}

	public static void Redirect(String url) {
		try {
			WebContext.getServletResponse().sendRedirect(url);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
