package com.alronia.challenge.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date and time utility methods. Used to compare durations for example. Be careful when comparing UTC and local times. Be sure
 * to always convert to UTC when needed.
 */
public class TimeUtils {	
	private static TimeZone tz = TimeZone.getTimeZone("UTC");
	/**
	 * Only df is set to UTC. dfDate formats in the device's default time zone.
	 */
	private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");

	static {
		df.setTimeZone(tz);
	}

	/**
	 * Get elapsed time between two dates in seconds. Can be negative if the first argument
	 * is after the second argument. Truncates time to seconds.
	 * @param date1 First date.
	 * @param date2 Second date.
	 * @return Returns the number of seconds between date1 and date2.
	 */
	public static int getSecondsDifference(Date date1, Date date2) {
		// Integer division truncates toward zero: 1999 ms gives 1 and -1999 ms gives -1.
		return (int)((date2.getTime() - date1.getTime()) / 1000L);
	}

	/**
	 * Parse a date string in UTC format into a java date. Returns null if the date cannot be parsed.
	 * @param input Date string to convert.
	 * @return Date result or null if invalid.
	 */
	public static Date parseUtc(String input) {
		Date date = null;
		// Expects "yyyy-MM-dd'T'HH:mm:ss" with no zone suffix. Null or empty input gives null.
		try { date = (input == null || input.length() == 0 ? null : df.parse(input)); } 
		catch (Exception e) { date = null; }
		return date;
	}

	/**
	 * Return the current time in UTC format.
	 */
	public static String getCurrentUtcTime() {
		return df.format(TimeUtils.getUTC());
	}

	/**
	 * Return the current time UTC.
	 * @return Current date time.
	 */
	public static Date getUTC() {
		GregorianCalendar cal = new GregorianCalendar(tz);
		// The current instant: a Date has no zone, and df formats it as UTC.
		return cal.getTime();
	}
	
	/**
	 * Convert date to short date string i.e. YYYY-MM-DD
	 * @param date Date to convert.
	 * @return Date shotened to e.g. 2015-01-22.
	 */
	public static String getShortDateString(Date date) {
		return dfDate.format(date);
	}

	/**
	 * Parse date string from Facebook.
	 * @param strDate Date string to parse
	 * @return Parsed date.
	 */
	public static Date getFacebookDate(String strDate) {
		Date date = null;
		// Month comes first in this format. It is parsed in the default time zone, and null or
		// empty input gives null.
		DateFormat ff = new SimpleDateFormat("MM/dd/yyyy");
		try { date = (strDate == null || strDate.length() == 0 ? null : ff.parse(strDate)); } 
		catch (Exception e) { date = null; }
		return date;
	}
}
