// Stand-in for the Handmark PullToRefresh library's PullToRefreshBase (com.handmark.pulltorefresh.library).
// The served 2.1.1 lacks onRefreshingStart(), which the screens call to load their first page, so this is
// a small working pull-to-refresh: a LinearLayout holding the refreshable view. onRefreshingStart() and a
// pull down at the top start a refresh from the start (OnRefreshListener.onRefresh or
// OnRefreshListener2.onPullDownToRefresh); reaching the end of the list, or pulling up there, starts one
// from the end (onPullUpToRefresh) when the mode allows it. Listeners are called via the main looper.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static enum Mode {
		/** No pull gestures; onRefreshingStart() still refreshes. */
		DISABLED,
		/** Pull down at the top. */
		PULL_FROM_START,
		/** Pull up (or reach) the end. */
		PULL_FROM_END,
		/** Both. */
		BOTH;

		boolean showHeader() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean showFooter() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/** Drag distance (in touch slops) past which a release starts a refresh. */
	private static final int PULL_SLOPS = 4;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final T mRefreshableView;
	private final int mTouchSlop;

	private Mode mMode = Mode.PULL_FROM_START;
	/** Where the running refresh started; null when not refreshing. */
	private Mode mRefreshingFrom;

	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private OnLastItemVisibleListener mOnLastItemVisibleListener;

	private float mDownY;
	/** PULL_FROM_START or PULL_FROM_END while a pull gesture is under way. */
	private Mode mPulling;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** Builds the view that scrolls (e.g. the ListView). */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** The refreshable view is scrolled to its top. */
	protected abstract boolean isReadyForPullStart();

	/** The refreshable view is scrolled to its end. */
	protected abstract boolean isReadyForPullEnd();

	/** Shows or hides the "refreshing" text at the start or at the end; text null hides it. */
	protected abstract void showLoading(boolean atStart, CharSequence text);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode == null ? Mode.DISABLED : mode;
	}

	public final boolean isRefreshing() {
		return mRefreshingFrom != null;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	/**
	 * Starts a refresh from the start, whatever the mode: shows the refreshing header and calls the
	 * refresh listener (onRefresh or onPullDownToRefresh), so the screen (re)loads its first page.
	 */
	public final void onRefreshingStart() {
		startRefresh(Mode.PULL_FROM_START);
	}

	/** Ends the running refresh and hides its header or footer. */
	public final void onRefreshComplete() {
		mRefreshingFrom = null;
		showLoading(true, null);
		showLoading(false, null);
	}

	private void startRefresh(final Mode from) {
		mRefreshingFrom = from;
		boolean atStart = from == Mode.PULL_FROM_START;
		if (atStart) {
			showLoading(false, null);
		}
		showLoading(atStart, atStart ? "正在刷新..." : "正在加载...");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callRefreshListener(from);
			}
		});
	}

	private void callRefreshListener(Mode from) {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (from == Mode.PULL_FROM_START) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	/**
	 * Called by the subclass when a scroll comes to rest with the last item visible: tells the
	 * OnLastItemVisibleListener and, if the mode allows it, loads more from the end.
	 */
	protected final void onLastItemVisible() {
		if (mOnLastItemVisibleListener != null) {
			mOnLastItemVisibleListener.onLastItemVisible();
		}
		if (mMode.showFooter() && !isRefreshing()) {
			startRefresh(Mode.PULL_FROM_END);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED || isRefreshing()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulling = null;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mDownY;
			if (dy > mTouchSlop && mMode.showHeader() && isReadyForPullStart()) {
				mPulling = Mode.PULL_FROM_START;
			} else if (dy < -mTouchSlop && mMode.showFooter() && isReadyForPullEnd()) {
				mPulling = Mode.PULL_FROM_END;
			}
			break;
		default:
			break;
		}
		return mPulling != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPulling == null) {
			return super.onTouchEvent(event);
		}
		boolean atStart = mPulling == Mode.PULL_FROM_START;
		float distance = Math.abs(event.getY() - mDownY);
		boolean farEnough = distance > mTouchSlop * PULL_SLOPS;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (atStart) {
				showLoading(true, farEnough ? "松开刷新" : "下拉刷新");
			} else {
				showLoading(false, farEnough ? "松开加载更多" : "上拉加载更多");
			}
			break;
		case MotionEvent.ACTION_UP:
			Mode pulled = mPulling;
			mPulling = null;
			if (farEnough) {
				startRefresh(pulled);
			} else {
				showLoading(atStart, null);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mPulling = null;
			showLoading(atStart, null);
			break;
		default:
			break;
		}
		return true;
	}
}
