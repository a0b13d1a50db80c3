/*
 * Streams a file through an MD5 MessageDigest in 8192-byte reads and spells the 16 digest bytes as
 * 32 lowercase hex characters; a failed read or a missing MD5 algorithm prints the trace and gives
 * null.
 */
package com.ralnotia.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of files.
 */
public class MD5 {

	private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
			'b', 'c', 'd', 'e', 'f' };

	/** The lowercase hex MD5 of the file's bytes, or null when it cannot be read. */
	public static String GetMD5Code(String path) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int len;
			// Only the len bytes this read filled are hashed, so a short last read adds no stale
			// buffer bytes.
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
			byte[] digest = md.digest();
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The shift keeps the byte's sign, so the mask is needed: for byte -1, (-1 >> 4) &
				// 0x0f is 15, giving 'f'.
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
