/*
 * A case-insensitive prefix test. Both strings are upper-cased with the default locale before they
 * are compared.
 */
package cn.com.elrotor.mobile.liaoliao.widget;

public class StringMatcher {

	/**
	 * True when value starts with keyword, ignoring case.
	 */
	public static boolean match(String value, String keyword) {
		return value.toUpperCase().startsWith(keyword.toUpperCase());
	}
}
