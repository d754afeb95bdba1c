/*
 * Turns an EAS UTC timestamp into epoch milliseconds by reading the digits at fixed positions.
 */
package com.prinotix.tools.finalmail.exchange.mail;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Utility {

	/**
	 * Parses an EAS date such as 2024-01-05T13:45:00.000Z, which is always UTC.
	 */
	public static long parseEmailDateTimeToMillis(String date) {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Clears every field, so milliseconds stay 0 and the ".000" part is never read.
		cal.clear();
		// The separators are never checked; the month is made 0-based, so "01" becomes January
		// (0).
		cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1,
				Integer.parseInt(date.substring(8, 10)), Integer.parseInt(date.substring(11, 13)),
				Integer.parseInt(date.substring(14, 16)), Integer.parseInt(date.substring(17, 19)));
		return cal.getTimeInMillis();
	}
}
