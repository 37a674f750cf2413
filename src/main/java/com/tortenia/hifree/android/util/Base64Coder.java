package com.tortenia.hifree.android.util;

import android.util.Base64;

/**
 * Standard Base64 without line breaks, as the services expect it.
 */
public class Base64Coder {

	public static String encodeString(byte[] data) {
		// NO_WRAP keeps the result on one line, with no line breaks inside.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String encodeString(String text) {
		return encodeString(text.getBytes());
	}
}
