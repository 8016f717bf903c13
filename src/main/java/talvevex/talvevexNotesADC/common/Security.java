/*
 * Computes the SHA-1 hex digest of a string. The digest bytes are formatted two hex digits each,
 * and the two checked exceptions are rethrown unchecked, because Java requires every platform to
 * provide SHA-1 and UTF-8.
 */
package talvevex.talvevexNotesADC.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {
	/**
	 * The SHA-1 of the text's UTF-8 bytes as 40 lower-case hex digits.
	 */
	public static String hashSHA1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %x prints a negative byte as unsigned, so the byte -1 becomes "ff" and 10
				// becomes "0a"; every byte therefore gives exactly two digits.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
