package com.pelbetia.view.verticalviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.pelbetia.view.autoscrollviewpager.AutoScrollTimer;

/**
 * Pages of a PagerAdapter shown one at a time and turned vertically: by itself every interval (an
 * AutoScrollTimer, stopped while touched) or by a swipe up (next) or down (previous). The new page slides
 * in from below or above. setDirection: LEFT (0) goes back, RIGHT (1) goes on. With setCycle(true) the
 * timer wraps at the ends; setSlideBorderMode(SLIDE_BORDER_MODE_CYCLE) wraps a swipe past them.
 */
public class AutoScrollVerticalViewPager extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int SLIDE_BORDER_MODE_NONE = 0;
	public static final int SLIDE_BORDER_MODE_CYCLE = 1;

	private static final long SLIDE_DURATION = 300;

	private PagerAdapter adapter;
	private int currentItem;
	private Object currentObject;

	private int direction = RIGHT;
	private boolean isCycle = true;
	private int slideBorderMode = SLIDE_BORDER_MODE_NONE;


	private final int touchSlop;
	private float downY;
	private boolean dragging;

	private final AutoScrollTimer timer = new AutoScrollTimer(new Runnable() {
		@Override
		public void run() {
			scrollOnce();
		}
	});

	public AutoScrollVerticalViewPager(Context context) {
		this(context, null);
	}

	public AutoScrollVerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Shows the first page of the new adapter. */
	public void setAdapter(PagerAdapter adapter) {
		if (this.adapter != null && currentObject != null) {
			this.adapter.startUpdate(this);
			this.adapter.destroyItem(this, currentItem, currentObject);
			this.adapter.finishUpdate(this);
		}
		currentObject = null;
		currentItem = 0;
		this.adapter = adapter;
		if (adapter != null && adapter.getCount() > 0) {
			showItem(0, 0);
		}
	}

	public int getCurrentItem() {
		return currentItem;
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

	private void scrollOnce() {
		turn(direction == LEFT ? -1 : 1, isCycle);
	}

	/** Turns one page forward (step 1) or back (step -1); wrap says whether it goes round at the ends. */
	private void turn(int step, boolean wrap) {
		int count = adapter == null ? 0 : adapter.getCount();
		if (count <= 1) {
			return;
		}
		int next = currentItem + step;
		if (next < 0 || next >= count) {
			if (!wrap) {
				return;
			}
			next = next < 0 ? count - 1 : 0;
		}
		showItem(next, step);
	}

	/** Replaces the shown page with the page at item; from: 1 slides it in from below, -1 from above. */
	private void showItem(int item, int from) {
		adapter.startUpdate(this);
		Object old = currentObject;
		int oldItem = currentItem;
		currentObject = adapter.instantiateItem(this, item);
		currentItem = item;
		adapter.setPrimaryItem(this, item, currentObject);
		if (old != null) {
			adapter.destroyItem(this, oldItem, old);
		}
		adapter.finishUpdate(this);

		if (from != 0 && getHeight() > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (adapter.isViewFromObject(child, currentObject)) {
					Animation slide = new TranslateAnimation(0, 0, from * getHeight(), 0);
					slide.setDuration(SLIDE_DURATION);
					child.startAnimation(slide);
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		timer.onTouch(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// swipe up shows the next page, swipe down the previous one
				turn(ev.getY() < downY ? 1 : -1, slideBorderMode == SLIDE_BORDER_MODE_CYCLE);
			}
			dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		default:
			break;
		}
		return true;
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
