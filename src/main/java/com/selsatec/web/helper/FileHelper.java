/*
 * Reads and writes whole files through one in-memory byte copy loop, guessing a file's charset
 * from its bytes when none is given. Writers go through create, which makes the parent folders
 * first; readBytes always closes the stream it is given, while copy leaves both streams open for
 * the caller.
 */
package com.selsatec.web.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件工具类
 */
public class FileHelper {

	/**
	 * "UTF-8" when the stream's bytes are valid UTF-8, else "GBK". The stream is read to its end
	 * and closed.
	 */
	public static String getCharset(InputStream input) throws IOException {
		return getCharset(readBytes(input));
	}

	private static String getCharset(byte[] bytes) {
		try {
			// newDecoder reports malformed input instead of replacing it, so any invalid byte
			// sequence throws and selects GBK; an empty file counts as UTF-8.
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
			return "UTF-8";
		} catch (Exception ex) {
			return "GBK";
		}
	}

	/**
	 * Reads a file in the charset getCharset finds for it.
	 */
	public static String readFile(String path) throws IOException {
		// The bytes are read once and used both to pick the charset and to build the text.
		byte[] bytes = readBytes(new FileInputStream(path));
		return new String(bytes, getCharset(bytes));
	}

	public static String readFile(InputStream input, String charset) throws IOException {
		return new String(readBytes(input), charset);
	}

	private static byte[] readBytes(InputStream input) throws IOException {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			copy(input, output);
			return output.toByteArray();
		} finally {
			input.close();
		}
	}

	static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		// Copies in 8 KB chunks until read signals the end with -1.
		while ((len = input.read(buffer)) > 0) {
			output.write(buffer, 0, len);
		}
	}

	/**
	 * Writes the text, creating the missing folders.
	 */
	public static void writeFile(String path, String text, String charset) throws IOException {
		try (OutputStream output = create(path)) {
			output.write(text.getBytes(charset));
		}
	}

	public static void copyFile(String source, String target) throws IOException {
		try (InputStream input = new FileInputStream(source); OutputStream output = create(target)) {
			copy(input, output);
		}
	}

	private static OutputStream create(String path) throws IOException {
		File parent = new File(path).getAbsoluteFile().getParentFile();
		// getAbsoluteFile makes a bare file name still have a parent folder; the null check covers
		// a root path.
		if (parent != null)
			parent.mkdirs();
		return new FileOutputStream(path);
	}

	/**
	 * Zips the files into target, each under its own name.
	 */
	public static void zip(File target, File... files) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(create(target.getPath()))) {
			for (File file : files) {
				// Entries are named by file name only, so two files with the same name from
				// different folders make ZipOutputStream throw a duplicate-entry exception.
				zip.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream input = new FileInputStream(file)) {
					copy(input, zip);
				}
				zip.closeEntry();
			}
		}
	}
}
