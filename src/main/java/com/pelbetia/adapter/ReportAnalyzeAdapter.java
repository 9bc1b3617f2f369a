package com.pelbetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbetia.info.ReportAnalyzeInfo;
import com.pelbetia.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 报告分析列表adapter: 每份上传的病历报告的日期、内容和医生最新的分析。
 * 点击由 ReportAnalyzeActivity 处理 (position-1)。
 */
public class ReportAnalyzeAdapter extends BaseAdapter {
	private Context context;
	private List<ReportAnalyzeInfo> list = new ArrayList<ReportAnalyzeInfo>();

	public ReportAnalyzeAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<ReportAnalyzeInfo> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_report_analyze_item, parent, false);
			holder = new Holder();
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ReportAnalyzeInfo info = list.get(position);
		holder.tv_time.setText(TextUtils.isEmpty(info.createtime) ? "" : TimeUtils.millisToDate(info.createtime));
		holder.tv_content.setText(info.content);
		if (info.infos.size() == 0) {
			holder.tv_reply.setText("等待回复");
		} else {
			holder.tv_reply.setText(info.infos.get(info.infos.size() - 1).content);
		}
		return convertView;
	}

	private class Holder {
		TextView tv_time;
		TextView tv_content;
		TextView tv_reply;
	}
}
