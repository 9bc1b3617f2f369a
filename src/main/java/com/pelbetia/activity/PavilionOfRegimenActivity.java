/*
 * Article list for the ysg section. Everything except the title and section comes from
 * HerbalistArticleListActivity.
 */
package com.pelbetia.activity;

/**
 * 养生馆
 */
public class PavilionOfRegimenActivity extends HerbalistArticleListActivity {

	@Override
	protected String getTitleText() {
		return "养生馆";
	}

	@Override
	protected String getSection() {
		return "ysg";
	}
}
