/*
 * Fills the ReplyListAdapter hooks for uploaded report analyses: createtime as the date, content
 * as the text, and the last entry of infos as the reply.
 */
package com.pelbetia.adapter;

import android.content.Context;

import com.pelbetia.info.ReportAnalyzeInfo;

import zjtr.client.android.R;

/**
 * 报告分析列表adapter: 每份上传的病历报告的日期、内容和医生最新的分析。
 * 点击由 ReportAnalyzeActivity 处理 (position-1)。
 */
public class ReportAnalyzeAdapter extends ReplyListAdapter<ReportAnalyzeInfo> {

	public ReportAnalyzeAdapter(Context context) {
		super(context);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.activity_report_analyze_item;
	}

	@Override
	protected String getTime(ReportAnalyzeInfo info) {
		return info.createtime;
	}

	@Override
	protected CharSequence getContent(ReportAnalyzeInfo info) {
		return info.content;
	}

	@Override
	protected boolean hasReply(ReportAnalyzeInfo info) {
		return info.infos.size() > 0;
	}

	@Override
	protected String getReply(ReportAnalyzeInfo info) {
		// hasReply has already ensured infos is non-empty, so size() - 1 is a valid index; with
		// three entries it reads index 2.
		return info.infos.get(info.infos.size() - 1).content;
	}
}
