/*
 * A string helper that splits a text at a separator.
 */
package cn.com.elrotor.mobile.liaoliao.asmack;

public class Util {

	/**
	 * The part of s before the first sep, or all of s when sep is not in it. For example,
	 * bob@host/phone with "/" gives bob@host.
	 */
	public static String getLeftString(String s, String sep) {
		// An empty sep is found at index 0, so the result is an empty string.
		int index = s.indexOf(sep);
		return index < 0 ? s : s.substring(0, index);
	}
}
