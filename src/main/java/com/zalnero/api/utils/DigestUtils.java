package com.zalnero.api.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests written as lower-case hex.
 */
public class DigestUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** reads the stream to its end and appends the MD5 digest of its bytes as hex */
	public static StringBuilder appendMd5DigestAsHex(InputStream inputStream, StringBuilder builder) throws IOException {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] buffer = new byte[4096];
		int read;
		while ((read = inputStream.read(buffer)) != -1) {
			md5.update(buffer, 0, read);
		}
		for (byte b : md5.digest()) {
			builder.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return builder;
	}
}
