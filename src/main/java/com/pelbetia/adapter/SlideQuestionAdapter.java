/*
 * Pages a fixed list of questions, inflating a new view for each page, adding it to the container
 * and returning the view itself as the page key, which isViewFromObject compares by identity.
 * Tapping a page opens ChatNoSendActivity with that question and its tizhi.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbetia.activity.ChatNoSendActivity;
import com.pelbetia.info.AskDoctorMessageInfo;

import java.util.List;

import zjtr.client.android.R;

/**
 * 首页竖直滚动的最新提问，点击打开该提问的聊天详情（只读）
 */
public class SlideQuestionAdapter extends PagerAdapter {

	private List<AskDoctorMessageInfo> list;
	private Context context;

	public SlideQuestionAdapter(List<AskDoctorMessageInfo> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_slide_question, container, false);
		TextView tv_category = (TextView) view.findViewById(R.id.tv_category);
		TextView tv_question = (TextView) view.findViewById(R.id.tv_question);
		final AskDoctorMessageInfo info = list.get(position);
		// A missing category hides the label instead of showing an empty one.
		if (TextUtils.isEmpty(info.category)) {
			tv_category.setVisibility(View.GONE);
		} else {
			tv_category.setVisibility(View.VISIBLE);
			tv_category.setText(info.category);
		}
		// A null question shows as empty text; otherwise surrounding whitespace is trimmed.
		tv_question.setText(info.question == null ? "" : info.question.trim());
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ChatNoSendActivity.class);
				intent.putExtra("info", info);
				intent.putExtra("tizhi", info.tizhi);
				context.startActivity(intent);
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the view that instantiateItem added, so it can be removed directly.
		container.removeView((View) object);
	}
}
