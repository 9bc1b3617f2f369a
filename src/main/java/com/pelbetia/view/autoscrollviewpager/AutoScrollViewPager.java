package com.pelbetia.view.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that turns its pages by itself every interval (an AutoScrollTimer), stopping while it is
 * touched. setDirection: LEFT (0) goes back, RIGHT (1) goes on. With setCycle(true) it wraps at the
 * ends; setSlideBorderMode(SLIDE_BORDER_MODE_CYCLE) also wraps a swipe past the first or last page.
 */
public class AutoScrollViewPager extends ViewPager {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int SLIDE_BORDER_MODE_NONE = 0;
	public static final int SLIDE_BORDER_MODE_CYCLE = 1;


	private int direction = RIGHT;
	private boolean isCycle = true;
	private int slideBorderMode = SLIDE_BORDER_MODE_NONE;

	private float downX;

	private final AutoScrollTimer timer = new AutoScrollTimer(new Runnable() {
		@Override
		public void run() {
			scrollOnce();
		}
	});

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		timer.setInterval(interval);
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	public void setSlideBorderMode(int slideBorderMode) {
		this.slideBorderMode = slideBorderMode;
	}

	/** Starts turning the pages, the first turn one interval from now. */
	public void startAutoScroll() {
		timer.start();
	}

	public void stopAutoScroll() {
		timer.stop();
	}

	/** Turns one page in the set direction. */
	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count <= 1) {
			return;
		}
		int next = direction == LEFT ? getCurrentItem() - 1 : getCurrentItem() + 1;
		if (next < 0) {
			if (isCycle) {
				setCurrentItem(count - 1, false);
			}
		} else if (next >= count) {
			if (isCycle) {
				setCurrentItem(0, false);
			}
		} else {
			setCurrentItem(next, true);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		timer.onTouch(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (slideBorderMode == SLIDE_BORDER_MODE_CYCLE && getAdapter() != null) {
				int count = getAdapter().getCount();
				int current = getCurrentItem();
				// pulled right on the first page or left on the last one: wrap to the other end
				if (count > 1 && current == 0 && ev.getX() > downX) {
					setCurrentItem(count - 1, false);
					downX = ev.getX();
				} else if (count > 1 && current == count - 1 && ev.getX() < downX) {
					setCurrentItem(0, false);
					downX = ev.getX();
				}
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		timer.onAttached();
	}

	@Override
	protected void onDetachedFromWindow() {
		timer.onDetached();
		super.onDetachedFromWindow();
	}
}
