/*
 * Lays out one row per questionnaire question, numbered from 1. Each row pairs the question at
 * index i with the i-th letter of the comma-separated "answer" argument. optionText turns that
 * letter back into its option text.
 */
package com.pelbetia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbetia.info.AskPagersInfo;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 健康服务页展开的问卷答卷: 每道题和所选的选项。
 * 参数 list (List<AskPagersInfo>) 和 answer (各题所选选项的字母, 以逗号分隔, 如 "A,C,B"),
 * 由 PrivateHealthServiceActivity 给出。
 */
public class VipHealthServiceQuestionFragment extends Fragment {

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_vip_health_service_question, container, false);
		LinearLayout ll_content = (LinearLayout) v.findViewById(R.id.ll_content);
		// A missing list is replaced by an empty one, so the loop just adds no rows.
		List<AskPagersInfo> list = (List<AskPagersInfo>) getArguments().getSerializable("list");
		if (list == null) {
			list = new ArrayList<AskPagersInfo>();
		}
		String answer = getArguments().getString("answer");
		// A null answer gives no letters, so every row shows an empty reply.
		String[] answers = answer == null ? new String[0] : answer.split(",");

		for (int i = 0; i < list.size(); i++) {
			AskPagersInfo info = list.get(i);
			View item = inflater.inflate(R.layout.fragment_vip_health_service_question_item, ll_content, false);
			((TextView) item.findViewById(R.id.tv_question)).setText((i + 1) + "、" + info.title);
			// When there are fewer answers than questions, the rest get an empty letter. No
			// option's first character equals "", so optionText returns "" and the row reads "答：".
			String letter = i < answers.length ? answers[i].trim() : "";
			((TextView) item.findViewById(R.id.tv_reply)).setText("答：" + optionText(info, letter));
			ll_content.addView(item);
		}
		return v;
	}

	/** 选项原文如 "A.是": 首字为字母, 第三个字起为内容 */
	private static String optionText(AskPagersInfo info, String letter) {
		// The letter "a" matches "A.是" regardless of case and gives "是". When no option matches,
		// the letter itself is shown.
		for (String option : info.options) {
			if (option.length() >= 2 && option.substring(0, 1).equalsIgnoreCase(letter)) {
				return option.substring(2);
			}
		}
		return letter;
	}
}
