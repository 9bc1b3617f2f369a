/*
 * Article list for the zyzx section. Everything except the title and section comes from
 * HerbalistArticleListActivity.
 */
package com.pelbetia.activity;

/**
 * 中医资讯
 */
public class HerbalistMsgActivity extends HerbalistArticleListActivity {

	@Override
	protected String getTitleText() {
		return "中医资讯";
	}

	@Override
	protected String getSection() {
		return "zyzx";
	}
}
