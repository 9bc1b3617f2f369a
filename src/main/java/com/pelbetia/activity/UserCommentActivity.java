/*
 * Lists every user review for one doctor (did extra) or one department (gid extra).
 * PullListActivity calls back here for the layout, title, refresh mode, request URL, parser,
 * paging key and row views. A non-empty gid takes priority over did when choosing both the
 * endpoint and the parser. Each further page is requested with the last loaded item's updatetime
 * as a path suffix.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.pelbetia.info.UserCommentInfo;
import com.pelbetia.parse.ParserManager;

import zjtr.client.android.R;

/**
 * 全部评价：一个医生（did）或一个科室（gid）的所有用户评价
 */
public class UserCommentActivity extends PullListActivity<UserCommentInfo> {

	/**
	 * The initial values are overwritten in onCreate. A missing extra leaves null, which
	 * TextUtils.isEmpty treats as empty.
	 */
	private String did = "";
	private String gid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		did = getIntent().getStringExtra("did");
		gid = getIntent().getStringExtra("gid");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_user_comment;
	}

	@Override
	protected String getTitleText() {
		return "全部评价";
	}

	@Override
	protected Mode getMode() {
		return Mode.BOTH;
	}

	@Override
	protected String getPageKey(UserCommentInfo last) {
		// The updatetime of the last loaded item becomes the "before" cursor for the next page.
		return last.updatetime;
	}

	@Override
	protected String getUrl(String before) {
		// Example: before "1500" gives the suffix "/1500"; an empty or null before requests the
		// first page with no suffix.
		String page = TextUtils.isEmpty(before) ? "" : "/" + before;
		// gid wins: when both ids are set, the department endpoint is used.
		if (!TextUtils.isEmpty(gid)) {
			return "http://203.0.113.10/query/groupmessages/bygid/" + gid + page;
		}
		return "http://203.0.113.10/query/messages/bydid/" + did + page;
	}

	@Override
	protected Object parse(String json) {
		// 科室的评价和医生的评价字段不同
		if (!TextUtils.isEmpty(gid)) {
			return ParserManager.getFreeGroupParser(json);
		}
		return ParserManager.getFreeDoctorParser(json);
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled; a new row is inflated only when no convertView is supplied.
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.activity_user_comment_item, parent, false);
		}
		TextView tv_comment_name = (TextView) convertView.findViewById(R.id.tv_comment_name);
		TextView tv_comment_value = (TextView) convertView.findViewById(R.id.tv_comment_value);
		TextView tv_question_value = (TextView) convertView.findViewById(R.id.tv_question_value);
		UserCommentInfo info = list.get(position);
		// 手机号只显示前三位和后三位，同私人中医页面的最新评价
		String value = info.pn == null ? "" : info.pn;
		// Example: "13812345678" is shown as "138******678". A value of 3 to 5 characters repeats
		// digits, so "12345" becomes "123******345". Values shorter than 3 characters show as
		// blank.
		if (value.length() >= 3) {
			tv_comment_name.setText(value.substring(0, 3) + "******" + value.substring(value.length() - 3));
		} else {
			tv_comment_name.setText("");
		}
		tv_comment_value.setText(info.ratecontent);
		tv_question_value.setText(info.question);
		return convertView;
	}
}
