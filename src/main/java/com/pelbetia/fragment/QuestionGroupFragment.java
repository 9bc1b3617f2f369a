/*
 * Reuses the personal question list, but loads the group messages of the hosting activity's uuid
 * with the group parser, and isGroup returning true is passed on to the chat screen.
 */
package com.pelbetia.fragment;

import com.pelbetia.activity.BaseActivity;
import com.pelbetia.parse.ParserManager;

/**
 * 我的提问（单位），点开为单位的聊天
 */
public class QuestionGroupFragment extends QuestionPersonalFragment {

	@Override
	protected String getUrl() {
		return "http://203.0.113.10/query/groupmessages/" + ((BaseActivity) getActivity()).uuid;
	}

	@Override
	protected Object parse(String json) {
		return ParserManager.getGroupMessageListParser(json);
	}

	@Override
	protected boolean isGroup() {
		return true;
	}
}
