/*
 * Hashes a string into the 32-character hex form that login sends and stores as the password.
 */
package com.welvator.util;

import java.security.MessageDigest;

/** Lower-case hex MD5 digest of a UTF-8 string. */
public class MD5 {

	public static String encrypt(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0..255, so -1 prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
