/*
 * Null-tolerant emptiness checks and URL cleanup.
 */
package com.esri.arcgisruntime.internal.util;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Trims the URL and drops trailing slashes.
	 */
	public static String cleanUrl(String url) {
		String cleaned = url.trim();
		while (cleaned.endsWith("/")) {
			cleaned = cleaned.substring(0, cleaned.length() - 1);
		}
		return cleaned;
	}
}
