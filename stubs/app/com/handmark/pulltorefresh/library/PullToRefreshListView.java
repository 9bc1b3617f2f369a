// Stand-in for the Handmark PullToRefresh library's PullToRefreshListView (see PullToRefreshBase).
// Its ListView carries one header row (the "refreshing" text, empty otherwise), so list positions are
// shifted by one, as the screens expect (position - 1), and one non-clickable footer row for "loading more".
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private TextView mHeaderText;
	private TextView mFooterText;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.setId(android.R.id.list);

		mHeaderText = newLoadingText(context);
		FrameLayout header = new FrameLayout(context);
		header.addView(mHeaderText);
		listView.addHeaderView(header, null, false);

		mFooterText = newLoadingText(context);
		FrameLayout footer = new FrameLayout(context);
		footer.addView(mFooterText);
		listView.addFooterView(footer, null, false);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean lastItemVisible;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && lastItemVisible) {
					// Besides notifying the listener, this also starts a load from the end when
					// the mode allows pulling from the end. The Handmark library only notifies the
					// OnLastItemVisibleListener here and needs a pull gesture to load more.
					onLastItemVisible();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				lastItemVisible = totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount - 1;
			}
		});
		return listView;
	}

	private static TextView newLoadingText(Context context) {
		TextView text = new TextView(context);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.DKGRAY);
		text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		text.setVisibility(View.GONE);
		return text;
	}

	@Override
	protected void showLoading(boolean atStart, CharSequence text) {
		TextView view = atStart ? mHeaderText : mFooterText;
		if (text == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		if (list.getChildCount() == 0) {
			return true;
		}
		// the header row has no height unless refreshing, so the first data row may be the first child
		return list.getFirstVisiblePosition() <= list.getHeaderViewsCount()
				&& list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		int count = list.getCount();
		if (list.getChildCount() == 0) {
			return true;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() >= count - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
