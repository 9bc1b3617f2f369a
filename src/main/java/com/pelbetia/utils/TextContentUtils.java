package com.pelbetia.utils;

import android.content.Context;

/**
 * 尺寸换算
 */
public class TextContentUtils {

	private TextContentUtils() {
	}

	/** dp 转 px */
	public static int Dp2Px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
