/*
 * Backs a ViewPager with a fixed list of fragments, one page each, and optional tab titles looked
 * up by the same position.
 */
package com.pelbetia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的页面适配器，一个 Fragment 一页；给出标题时供 TabPageIndicator 显示
 */
public class ListFragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> list;
	private List<String> titles;

	public ListFragmentAdapter(FragmentManager fm, List<Fragment> list) {
		this(fm, list, null);
	}

	public ListFragmentAdapter(FragmentManager fm, List<Fragment> list, List<String> titles) {
		super(fm);
		this.list = list;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	// 页数以 Fragment 为准，标题可能比页多
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Without titles, or past their end, the title is empty rather than an out-of-range error.
		return titles != null && position < titles.size() ? titles.get(position) : "";
	}
}
