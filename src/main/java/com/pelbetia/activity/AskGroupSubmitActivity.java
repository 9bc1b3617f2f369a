/*
 * Reuses the parent's question form for a group: the title comes from the title extra, the post
 * goes to the group endpoint with a gid, and on success the msgId is returned to the caller
 * instead of opening a chat.
 */
package com.pelbetia.activity;

import android.content.Intent;

import java.util.Map;

/**
 * 向单位（科室）提问：extras title、flag、groupid、payid；提交后把 msgId 交回调用方
 */
public class AskGroupSubmitActivity extends AskDoctorSubmitActivity {

	@Override
	protected String getTitleText() {
		return getIntent().getStringExtra("title");
	}

	@Override
	protected String getUrl() {
		return "http://203.0.113.10/group/post_message";
	}

	@Override
	protected void putTarget(Map<String, String> map) {
		// Replaces the parent's did entry; flag and payid are still added by the parent.
		map.put("gid", getIntent().getStringExtra("groupid"));
	}

	@Override
	protected void onSubmitted(String msgid) {
		Intent data = new Intent();
		data.putExtra("msgId", msgid);
		// RESULT_OK with msgId in the data lets a caller that started this for a result read the
		// new message id.
		setResult(RESULT_OK, data);
		finish();
	}
}
