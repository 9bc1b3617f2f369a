/*
 * Shows a list of text titles, each paired by position with one of twelve fixed icons.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import zjtr.client.android.R;

public class AskDoctorMainAdapter extends BaseAdapter {
	private Context context;
	private List<String> list;
	/**
	 * Icons are matched to titles by index, so only rows 0 to 11 get one.
	 */
	private int[] pictures = new int[] { R.drawable.ask01, R.drawable.ask02,
			R.drawable.ask03, R.drawable.ask04, R.drawable.ask05,
			R.drawable.ask06, R.drawable.ask07, R.drawable.ask08,R.drawable.ask09,R.drawable.ask10,R.drawable.ask11,R.drawable.ask12 };

	public AskDoctorMainAdapter(Context mContext, List<String> mlist) {
		context = mContext;
		list = mlist;
	}

	public void setData(List<String> mlist) {
		list = mlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No holder is kept, so both child views are looked up on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_chinese_cyclopedia2_list, parent, false);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_pic);
		TextView tv_title = (TextView) convertView
				.findViewById(R.id.tv_content);
		if(position<pictures.length){
			iv.setImageResource(pictures[position]);
		}
		tv_title.setText(list.get(position));

		return convertView;
	}
}
