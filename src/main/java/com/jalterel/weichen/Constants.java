/*
 * Short month and weekday names: Calendar.MONTH runs 0 to 11 and DAY_OF_WEEK 1 to 7, matching the
 * array sizes of 12 and 7.
 */
package com.jalterel.weichen;

public class Constants {
	/** Indexed by Calendar.MONTH, January first. */
	public static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
			"Sep", "Oct", "Nov", "Dec" };

	/** Indexed by Calendar.DAY_OF_WEEK - 1, Sunday first. */
	public static final String[] WEEKS_STRINGS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
}
