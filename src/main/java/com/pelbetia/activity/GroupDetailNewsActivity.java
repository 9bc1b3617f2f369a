/*
 * Shows the news list of one group inside the shared pull-to-refresh list page. The server path is
 * chosen by the tag extra, the reply is parsed with ParserManager, and each row shows the item's
 * title.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbetia.info.GroupDetailNewsInfo;
import com.pelbetia.parse.ParserManager;

import zjtr.client.android.R;

/**
 * 最新动态：tag 0 为中医街（诊所）的动态，tag 1 为重点科室（工作室）的动态
 */
public class GroupDetailNewsActivity extends PullListActivity<GroupDetailNewsInfo> {

	private String gid = "";
	private int tag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These extras are read after super.onCreate. That call only schedules the first load 400
		// ms later, so gid and tag are already set when getUrl is first called.
		gid = getIntent().getStringExtra("gid");
		tag = getIntent().getIntExtra("tag", 0);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_group_detail_news;
	}

	@Override
	protected String getTitleText() {
		return "最新动态";
	}

	@Override
	protected String getUrl(String before) {
		// A tag of 1 picks the studio path. Any other value, including the default 0, picks the
		// street path. The before argument is not used, because the default mode only pulls down,
		// and pulling down always resets it to empty.
		if (tag == 1) {
			return "http://203.0.113.10/query/groups/news/studio/" + gid;
		}
		return "http://203.0.113.10/query/groups/news/street/" + gid;
	}

	@Override
	protected Object parse(String json) {
		return ParserManager.getNewsInfoData(json);
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.activity_group_detail_news_item, parent, false);
		}
		TextView tv_news = (TextView) convertView.findViewById(R.id.tv_news);
		tv_news.setText(list.get(position).title);
		return convertView;
	}
}
