package jex.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats times with the framework's patterns: HH24 hours, MI minutes, SS seconds, ms milliseconds.
 */
public class DateTime {

	private static final DateTime INSTANCE = new DateTime();

	public static DateTime getInstance() {
		return INSTANCE;
	}

	public String getDate(long time, String pattern) {
		String strPattern = pattern.replace("HH24", "HH").replace("MI", "mm").replace("SS", "ss").replace("ms", "SSS");
		return new SimpleDateFormat(strPattern).format(new Date(time));
	}
}
