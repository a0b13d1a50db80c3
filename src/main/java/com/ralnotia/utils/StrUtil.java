package com.ralnotia.utils;

/**
 * Text helpers.
 */
public class StrUtil {

	/** Characters on one line of a text tag; the tag field takes 33, so three lines at most. */
	private static final int LINE_LENGTH = 11;

	/** Breaks a text tag into lines of 11 characters, with no newline at the end. */
	public static String addLineToStr(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Steps of 11 characters: 25 characters become lines of 11, 11 and 3, and an empty string
		// stays empty.
		for (int i = 0; i < str.length(); i += LINE_LENGTH) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(str, i, Math.min(i + LINE_LENGTH, str.length()));
		}
		return sb.toString();
	}

}
