package com.evredex.photo;

/**
 * Standard Base64 on one line, as the HTTP Basic Authorization header wants it.
 */
public class Base64Encoder {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
