/*
 * Supplies the rows of the health evaluation list by filling the ReplyListAdapter hooks: the row
 * layout, updatetime as the date, a one-line summary of name, sex and age as the content, and the
 * first entry of suglist as the reply.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.pelbetia.info.HealthEvaluationInfo;

import zjtr.client.android.R;

/**
 * 健康评估列表adapter: 每份健康档案的日期、概要和医生最新的评估。
 * 点击由 HealthEvaluationActivity 处理 (position-1)。
 */
public class HealthEvaluationAdapter extends ReplyListAdapter<HealthEvaluationInfo> {

	public HealthEvaluationAdapter(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.activity_health_evaluation_item;
	}

	@Override
	protected String getTime(HealthEvaluationInfo info) {
		return info.updatetime;
	}

	@Override
	protected CharSequence getContent(HealthEvaluationInfo info) {
		return summary(info);
	}

	@Override
	protected boolean hasReply(HealthEvaluationInfo info) {
		// An empty suglist makes the base class show its waiting text instead of calling getReply.
		return info.suglist.size() > 0;
	}

	@Override
	protected String getReply(HealthEvaluationInfo info) {
		return info.suglist.get(0).content;
	}

	/** 如 "张三  男  35岁" */
	private static String summary(HealthEvaluationInfo info) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(info.name)) {
			sb.append(info.name).append("  ");
		}
		// The sex is matched ignoring case; any other value, including null, adds nothing.
		if ("female".equalsIgnoreCase(info.sex)) {
			sb.append("女  ");
		} else if ("male".equalsIgnoreCase(info.sex)) {
			sb.append("男  ");
		}
		if (!TextUtils.isEmpty(info.age)) {
			sb.append(info.age).append("岁");
		}
		// Each part ends in spaces, so trim drops the trailing gap; with sex "Male" and no name or
		// age the result is just "男".
		return sb.toString().trim();
	}
}
