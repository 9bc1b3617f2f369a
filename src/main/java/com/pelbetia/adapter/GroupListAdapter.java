/*
 * Binds a list of GroupExpertInfo entries to rows that show an image, organization, area and an
 * optional skill line. Rows are recycled through a Holder stored in the view's tag. setData swaps
 * the whole list and refreshes the view.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.utils.ImageLoaderUtils;

import java.util.List;

import zjtr.client.android.R;

/**
 * 科室、诊所列表adapter
 * Rows set no click listener: the lists handle taps with setOnItemClickListener.
 */
public class GroupListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference and not copied here.
	 */
	private List<GroupExpertInfo> list;

	public GroupListAdapter(Context context, List<GroupExpertInfo> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Replaces the reference and notifies the list view, so it re-reads the count and rebinds the
	 * visible rows.
	 */
	public void setData(List<GroupExpertInfo> list) {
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
		// The row position doubles as the id, so an id can refer to a different item after
		// setData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupExpertInfo info = list.get(position);
		Holder holder;
		// A new row is inflated and its child views are looked up only once; recycled rows reuse
		// the Holder from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_group_list_item, parent, false);
			holder = new Holder();
			holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.tv_orgnization = (TextView) convertView.findViewById(R.id.tv_orgnization);
			holder.tv_area = (TextView) convertView.findViewById(R.id.tv_area);
			holder.tv_skill = (TextView) convertView.findViewById(R.id.tv_skill);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// 图片地址后附带更新时间作为版本号
		ImageLoaderUtils.displayImage("http://images.example/" + info.uuid + "?" + info.updatetime,
				holder.iv_image, R.drawable.pic_nomal);
		holder.tv_orgnization.setText(info.orgnization);
		holder.tv_area.setText(info.area);
		// Both branches set visibility because rows are recycled. Otherwise a row hidden for an
		// empty skill would stay hidden when reused for an item that has one.
		if (TextUtils.isEmpty(info.skill)) {
			holder.tv_skill.setVisibility(View.GONE);
		} else {
			holder.tv_skill.setVisibility(View.VISIBLE);
			holder.tv_skill.setText(info.skill);
		}
		return convertView;
	}

	/**
	 * Caches the four child views of one row so getView skips repeated findViewById calls.
	 */
	private class Holder {
		public ImageView iv_image;
		public TextView tv_orgnization;
		public TextView tv_area;
		public TextView tv_skill;
	}
}
