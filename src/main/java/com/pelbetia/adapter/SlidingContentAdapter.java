/*
 * Makes a fixed, non-empty set of views look endless by reporting Integer.MAX_VALUE pages and
 * mapping each page to view position % size, so views move between pages rather than being copied.
 */
package com.pelbetia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 首页广告轮播的adapter：页数足够大，第position页显示imgs.get(position % imgs.size())，可以无限左右滑动
 */
public class SlidingContentAdapter extends PagerAdapter {

	private List<View> imgs;
	// 每个View当前显示在第几页（跳页时同一个View会先用于新页面，再收到旧页面的destroyItem）
	private int[] shownAt;

	public SlidingContentAdapter(List<View> imgs) {
		this.imgs = imgs;
		shownAt = new int[imgs.size()];
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		int index = position % imgs.size();
		View view = imgs.get(index);
		// A view can have only one parent, so it is detached from its earlier page first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		shownAt[index] = position;
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// 只有这个View还显示在该页时才移除
		if (shownAt[position % imgs.size()] == position) {
			container.removeView((View) object);
		}
	}
}
