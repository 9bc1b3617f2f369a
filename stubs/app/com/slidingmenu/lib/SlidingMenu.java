// Stand-in for a sliding-menu library (com.slidingmenu.lib.SlidingMenu), which is not served: a small
// two-pane view behind SlideMenuActivity.mSlidingMenu. The menu pane lies under the content pane; showing
// the menu shifts the content to the right so the menu shows on the left; a tap on the shifted content
// returns to it.
package com.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Share of the width that the shown menu takes. */
	private static final float MENU_SHARE = 0.8f;

	private final FrameLayout mMenuPane;
	private final FrameLayout mContentPane;
	private boolean mMenuShowing;
	private boolean mTapToClose;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMenuPane = new FrameLayout(context);
		mMenuPane.setVisibility(View.INVISIBLE);
		addView(mMenuPane, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mContentPane = new FrameLayout(context);
		addView(mContentPane, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		setPane(mMenuPane, view);
	}

	public void setMenu(int layoutRes) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutRes, mMenuPane, false));
	}

	public void setContent(View view) {
		setPane(mContentPane, view);
	}

	public void setContent(int layoutRes) {
		setContent(LayoutInflater.from(getContext()).inflate(layoutRes, mContentPane, false));
	}

	private static void setPane(FrameLayout pane, View view) {
		pane.removeAllViews();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		pane.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The content shifts at once with no animation, unlike the library's showMenu(), which scrolls
	 * smoothly.
	 */
	public void showMenu() {
		mMenuShowing = true;
		mMenuPane.setVisibility(View.VISIBLE);
		mContentPane.setTranslationX(menuWidth());
	}

	public void showContent() {
		mMenuShowing = false;
		mContentPane.setTranslationX(0);
		mMenuPane.setVisibility(View.INVISIBLE);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	private int menuWidth() {
		return (int) (getWidth() * MENU_SHARE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mMenuPane.getLayoutParams().width = (int) (MeasureSpec.getSize(widthMeasureSpec) * MENU_SHARE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mMenuShowing) {
			mContentPane.setTranslationX(menuWidth());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mTapToClose = mMenuShowing && ev.getX() >= mContentPane.getTranslationX();
		}
		return mTapToClose;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTapToClose) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP) {
			mTapToClose = false;
			showContent();
		} else if (action == MotionEvent.ACTION_CANCEL) {
			mTapToClose = false;
		}
		return true;
	}
}
