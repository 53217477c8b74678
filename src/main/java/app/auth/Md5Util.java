/*
 * Computes MD5 digests of strings or byte arrays with the JDK MessageDigest and returns them as
 * hex text, uppercase by default or lowercase on request. The digest bytes go through toHexString,
 * which uses byteToHex to turn each byte into two characters, so a 16-byte MD5 digest becomes 32
 * characters.
 */
package app.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 此MD5为标准算法 */
public class Md5Util {
	private static final String[] HEX_DIGITS = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};

	private static String byteToHex(byte b) {
		int n = b;
		// Java bytes are signed, and adding 256 maps -128..-1 onto 128..255 so the table lookups
		// below stay in range.
		if(n < 0)
			n += 256;
		// For b = -16, n becomes 240, which gives d1 = 15 and d2 = 0, so the result is "F0".
		int d1 = n/16;
		int d2 = n%16;
		return HEX_DIGITS[d1]+HEX_DIGITS[d2];
	}

	/**
	 *  默认是大写MD5
	 */
	public static String md5(String origin) {
		return md5WithCase(origin, false);
	}

	public static String md5WithCase(String orginal, boolean isLowerCase) {
		String resultString = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so text that is not ASCII can hash
			// differently under different default charsets.
			resultString = toHexString(md.digest(orginal.getBytes()));
			if(isLowerCase) {
				resultString = resultString.toLowerCase();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// An empty string comes back only if the runtime has no MD5 provider.
		return resultString;
	}

	public static String md5Bytes(byte[] bytes) {
		return md5BytesWithCase(bytes, false);
	}

	public static String md5BytesWithCase(byte[] bytes, boolean isLowerCase) {
		String resultString = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Hashes the raw bytes directly, so no charset is involved.
			resultString = toHexString(md.digest(bytes));
			if(isLowerCase) {
				resultString = resultString.toLowerCase();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return resultString;
	}

	private static String toHexString(byte[] b) {
		StringBuffer resultSb = new StringBuffer();
		for (int i = 0; i < b.length; i++){
			resultSb.append(byteToHex(b[i]));
		}
		return resultSb.toString();
	}
}
