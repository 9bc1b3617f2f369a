package com.pelbetia.utils;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 二十四节气：由太阳视黄经推算交节时刻（低精度太阳位置公式，误差在一刻钟左右）
 */
public class SolarTermsUtils {

	/** 从小寒（黄经 285°）起，每 15° 一个节气 */
	private static final String[] PINYIN = { "XIAOHAN", "DAHAN", "LICHUN", "YUSHUI", "JINGZHE", "CHUNFEN",
			"QINGMING", "GUYU", "LIXIA", "XIAOMAN", "MANGZHONG", "XIAZHI", "XIAOSHU", "DASHU", "LIQIU", "CHUSHU",
			"BAILU", "QIUFEN", "HANLU", "SHUANGJIANG", "LIDONG", "XIAOXUE", "DAXUE", "DONGZHI" };

	/** 1970-01-01 00:00 UTC 的儒略日 */
	private static final double JD_UNIX_EPOCH = 2440587.5;
	private static final double MILLIS_PER_DAY = 86400000.0;

	private SolarTermsUtils() {
	}

	/** 今年的二十四节气：拼音 -> 交节时刻（毫秒），按时间从小寒排到冬至 */
	public static Map<String, Long> getJieqis() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Calendar jan6 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		jan6.clear();
		jan6.set(year, Calendar.JANUARY, 6);
		double jd = JD_UNIX_EPOCH + jan6.getTimeInMillis() / MILLIS_PER_DAY;

		Map<String, Long> jieqis = new LinkedHashMap<String, Long>();
		for (int i = 0; i < PINYIN.length; i++) {
			jd = findLongitude(jd, (285 + 15 * i) % 360);
			jieqis.put(PINYIN[i], Math.round((jd - JD_UNIX_EPOCH) * MILLIS_PER_DAY));
			jd += 15.2;
		}
		return jieqis;
	}

	/** 从 jd 附近求太阳视黄经等于 longitude 的时刻 */
	private static double findLongitude(double jd, double longitude) {
		for (int i = 0; i < 20; i++) {
			double diff = longitude - sunLongitude(jd);
			diff = ((diff % 360) + 540) % 360 - 180;
			jd += diff * 365.2422 / 360;
			if (Math.abs(diff) < 1e-7) {
				break;
			}
		}
		return jd;
	}

	/** 太阳视黄经（度） */
	private static double sunLongitude(double jd) {
		double t = (jd - 2451545.0) / 36525;
		double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
		double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
		double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
				+ (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
		double omega = Math.toRadians(125.04 - 1934.136 * t);
		double lambda = l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
		return ((lambda % 360) + 360) % 360;
	}
}
