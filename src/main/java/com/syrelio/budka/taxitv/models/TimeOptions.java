/*
 * Represents a time of day in hours, minutes and seconds, taken either from explicit numbers, from
 * a parsed "H:M" or "H:M:S" string, or from a Date in a given zone. inInterval tests whether this
 * time falls inside a daily window whose bounds may be missing, equal, or wrap past midnight.
 */
package com.syrelio.budka.taxitv.models;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeOptions implements Comparable<TimeOptions> {
	public int hh;
	public int mm;
	public int ss;
	/**
	 * Filled only by the Date constructor; compareTo and inInterval ignore it.
	 */
	public int dow;

	public TimeOptions(int hh, int mm, int ss) {
		this.hh = hh;
		this.mm = mm;
		this.ss = ss;
	}

	/**
	 * The calendar keeps the instant from setTime, so setting the zone afterwards yields fields in
	 * that zone; a null or empty tz means UTC.
	 */
	public TimeOptions(Date date, String tz) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		if (tz == null || tz.isEmpty()) {
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		} else {
			calendar.setTimeZone(TimeZone.getTimeZone(tz));
		}

		this.hh = calendar.get(Calendar.HOUR_OF_DAY);
		this.mm = calendar.get(Calendar.MINUTE);
		this.ss = calendar.get(Calendar.SECOND);
		this.dow = calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Orders by hour, then minute, then second. For example, 9:05:00 against 9:04:59 gives 1.
	 */
	@Override
	public int compareTo(TimeOptions other) {
		if (this.hh == other.hh && this.mm == other.mm && this.ss == other.ss) {
			return 0;
		}

		if (this.hh > other.hh) {
			return 1;
		} else if (this.hh == other.hh && this.mm > other.mm) {
			return 1;
		} else if (this.hh == other.hh && this.mm == other.mm && this.ss > other.ss) {
			return 1;
		}

		return -1;
	}

	/**
	 * A missing bound leaves that side open, and equal bounds accept every time.
	 */
	public boolean inInterval(TimeOptions start, TimeOptions end) {
		if (start == null || end == null) {
			if (start != null) {
				return this.compareTo(start) >= 0; // >=
			} else if (end != null) {
				return this.compareTo(end) <= 0; // <=
			} else {
				return true;
			}
		} else if (start.compareTo(end) == 0) {
			return true;
		} else if (start.compareTo(end) < 0) { // "start" is earlier than "end"
			return this.compareTo(start) >= 0 && this.compareTo(end) <= 0;
		} else { // "start" is later than "end" (i.e. start: "23:00", end: "1:00")
			// For start 23:00 and end 01:00, 00:30 is before end and passes, while 12:00 passes
			// neither test. Both bounds are exclusive here, unlike the inclusive branch above.
			return this.compareTo(end) < 0 || this.compareTo(start) > 0; // ||
		}
	}

	/**
	 * "8:30" gives 8:30:00. One part or four parts throw ParseException, and non-numeric parts
	 * throw NumberFormatException. Values are not range-checked.
	 */
	public static TimeOptions parse(String timeStr) throws ParseException {
		if (timeStr == null || timeStr.isEmpty()) {
			return null;
		}

		String[] split = timeStr.split(":");

		switch (split.length) {
			case 2:
				return new TimeOptions(Integer.parseInt(split[0]), Integer.parseInt(split[1]), 0);
			case 3:
				return new TimeOptions(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
			default:
				throw new ParseException("Unexpected str.split(\":\").length = " + split.length +
						" for value \"" + timeStr + "\"", 0);
		}
	}
}
