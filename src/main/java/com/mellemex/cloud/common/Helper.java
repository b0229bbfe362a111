/*
 * Swaps each adjacent character pair, so "1234" becomes "2143"; an odd final character is dropped.
 */
package com.mellemex.cloud.common;

public class Helper {
	public static String reverse(String value) {
		String t = "";
		for (int i = 0; i < value.length() / 2; i++) {
			t += value.substring(i * 2 + 1, i * 2 + 2);
			t += value.substring(i * 2, i * 2 + 1);

		}
		return t;
	}
}
