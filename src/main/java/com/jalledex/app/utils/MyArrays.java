package com.jalledex.app.utils;

import java.util.Arrays;

/**
 * These functions convert between arrays and strings.
 */
public class MyArrays {

	/**
	 * Convert an array of objects to a string.
	 * 
	 * @param array
	 *            Array of objects.
	 * @return A string version of the array.
	 */
	public static String arrayToString(final Object[] array) {

		String str = Arrays.toString(array);
		// Arrays.toString gives "[a, b]". Stripping the brackets yields "a, b".
		return str.substring(1, str.length() - 1).trim();

	}

	/**
	 * Convert a comma separated string to an array.
	 * 
	 * @param str
	 *            Comma separated string
	 * @return Array of strings
	 */
	public static String[] stringToArray(final String str) {

		// A string of one character or less after trimming gives an empty array: "a" gives [] but
		// "ab" gives ["ab"]. Split parts are not trimmed, so "a, b" gives ["a", " b"].
		if (str.trim().length() > 1 && str.contains(",")) {
			return str.split(",");
		} else if (str.trim().length() > 1) {
			return new String[] { str.trim() };
		} else {
			return new String[] {};
		}

	}

}
