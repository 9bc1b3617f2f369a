/*
 * Gesture-detector callbacks that finish the given Activity on a fast rightward horizontal fling
 * and return false for every other gesture, so those pass on to other handlers.
 */
package com.pelbetia.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 手势返回：向右快速滑动关闭界面
 */
public class BackGestureListener implements GestureDetector.OnGestureListener {

	private final Activity activity;

	public BackGestureListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The framework can report a fling without its starting down event, and that case is
		// ignored.
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// 向右滑动，横向距离足够且大于纵向距离
		if (dx > 100 && Math.abs(dx) > Math.abs(dy) * 2 && velocityX > 200) {
			activity.finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
}
