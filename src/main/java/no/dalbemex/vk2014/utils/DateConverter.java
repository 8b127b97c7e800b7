package no.dalbemex.vk2014.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import android.content.Context;

/**
 * Date helpers. Server timestamps are "yyyy-MM-dd'T'HH:mm:ss" in UTC without an offset; a
 * fraction of seconds, a trailing Z or offset, or a date alone are also read. Output is shown in
 * the given time zone, and a null zone means the device zone. Bad input gives "" rather than an
 * exception.
 */
public class DateConverter {

	private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String[] INPUT_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", SERVER_FORMAT, "yyyy-MM-dd" };
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * An id such as "Europe/Oslo", "GMT+02:00" or "+02:00". null, "" and "null" give the device
	 * zone.
	 */
	public static TimeZone getTimeZone(String id) {
		if (id == null || id.length() == 0 || id.equals("null")) {
			return TimeZone.getDefault();
		}
		if (id.startsWith("+") || id.startsWith("-")) {
			id = "GMT" + id;
		}
		return TimeZone.getTimeZone(id);
	}

	/** "HH:mm" in tz, e.g. "10:30". */
	public static String convertToTime(String date, TimeZone tz) {
		return format(parse(date), "HH:mm", tz, Locale.US);
	}

	/** The day in tz as "yyyy-MM-dd", the same for every instant of that day. */
	public static String convertToYearMonthDate(String date, TimeZone tz) {
		return format(parse(date), "yyyy-MM-dd", tz, Locale.US);
	}

	/** The parsed instant, or new Date(0) when date cannot be read. */
	public static Date convertToDate(String date, TimeZone tz) {
		Date d = parse(date);
		return d == null ? new Date(0) : d;
	}

	/** The weekday name in tz, e.g. "Monday". */
	public static String getweekdayname(String date, TimeZone tz) {
		return format(parse(date), "EEEE", tz, Locale.getDefault());
	}

	/** Weekday, day of month and month in tz, e.g. "Monday 12 May". */
	public static String getweekdaynameandintformonthanddate(String date, TimeZone tz) {
		return format(parse(date), "EEEE d MMMM", tz, Locale.getDefault());
	}

	/**
	 * Index of the entry whose day in tz is nearest to today; the first one wins a tie. Entries
	 * that cannot be read are skipped, and 0 is returned when none can.
	 */
	public static int closest(ArrayList<String> dates, TimeZone tz) {
		long today = dayNumber(new Date(), tz);
		int best = 0;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; dates != null && i < dates.size(); i++) {
			Date d = parse(dates.get(i));
			if (d != null && Math.abs(dayNumber(d, tz) - today) < bestDistance) {
				bestDistance = Math.abs(dayNumber(d, tz) - today);
				best = i;
			}
		}
		return best;
	}

	/** True when date is before now. null, "", "null" and unreadable dates give false. */
	public static boolean dateHasBeenPassed(String date, TimeZone tz) {
		Date d = parse(date);
		return d != null && d.before(new Date());
	}

	/** A long date in tz, e.g. "12 May 2014". */
	public static String convertToNicedate(String date, Context c, TimeZone tz) {
		Date d = parse(date);
		if (d == null) {
			return "";
		}
		DateFormat f = DateFormat.getDateInstance(DateFormat.LONG);
		f.setTimeZone(zone(tz));
		return f.format(d);
	}

	/** Day, month and time in tz, e.g. "12 May 14:30", in 12 hours if the device uses that. */
	public static String convertToNicedateShort(String date, Context c, TimeZone tz) {
		return format(parse(date), "d MMM " + timeFormat(c), tz, Locale.getDefault());
	}

	/** Like convertToNicedateShort, in the device zone. */
	public static String convertToNicedateNoTZ(String date, Context c) {
		return convertToNicedateShort(date, c, null);
	}

	/** A Unix time in seconds or milliseconds, as "12 May 14:30" in the device zone. */
	public static String convertToNicedateFromMillisShort(String epoch) {
		try {
			long time = Long.parseLong(epoch.trim());
			// Below this the value is in seconds (it would be 1973 in milliseconds).
			if (time < 100000000000L) {
				time = time * 1000;
			}
			return format(new Date(time), "d MMM HH:mm", null, Locale.getDefault());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** Twitter's "EEE MMM dd HH:mm:ss Z yyyy" as "12 May 14:30" in the device zone. */
	public static String getTwitterDate(String createdAt) throws ParseException {
		if (createdAt == null) {
			return "";
		}
		Date d = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(createdAt);
		return format(d, "d MMM HH:mm", null, Locale.getDefault());
	}

	/**
	 * The current time as "yyyy-MM-dd'T'HH:mm:ss" in UTC, like the server's timestamps, so that
	 * convertToNicedateShort(now(tz), c, tz) shows the time in tz.
	 */
	public static String now(TimeZone tz) {
		return format(new Date(), SERVER_FORMAT, TimeZone.getTimeZone("UTC"), Locale.US);
	}

	/** The instant in date, read as UTC unless it has its own offset, or null. */
	private static Date parse(String date) {
		if (date == null) {
			return null;
		}
		String s = date.trim().replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String pattern : INPUT_FORMATS) {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		return null;
	}

	/** d in tz with pattern, or "" when d is null. */
	private static String format(Date d, String pattern, TimeZone tz, Locale locale) {
		if (d == null) {
			return "";
		}
		SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
		f.setTimeZone(zone(tz));
		return f.format(d);
	}

	private static TimeZone zone(TimeZone tz) {
		return tz == null ? TimeZone.getDefault() : tz;
	}

	private static String timeFormat(Context c) {
		return c != null && !android.text.format.DateFormat.is24HourFormat(c) ? "h:mm a" : "HH:mm";
	}

	/** Days since 1970 for d's date in tz. */
	private static long dayNumber(Date d, TimeZone tz) {
		long local = d.getTime() + zone(tz).getOffset(d.getTime());
		return (long) Math.floor((double) local / DAY);
	}
}
