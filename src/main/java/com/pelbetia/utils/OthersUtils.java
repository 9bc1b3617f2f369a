/*
 * Static helpers: a mainland mobile-number check, formatting of an eight-digit yyyyMMdd date plus
 * a time-slot label into Chinese display text, and QR code bitmaps rendered with ZXing. Both date
 * formatters use parseDate and show the raw input unchanged when it isn't a valid date.
 */
package com.pelbetia.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 手机号校验、预约时间显示、二维码
 */
public class OthersUtils {

	/** 大陆手机号：1 开头的 11 位数字，第二位 3-9 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	private OthersUtils() {
	}

	public static boolean isMobileNO(String mobiles) {
		// Surrounding spaces are trimmed and null fails. For example, " 13812345678 " passes,
		// while "12812345678" fails on its second digit.
		return mobiles != null && MOBILE.matcher(mobiles.trim()).matches();
	}

	/** 预约时间，如 "2015年03月08日 上午"；date 为 yyyyMMdd */
	public static String getTime(String date, String time) {
		Date d = parseDate(date);
		// An input that fails to parse, such as one with month 13, is shown exactly as given.
		String day = d == null ? date : format("yyyy年MM月dd日", d);
		// A null time leaves a trailing space.
		return day + " " + (time == null ? "" : time);
	}

	/** 带星期的预约时间，如 "2015年03月08日 星期日 上午"；date 为 yyyyMMdd */
	public static String getWeekDateTime(String date, String time) {
		Date d = parseDate(date);
		// EEEE with Locale.CHINA prints the weekday as 星期日 through 星期六.
		String day = d == null ? date : format("yyyy年MM月dd日 EEEE", d);
		return day + " " + (time == null ? "" : time);
	}

	/** 生成内容为 text 的二维码图片 */
	public static Bitmap CreateTwoDCode(String text, int width, int height) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// A one-module quiet zone around the code keeps the white border narrow.
		hints.put(EncodeHintType.MARGIN, 1);
		// If the requested size is smaller than the code needs, the matrix comes out larger, so
		// the bitmap takes the matrix's size rather than width and height.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Row-major packing: a pixel at (x, y) goes to index y * w + x, which is what
				// setPixels with stride w expects.
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	private static Date parseDate(String date) {
		if (date == null || date.length() != 8) {
			return null;
		}
		try {
			// A new formatter each time, because SimpleDateFormat instances aren't safe to share
			// between threads.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
			// Non-lenient parsing rejects out-of-range days and months instead of rolling them
			// over into the next month.
			format.setLenient(false);
			return format.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}
}
