package com.valmetix;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.util.Date;

/** Date, safe word and phone text helpers for the forms and the service. */
public class DateFormatter {

	/** A null date gives "", since every form field is sent as text. */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return DateTimeFormat.forPattern(pattern).print(date.getTime());
	}

	/**
	 * Strict: the whole text must match the pattern digit for digit and name a real date,
	 * otherwise null.
	 */
	public static DateTime parseDate(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
			DateTime date = formatter.parseDateTime(text);
			return formatter.print(date).equals(text) ? date : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static boolean isValidDate(DateTime date) {
		return date != null;
	}

	/** Reformats a date sent by the service (ISO 8601) for display, in the service's own offset. */
	public static String format(String serviceDate, String pattern) {
		if (serviceDate == null) {
			return "";
		}
		try {
			DateTime date = ISODateTimeFormat.dateTimeParser().withOffsetParsed()
					.parseDateTime(serviceDate.trim().replace(' ', 'T'));
			return date.toString(pattern);
		} catch (IllegalArgumentException e) {
			return serviceDate;
		}
	}

	/** The safe word as it is stored: without surrounding blanks. */
	public static String sanitize(String safeWord) {
		return safeWord == null ? null : safeWord.trim();
	}

	/** Keeps the digits and a "+" only. */
	public static String normalizePhone(String phone) {
		return phone == null ? null : phone.replaceAll("[^0-9+]", "");
	}
}
