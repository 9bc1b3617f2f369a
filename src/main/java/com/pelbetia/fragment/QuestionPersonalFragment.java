/*
 * Supplies AskDoctorListFragment with the personal messages URL for the hosting BaseActivity's
 * uuid, and opens a tapped question in ChatActivity with its msgid and an isGroup flag.
 */
package com.pelbetia.fragment;

import android.content.Intent;

import com.pelbetia.activity.BaseActivity;
import com.pelbetia.activity.ChatActivity;
import com.pelbetia.info.AskDoctorMessageInfo;

/**
 * 我的提问（个人），点开为聊天
 */
public class QuestionPersonalFragment extends AskDoctorListFragment {

	public QuestionPersonalFragment() {
		super(null, null);
	}

	@Override
	protected String getUrl() {
		// The cast assumes the fragment is hosted by a BaseActivity; any other host throws
		// ClassCastException.
		return "http://203.0.113.10/query/messages/" + ((BaseActivity) getActivity()).uuid;
	}

	/**
	 * Hook that subclasses override; its value becomes the "isGroup" extra in openQuestion.
	 */
	protected boolean isGroup() {
		return false;
	}

	@Override
	protected void openQuestion(AskDoctorMessageInfo info) {
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra("msgId", info.msgid);
		intent.putExtra("isGroup", isGroup());
		startActivity(intent);
	}
}
