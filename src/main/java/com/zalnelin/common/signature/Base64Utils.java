/*
 * Static wrappers over the basic Base64 alphabet; decoding rejects line breaks and other foreign
 * characters with IllegalArgumentException.
 */
package com.zalnelin.common.signature;

import java.util.Base64;

/**
 * Mã hóa và giải mã Base64
 */
public class Base64Utils {
	public static byte[] base64Decode(String value) {
		return Base64.getDecoder().decode(value);
	}

	public static String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
