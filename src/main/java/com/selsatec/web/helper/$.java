/*
 * A single static entry point that extends WebHelper and forwards to the other helpers, Protocol,
 * Redis and Spring, adding small conversions and request access. Methods touching the request read
 * it from WebContext, so outside a bound request the getters return null and setRequest does
 * nothing, while setCookie needs a response to exist.
 */
package com.selsatec.web.helper;

import com.selsatec.lang.Protocol;
import com.selsatec.sql.redis.RedisSupport;
import com.selsatec.xwork.WebContext;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * 助手门面
 */
public class $ extends WebHelper {

	/**
	 * 第一个非null值
	 */
	public static <T> T or(T a, T b) {
		return a != null ? a : b;
	}

	public static String trim(String string) {
		return string == null ? null : string.trim();
	}

	public static String uuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 值的文本，null为""
	 */
	public static String str(Object object) {
		return object == null ? "" : object.toString();
	}

	/**
	 * A Number or a numeric string; null gives null.
	 */
	public static Long parseLong(Object object) {
		if (object == null)
			return null;
		if (object instanceof Number)
			return ((Number) object).longValue();
		// Numbers are truncated by longValue, so 3.9 gives 3; text is trimmed first, so " 12 "
		// gives 12, and non-numeric text throws NumberFormatException.
		return Long.parseLong(object.toString().trim());
	}

	/**
	 * Converts to a field's type: String, or a number wrapper through its valueOf(String).
	 */
	public static <T> T parse(Object object, Class<T> type) {
		if (object == null || type.isInstance(object))
			return (T) object;
		if (type == String.class)
			return (T) object.toString();
		// Any other type needs a public static valueOf(String): parse("5", Integer.class) calls
		// Integer.valueOf("5"); a failing parse or a missing method surfaces as a
		// RuntimeException.
		try {
			return (T) type.getMethod("valueOf", String.class).invoke(null, object.toString());
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Map add(Object key, Object value) {
		// A new mutable HashMap holding just this one pair.
		Map map = new HashMap();
		map.put(key, value);
		return map;
	}

	public static String config(String key) {
		return ConfigHelper.GetString(key);
	}

	public static String config(String key, String defaultValue) {
		// The default is used only when the lookup returns null, not when it returns an empty
		// string.
		return or(ConfigHelper.GetString(key), defaultValue);
	}

	public static String json(Object object) {
		return JsonHelper.json(object);
	}

	public static <T> T toObject(Map map, Class<T> cls) {
		return Protocol.mapToBean(map, cls);
	}

	public static String ForMat(String str) {
		return JsonHelper.ForMat(str);
	}

	public static String forMat(String str) {
		return JsonHelper.forMat(str);
	}

	public static String readFile(String path) throws IOException {
		return FileHelper.readFile(path);
	}

	public static String readFile(InputStream input, String charset) throws IOException {
		return FileHelper.readFile(input, charset);
	}

	public static void writeFile(String path, String text, String charset) throws IOException {
		FileHelper.writeFile(path, text, charset);
	}

	public static <T> T getBean(String id) {
		return SpringBeanHelper.GetBean(id);
	}

	public static void initSpring() {
		SpringBeanHelper.initSpring();
	}

	public static void initSpring(String... configfiles) {
		SpringBeanHelper.initSpring(configfiles);
	}

	public static RedisSupport getRedis(String name) {
		return RedisSupport.getRedis(name);
	}

	public static String fremarker(String template, Map params) throws Exception {
		return FremarkerHelper.executeFremarker(template, params);
	}

	/**
	 * 当前请求的属性，无请求时为null
	 */
	public static Object getRequest(String name) {
		HttpServletRequest request = WebContext.getServletRequest();
		return request == null ? null : request.getAttribute(name);
	}

	public static void setRequest(String name, Object value) {
		HttpServletRequest request = WebContext.getServletRequest();
		if (request != null)
			request.setAttribute(name, value);
	}

	public static void Set(String name, Object value) {
		setRequest(name, value);
	}

	/**
	 * 当前请求的参数
	 */
	public static String getString(String name) {
		HttpServletRequest request = WebContext.getServletRequest();
		// With several values for one name, getParameter returns the first.
		return request == null ? null : request.getParameter(name);
	}

	public static String getCookieValue(String name) {
		HttpServletRequest request = WebContext.getServletRequest();
		// getCookies returns null, not an empty array, when the request carries no cookies.
		if (request == null || request.getCookies() == null)
			return null;
		for (Cookie cookie : request.getCookies()) {
			// The first cookie with this name wins; later duplicates are ignored.
			if (cookie.getName().equals(name))
				return cookie.getValue();
		}
		return null;
	}

	public static void setCookie(String path, String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath(path);
		// Must run inside a bound request, since the response comes from WebContext.
		WebContext.getServletResponse().addCookie(cookie);
	}

	/**
	 * 下载url到文件，返回文件路径
	 */
	public static String download(String url, String path) throws IOException {
		// Both streams close when the block ends; the target file is created or overwritten, and
		// its folder must already exist.
		try (InputStream input = new URL(url).openStream(); OutputStream output = new FileOutputStream(path)) {
			FileHelper.copy(input, output);
		}
		return path;
	}

	/**
	 * The UTF-8 text deflated (zlib) and Base64-encoded, for pako.inflate in the page.
	 */
	public static String deflate(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The deflater stream must close before the bytes are read, since closing writes the final
		// compressed block.
		try (DeflaterOutputStream output = new DeflaterOutputStream(bytes)) {
			output.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * Script that runs js with its text written as \\uXXXX escapes, handed to a function whose
	 * name starts with prefix; with window the code is evaluated in global scope.
	 */
	public static String JSEncode(String js, String prefix, Boolean window) {
		StringBuilder code = new StringBuilder();
		for (char c : js.toCharArray()) {
			// Every char, plain ASCII included, is written as a backslash, the letter u and its
			// code in four lowercase hex digits, e.g. 0061 for 'a'; the JavaScript string literal
			// turns these back into the text.
			code.append(String.format("\\u%04x", (int) c));
		}
		// A random UUID without dashes makes the function name differ on every call.
		String name = prefix + uuid().replace("-", "");
		// (0,eval) is an indirect eval, which runs the code in the global scope; plain eval runs
		// it inside the function.
		return "(function " + name + "(s){" + (window ? "(0,eval)(s)" : "eval(s)") + ";})(\"" + code + "\");";
	}
}
