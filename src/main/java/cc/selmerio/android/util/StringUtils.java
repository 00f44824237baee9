package cc.selmerio.android.util;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The string helpers the news code uses, handed on to Apache Commons.
 */
public class StringUtils {

	/**
	 * The text after the first separator, or "" when there is none.
	 */
	public static String substringAfter(String s, String separator) {
		return org.apache.commons.lang3.StringUtils.substringAfter(s, separator);
	}

	/**
	 * The text before the last separator, or the whole text when there is none.
	 */
	public static String substringBeforeLast(String s, String separator) {
		return org.apache.commons.lang3.StringUtils.substringBeforeLast(s, separator);
	}

	/**
	 * Turns HTML entities (&amp;amp;, &amp;quot;, &amp;#39; ...) into their characters.
	 */
	public static String htmlDecode(String s) {
		return StringEscapeUtils.unescapeHtml4(s);
	}
}
