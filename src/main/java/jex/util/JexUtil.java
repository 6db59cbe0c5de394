/*
 * Converts values to int by handing them to StringUtil.toInt unchanged.
 */
package jex.util;

public class JexUtil {

	public static int toInt(Object value, int defaultValue) {
		// Blank or unparsable text yields defaultValue, e.g. "12x" gives defaultValue.
		return StringUtil.toInt(value, defaultValue);
	}
}
