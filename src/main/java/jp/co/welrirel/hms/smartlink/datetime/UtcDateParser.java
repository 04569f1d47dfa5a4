/*
 * Parses compact UTC timestamp strings into a Calendar, building a new formatter on each call and
 * falling back to the epoch on bad input.
 */
package jp.co.welrirel.hms.smartlink.datetime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parser for formatted datetime string all in Universal time.
 *
 */
public class UtcDateParser {
	
	private static String timePattern = "yyyyMMdd'T'HHmmss";
	private static String zoneSuffix = "'Z'";
	/**
	 * The quoted Z is matched as literal text, so the formatter's zone must be set to UTC.
	 */
	public static final String utcPattern =  timePattern + zoneSuffix;
	
	public static Calendar parseToCalendar(String date) {
		DateFormat format = new SimpleDateFormat(utcPattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date utcDate;
		try {
			utcDate = format.parse(date);
		} catch (ParseException e) {
			// Input that fails to parse yields the epoch instead of an exception.
			utcDate = new Date(0);
		}
		// The calendar uses the default zone but holds the same parsed instant.
		Calendar cal = Calendar.getInstance();
		cal.setTime(utcDate);
		return cal;
	}
	
}
