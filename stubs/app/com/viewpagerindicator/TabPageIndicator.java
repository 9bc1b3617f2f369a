// Stand-in for ViewPagerIndicator's TabPageIndicator (com.viewpagerindicator), whose served apklib does not
// compile against API 35: a small working tab strip, one tab per page title of the ViewPager's adapter.
// Tapping a tab selects its page; the selected tab is shown in a distinct colour.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a tab strip of equal-width TextViews from the adapter's page titles and keeps it in step
 * with the bound ViewPager. Tab taps and the pager's onPageSelected both go through
 * setCurrentItem, which re-marks the tabs and centres the chosen one. Tab colours and sizes are
 * fixed here, and attrs go only to HorizontalScrollView. The library instead styles its tabs from
 * theme attributes.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private static final int COLOR_SELECTED_TEXT = Color.WHITE;
	private static final int COLOR_SELECTED_BG = Color.rgb(0x3A, 0x8E, 0x5C);
	private static final int COLOR_TEXT = Color.rgb(0x55, 0x55, 0x55);
	private static final int COLOR_BG = Color.rgb(0xF2, 0xF2, 0xF2);

	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mSelectedIndex;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Binds the pager: builds the tabs and follows its page changes. */
	public void setViewPager(ViewPager view) {
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		mSelectedIndex = view.getCurrentItem();
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	/** Receives the page changes that the pager reports to this indicator. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	/** Rebuilds the tabs from the adapter's page titles. */
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter.getCount();
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(16);
			int padH = (int) (16 * density);
			int padV = (int) (10 * density);
			tab.setPadding(padH, padV, padH, padV);
			final int index = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		if (mSelectedIndex >= count) {
			mSelectedIndex = count - 1;
		}
		setCurrentItem(mSelectedIndex < 0 ? 0 : mSelectedIndex);
		requestLayout();
	}

	/** Selects a page in the pager and its tab here. */
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mSelectedIndex = item;
		mViewPager.setCurrentItem(item);
		int count = mTabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			boolean selected = i == item;
			tab.setSelected(selected);
			tab.setTextColor(selected ? COLOR_SELECTED_TEXT : COLOR_TEXT);
			tab.setBackgroundColor(selected ? COLOR_SELECTED_BG : COLOR_BG);
			tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			if (selected) {
				scrollToTab(tab);
			}
		}
	}

	private void scrollToTab(final View tab) {
		post(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		});
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
