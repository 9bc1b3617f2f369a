/*
 * Article list of the parent activity, fixed to the zybk section with its own title.
 */
package com.pelbetia.activity;

/**
 * 中医百科
 */
public class ChineseCyclopediaActivity extends HerbalistArticleListActivity {

	@Override
	protected String getTitleText() {
		return "中医百科";
	}

	@Override
	protected String getSection() {
		return "zybk";
	}
}
