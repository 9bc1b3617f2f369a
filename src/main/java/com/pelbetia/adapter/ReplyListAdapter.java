/*
 * Binds each item of a generic list to a row by asking the subclass for the layout and for the
 * time, content and reply of that item. getView calls getReply only after hasReply returns true,
 * so a subclass may index into its reply list there without checking again.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbetia.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 健康评估、报告分析列表共用的adapter: 每行是日期、内容和医生最新的回复 (还没有回复时为"等待回复")。
 * 子类给出行布局 (含 tv_time、tv_content、tv_reply) 和每项的这几段文字。
 */
public abstract class ReplyListAdapter<T> extends BaseAdapter {
	private Context context;
	private List<T> list = new ArrayList<T>();

	public ReplyListAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<T> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/** 行布局 */
	protected abstract int getItemLayout();

	/** 日期 (毫秒数), 可为空 */
	protected abstract String getTime(T info);

	/**
	 * Text for tv_content; the CharSequence type lets a subclass return styled text.
	 */
	protected abstract CharSequence getContent(T info);

	protected abstract boolean hasReply(T info);

	/** 显示的那条回复, 只在 hasReply 时调用 */
	protected abstract String getReply(T info);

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
			convertView = LayoutInflater.from(context).inflate(getItemLayout(), parent, false);
			holder = new Holder();
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		T info = list.get(position);
		String time = getTime(info);
		// An empty or null time leaves the date blank instead of passing it to
		// TimeUtils.millisToDate.
		holder.tv_time.setText(TextUtils.isEmpty(time) ? "" : TimeUtils.millisToDate(time));
		holder.tv_content.setText(getContent(info));
		// Both branches set tv_reply, so a recycled row never keeps the previous item's reply.
		if (!hasReply(info)) {
			holder.tv_reply.setText("等待回复");
		} else {
			holder.tv_reply.setText(getReply(info));
		}
		return convertView;
	}

	private class Holder {
		TextView tv_time;
		TextView tv_content;
		TextView tv_reply;
	}
}
