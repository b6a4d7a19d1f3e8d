/*
 * Static date helpers built on SimpleDateFormat and Calendar, all using the device's default time
 * zone and locale. Some compare a timestamp with now, either by formatting both with the same
 * pattern or by moving both to the start of their week. Others format or reparse yyyy-MM-dd
 * strings and map weekdays to Chinese numerals. Each call creates its own formatter or Calendar,
 * so no formatter is shared between calls.
 */
package com.belvitec.innotechgamesdk.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * 默认日期显示格式 yyyy-MM-dd
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

	/***
	 * 日期显示格式
	 */
	public static final String DATE_YEAR_MONTH = "MM/dd";
	public static final String DATE_YEAR_MONTH_CH = "MM月dd日";

	/**
	 * Takes a time of day as "HH:mm", prefixes today's yyyy-MM-dd and compares the result with
	 * now: -1 if already past, 1 if still ahead, 0 only on an exact millisecond match, and -2 when
	 * parsing fails. For example, "08:30" checked at 09:00 gives -1.
	 */
	public static int compareTimeByNow(String date) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date serviceDate = sdf.parse(DateUtil.getCurrentDateString(null) + " " + date);
			Date currentDate = new Date();
			if (serviceDate.getTime() < currentDate.getTime()) {
				return -1;
			} else if (serviceDate.getTime() > currentDate.getTime()) {
				return 1;
			} else {
				return 0;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return -2;
	}

	/**
	 * True when time lies in the current week of the current year (a week that spans New Year
	 * counts as one), using the default Calendar's locale rules for where a week starts.
	 */
	public static boolean isThisWeek(long time) {
		Calendar calendar = Calendar.getInstance();
		long currentWeek = weekStart(calendar);
		// weekStart moved the calendar in place, so it is set to the given time before the second
		// call.
		calendar.setTime(new Date(time));
		long paramWeek = weekStart(calendar);
		if (paramWeek == currentWeek) {
			return true;
		}
		return false;
	}

	/**
	 * The first moment of the calendar's week (Calendar.getWeekYear needs API level 24).
	 */
	private static long weekStart(Calendar calendar) {
		// Steps back to the first day of the week, and adding 7 keeps the remainder non-negative:
		// Sunday (1) with a Monday start (2) gives (1-2+7)%7 = 6 days back, and Wednesday (4) with
		// a Sunday start (1) gives 3.
		calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static int getCurrentDay() {
		Calendar calendar = Calendar.getInstance();
		Date nowDate = new Date();
		calendar.setTime(nowDate);
		// Converts Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7: Monday 2 becomes 1, and
		// Sunday 1 becomes 0 and then 7.
		int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if(day == 0) {
			day = 7;
		}
		return day;
	}

	/**
	 * 是否是今天
	 *
	 * @param time 毫秒值
	 */
	public static boolean isToday(long time) {
		return isThisTime(time, "yyyy-MM-dd");
	}

	/**
	 * 是否是本月
	 *
	 * @param time 毫秒值
	 */
	public static boolean isThisMonth(long time) {
		return isThisTime(time, "yyyy-MM");
	}

	/**
	 * Equality of the two formatted strings means equal to the pattern's granularity; with
	 * "yyyy-MM" any day of the current month matches, and the year in the pattern stops the same
	 * month of another year from matching.
	 */
	private static boolean isThisTime(long time, String pattern) {
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		String param = sdf.format(date);// 参数时间
		String now = sdf.format(new Date());// 当前时间
		if (param.equals(now)) {
			return true;
		}
		return false;
	}

	/**
	 * 功能描述：格式化Date
	 *
	 * @param date   Date对象
	 * @param format 日期格式
	 */
	@SuppressLint("SimpleDateFormat")
	public static String DateToString(Date date, String format) {
		// A null or empty format falls back to yyyy-MM-dd; date must not be null.
		if (format == null || format.length() == 0) {
			format = DEFAULT_DATE_FORMAT;
		}
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(date);
	}

	/**
	 * 功能描述：获取当前的的时间，字符串格式
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentDateString(String format) {
		String fmt = format;
		if (fmt == null || fmt.length() == 0) {
			fmt = DEFAULT_DATE_FORMAT;
		}
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.format(date);
	}

	/**
	 * 获取当前的时间
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentDateString() {
		Date mDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(mDate);
	}

	/**
	 * 判断时间差是否超过1个星期
	 */
	public static boolean moreThanAWeek(String startdate, String enddate) {
		// Uses the Date(String) parser, which throws IllegalArgumentException for strings it
		// cannot read.
		Date date1 = new Date(startdate);
		long sd = date1.getTime();
		Date date2 = new Date(enddate);
		long ed = date2.getTime();
		long diff = ed - sd;
		// 7*24*60*60*1000 = 604,800,000 ms, within int range; a gap of exactly seven days returns
		// false, and an end before the start gives a negative difference and false.
		return diff > 7 * 24 * 60 * 60 * 1000;
	}

	/**
	 * 获取日期的周
	 */
	public static String dayForWeek(String time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();

		try {
			// If parsing fails, the exception is printed and the calendar keeps the current time,
			// so the result is today's weekday.
			c.setTime(format.parse(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Calendar.SUNDAY appends 天 and the other days append 一 through 六.
		String Week = "星期";
		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			Week += "天";
			break;
		case Calendar.MONDAY:
			Week += "一";
			break;
		case Calendar.TUESDAY:
			Week += "二";
			break;
		case Calendar.WEDNESDAY:
			Week += "三";
			break;
		case Calendar.THURSDAY:
			Week += "四";
			break;
		case Calendar.FRIDAY:
			Week += "五";
			break;
		case Calendar.SATURDAY:
			Week += "六";
			break;
		}
		return Week;
	}

	/**
	 * Follows getCurrentDay's Monday=1..Sunday=7 numbering; any other string gives an empty
	 * result, and a null argument throws NullPointerException.
	 */
	public static String numberForWeek(String number) {
		String Week = "";
		if (number.equals("1")) {
			Week = "一";
		} else if (number.equals("2")) {
			Week = "二";
		} else if (number.equals("3")) {
			Week = "三";
		} else if (number.equals("4")) {
			Week = "四";
		} else if (number.equals("5")) {
			Week = "五";
		} else if (number.equals("6")) {
			Week = "六";
		} else if (number.equals("7")) {
			Week = "日";
		} else {
			Week = "";
		}
		return Week;
	}

	/**
	 * Reparses a yyyy-MM-dd string, so an input ending in -03-05 yields "03月05日" here and "03/05"
	 * from changeDateFormat1; unparseable input throws ParseException to the caller.
	 */
	public static String changeDateFormat2(String sDateStr) throws ParseException {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		Date date = sdf1.parse(sDateStr);
		return DateToString(date, DateUtil.DATE_YEAR_MONTH_CH);
	}

	public static String changeDateFormat1(String sDateStr) throws ParseException {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		Date date = sdf1.parse(sDateStr);
		return DateToString(date, DateUtil.DATE_YEAR_MONTH);
	}
}
