package com.pelbetia.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class TimeUtils {

	private TimeUtils() {
	}

	/** 当前时间，如 "2015-03-08 14:05:09" */
	public static String getDate() {
		return format("yyyy-MM-dd HH:mm:ss", new Date());
	}

	/** 毫秒数转日期，如 "2015-03-08"；不是数字时原样返回 */
	public static String millisToDate(String millis) {
		return formatMillis("yyyy-MM-dd", millis);
	}

	/** 毫秒数转日期时间，如 "2015-03-08 14:05"；不是数字时原样返回 */
	public static String millisToDateTime2(String millis) {
		return formatMillis("yyyy-MM-dd HH:mm", millis);
	}

	/** 显示用的日期，如 "2015年03月08日 " */
	public static String dateToFormat(Calendar calendar) {
		return format("yyyy年MM月dd日 ", calendar.getTime());
	}

	/** 接口用的日期，如 "20150308" */
	public static String dateToFormat4(Calendar calendar) {
		return format("yyyyMMdd", calendar.getTime());
	}

	private static String formatMillis(String pattern, String millis) {
		if (millis == null) {
			return "";
		}
		try {
			return format(pattern, new Date(Long.parseLong(millis.trim())));
		} catch (NumberFormatException e) {
			return millis;
		}
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}
}
