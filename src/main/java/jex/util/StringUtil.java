package jex.util;

import java.util.Date;

import jex.util.date.DateTime;

public class StringUtil {

	public static boolean isBlank(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	/**
	 * The value as an int: a Number, or the text of a number; the default otherwise.
	 */
	public static int toInt(Object value, int defaultValue) {
		if (isBlank(value)) return defaultValue;
		if (value instanceof Number) return ((Number) value).intValue();
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String setMessageDump(String title, byte[] buff, Date date) {
		return setMessageDump(title, buff, date, true);
	}

	/**
	 * A hex dump of the bytes under the title and date, 16 bytes a line with their text beside;
	 * without the text where showText is false.
	 */
	public static String setMessageDump(String title, byte[] buff, Date date, boolean showText) {
		StringBuilder sb = new StringBuilder(title).append(" [").append(DateTime.getInstance().getDate(date.getTime(), "HH24:MI:SS ms")).append("] ");
		int nLength = buff == null ? 0 : buff.length;
		sb.append(nLength).append(" bytes");
		for (int i = 0; i < nLength; i += 16) {
			sb.append(String.format("%n%08X ", i));
			StringBuilder text = new StringBuilder();
			for (int j = i; j < i + 16; j++) {
				if (j < nLength) {
					sb.append(String.format(" %02X", buff[j]));
					text.append(buff[j] >= 32 && buff[j] < 127 ? (char) buff[j] : '.');
				} else {
					sb.append("   ");
				}
			}
			if (showText) sb.append("  ").append(text);
		}
		return sb.toString();
	}
}
