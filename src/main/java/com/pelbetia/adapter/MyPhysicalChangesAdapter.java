/*
 * Lists one row per constitution result, showing its tizhi text and its createtime passed through
 * TimeUtils.millisToDate, using the holder pattern so recycled rows skip the view lookups.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbetia.info.PhysicalChangesInfo;
import com.pelbetia.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 体质变化：每次测评的体质和日期
 */
public class MyPhysicalChangesAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Starts empty so the list can be shown before setData; setData stores the caller's list
	 * itself, so later changes to that list show up only after notifyDataSetChanged.
	 */
	private List<PhysicalChangesInfo> list = new ArrayList<PhysicalChangesInfo>();

	public MyPhysicalChangesAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<PhysicalChangesInfo> mlist) {
		list = mlist;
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
		// A null convertView means a new row: inflate it and keep its two TextViews in a holder
		// set as the tag; otherwise reuse that holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_myphysicalchanges_item, parent, false);
			holder = new Holder();
			holder.tv_tizhi = (TextView) convertView.findViewById(R.id.tv_tizhi);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		PhysicalChangesInfo info = list.get(position);
		holder.tv_tizhi.setText(info.tizhi);
		holder.tv_time.setText(TimeUtils.millisToDate(info.createtime));
		return convertView;
	}

	private static class Holder {
		TextView tv_tizhi;
		TextView tv_time;
	}
}
