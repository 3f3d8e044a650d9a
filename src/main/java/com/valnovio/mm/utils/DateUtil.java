package com.valnovio.mm.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Bills carry their time as "yyyyMMddHHmmss"; the short date strings here are
 * "yyyy-MM-dd". Weeks start on Monday.
 */
public class DateUtil {

	private static final String SHORT = "yyyy-MM-dd";
	private static final String LONG = "yyyyMMddHHmmss";

	/**
	 * Parses date text; null when the text is null, empty or not in the format.
	 */
	public static Date strToDate(String date, String format) {
		if (date == null || date.length() == 0) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setLenient(false);
		try {
			return sdf.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Formats a date; "" for a null date.
	 */
	public static String dateToStr(Date date, String format) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * Re-formats date text from one format to another, e.g. ("20240305143000", "yyyyMMddHHmmss",
	 * "MM.dd HH:mm") gives "03.05 14:30"; "" when the text does not parse.
	 */
	public static String format(String date, String from, String to) {
		return dateToStr(strToDate(date, from), to);
	}

	public static Date getCurrentNow() {
		return new Date();
	}

	/** Now in the given format. */
	public static String getStringDate(String format) {
		return dateToStr(new Date(), format);
	}

	/** Today as "yyyy-MM-dd". */
	public static String getStringDateShort() {
		return getStringDate(SHORT);
	}

	/**
	 * Day num (1 Monday ... 7 or 0 Sunday) of the week that holds the "yyyy-MM-dd" date, as
	 * "yyyy-MM-dd".
	 */
	public static String getWeekOfDate(String date, int num) {
		Calendar c = Calendar.getInstance();
		c.setTime(strToDate(date, SHORT));
		// days since Monday: Monday 0 ... Sunday 6
		int sinceMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int target = num == 0 ? 6 : num - 1;
		c.add(Calendar.DATE, target - sinceMonday);
		return dateToStr(c.getTime(), SHORT);
	}

	/**
	 * The "yyyy-MM-dd" date moved by days (negative goes back), in the given format.
	 */
	public static String getNextDay(String date, String format, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(strToDate(date, SHORT));
		c.add(Calendar.DATE, days);
		return dateToStr(c.getTime(), format);
	}

	/**
	 * First day of the month months away from the "yyyy-MM-dd" date (0 its own month, -1 the one
	 * before), as "yyyy-MM-dd".
	 */
	public static String getNextMouth(String date, int months) {
		Calendar c = Calendar.getInstance();
		c.setTime(strToDate(date, SHORT));
		c.set(Calendar.DATE, 1);
		c.add(Calendar.MONTH, months);
		return dateToStr(c.getTime(), SHORT);
	}

	/** Last day of the month of the "yyyy-MM-dd" date, as "yyyy-MM-dd". */
	public static String getEndDateOfMonth(String date) {
		Calendar c = Calendar.getInstance();
		c.setTime(strToDate(date, SHORT));
		c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
		return dateToStr(c.getTime(), SHORT);
	}

	/** "yyyy-MM-dd" as "yyyyMMdd". */
	public static String sdataFormatShort(String date) {
		return format(date, SHORT, "yyyyMMdd");
	}

	/**
	 * A "yyyyMMddHHmmss" time as "yyyy-MM-dd" (type 2) or "yyyy-MM-dd HH:mm:ss" (any other type).
	 */
	public static String formatSdata(String date, int type) {
		return format(date, LONG, type == 2 ? SHORT : "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * The year and month of a "yyyyMMddHHmmss" time: "yyyy年MM月" (type 1) or "yyyy-MM".
	 */
	public static String formatSdataYM(String date, int type) {
		return format(date, LONG, type == 1 ? "yyyy年MM月" : "yyyy-MM");
	}

	/** 00:00:00.000 of the date's day. */
	public static Date getDayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** 23:59:59.999 of the date's day. */
	public static Date getDayEnd(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(getDayStart(date));
		c.add(Calendar.DATE, 1);
		c.add(Calendar.MILLISECOND, -1);
		return c.getTime();
	}

	/** Start of the Monday of the date's week. */
	public static Date getWeekStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(getDayStart(date));
		c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		return c.getTime();
	}

	/** End of the Sunday of the date's week. */
	public static Date getWeekEnd(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(getWeekStart(date));
		c.add(Calendar.DATE, 7);
		c.add(Calendar.MILLISECOND, -1);
		return c.getTime();
	}

	/** Start of the first day of the date's month. */
	public static Date getMonthStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(getDayStart(date));
		c.set(Calendar.DATE, 1);
		return c.getTime();
	}

	/** End of the last day of the date's month. */
	public static Date getMonthEnd(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(getMonthStart(date));
		c.add(Calendar.MONTH, 1);
		c.add(Calendar.MILLISECOND, -1);
		return c.getTime();
	}

	/**
	 * Whole days from the day of base to the day of date: tomorrow against today gives 1,
	 * yesterday gives -1.
	 */
	public static int getDaysDiff(Date date, Date base) {
		long diff = getDayStart(date).getTime() - getDayStart(base).getTime();
		return (int) Math.round(diff / (24.0 * 60 * 60 * 1000));
	}
}
