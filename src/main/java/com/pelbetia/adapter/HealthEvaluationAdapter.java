package com.pelbetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbetia.info.HealthEvaluationInfo;
import com.pelbetia.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 健康评估列表adapter: 每份健康档案的日期、概要和医生最新的评估。
 * 点击由 HealthEvaluationActivity 处理 (position-1)。
 */
public class HealthEvaluationAdapter extends BaseAdapter {
	private Context context;
	private List<HealthEvaluationInfo> list = new ArrayList<HealthEvaluationInfo>();

	public HealthEvaluationAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<HealthEvaluationInfo> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_health_evaluation_item, parent, false);
			holder = new Holder();
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HealthEvaluationInfo info = list.get(position);
		holder.tv_time.setText(TextUtils.isEmpty(info.updatetime) ? "" : TimeUtils.millisToDate(info.updatetime));
		holder.tv_content.setText(summary(info));
		if (info.suglist.size() == 0) {
			holder.tv_reply.setText("等待回复");
		} else {
			holder.tv_reply.setText(info.suglist.get(0).content);
		}
		return convertView;
	}

	/** 如 "张三  男  35岁" */
	private static String summary(HealthEvaluationInfo info) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(info.name)) {
			sb.append(info.name).append("  ");
		}
		if ("female".equalsIgnoreCase(info.sex)) {
			sb.append("女  ");
		} else if ("male".equalsIgnoreCase(info.sex)) {
			sb.append("男  ");
		}
		if (!TextUtils.isEmpty(info.age)) {
			sb.append(info.age).append("岁");
		}
		return sb.toString().trim();
	}

	private class Holder {
		TextView tv_time;
		TextView tv_content;
		TextView tv_reply;
	}
}
