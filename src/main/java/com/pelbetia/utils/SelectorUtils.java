package com.pelbetia.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * 代码生成背景选择器
 */
public class SelectorUtils {

	private SelectorUtils() {
	}

	/** 选中、按下时显示 selected，其余显示 normal */
	public static Drawable setSelectorDrawable(Drawable normal, Drawable selected) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_checked }, selected);
		drawable.addState(new int[] { android.R.attr.state_pressed }, selected);
		drawable.addState(new int[] { android.R.attr.state_selected }, selected);
		drawable.addState(new int[] {}, normal);
		return drawable;
	}
}
