/*
 * Computes an MD5 digest of text and renders it as hex.
 */
package com.selsatec.web.limits;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5摘要
 */
public class MD5 {

	/**
	 * The hex MD5 digest of the UTF-8 bytes.
	 */
	public String getMD5ofStr(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// %02X with the 0xff mask gives two uppercase digits per byte, 32 characters in
				// all.
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
