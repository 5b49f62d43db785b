/*
 * Parses strings into Calendars and formats Calendars back, using masks like DD/MM/YYYY HH24:MI:SS
 * rewritten into strict SimpleDateFormat patterns.
 */
package com.zalnelin.common.signature;

import java.text.*;
import java.util.Calendar;

/**
 * Đổi thời gian theo mẫu kiểu Oracle (DD/MM/YYYY HH24:MI:SS)
 */
public class SignUtils {
	private static DateFormat getFormat(String format) {
		// DD/MM/YYYY HH24:MI:SS becomes dd/MM/yyyy HH:mm:ss; HH24 is replaced first, and tokens
		// not listed pass through unchanged.
		DateFormat dateFormat = new SimpleDateFormat(format.replace("HH24", "HH").replace("YYYY", "yyyy")
				.replace("DD", "dd").replace("MI", "mm").replace("SS", "ss"));
		// Strict parsing: a day 31 in a 30-day month throws ParseException instead of rolling into
		// the next month.
		dateFormat.setLenient(false);
		return dateFormat;
	}

	public static Calendar convertStringToDate(String value, String format) throws ParseException {
		Calendar calendar = Calendar.getInstance();
		// Parsed and held in the JVM's default time zone.
		calendar.setTime(getFormat(format).parse(value));
		return calendar;
	}

	public static String convertDateToString(Calendar calendar, String format) {
		DateFormat dateFormat = getFormat(format);
		// Formats in the calendar's own zone, not the default.
		dateFormat.setTimeZone(calendar.getTimeZone());
		return dateFormat.format(calendar.getTime());
	}
}
