/*
 * Lists private clinics, each drawn from its group record: the image is keyed by the clinic's
 * uuid, and name, area and skill come from the group when present.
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
import com.pelbetia.info.PrivateClinicInfo;
import com.pelbetia.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * VIP 私人诊所列表adapter
 * 点击由 VipPrivateClinicActivity 处理 (position-1)。
 */
public class VipPrivateClinicAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Empty until setData, which stores the caller's list and redraws.
	 */
	private List<PrivateClinicInfo> list = new ArrayList<PrivateClinicInfo>();

	public VipPrivateClinicAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<PrivateClinicInfo> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_vip_private_clinic_item, parent, false);
			holder = new Holder();
			holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_area = (TextView) convertView.findViewById(R.id.tv_area);
			holder.tv_skill = (TextView) convertView.findViewById(R.id.tv_skill);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		GroupExpertInfo group = list.get(position).group;
		String gid = list.get(position).uuid;
		// Without a group the query part is empty, so the image URL then ends in a bare question
		// mark.
		String updatetime = group != null ? group.updatetime : "";
		// updatetime in the query string makes the URL change when the group changes, so an image
		// cached for the old URL is not reused.
		ImageLoaderUtils.displayImage("http://images.example/" + gid + "?" + updatetime, holder.iv_image, R.drawable.pic_nomal);
		if (group != null) {
			holder.tv_name.setText(group.orgnization);
			holder.tv_area.setText(group.area);
			if (TextUtils.isEmpty(group.skill)) {
				holder.tv_skill.setVisibility(View.GONE);
			} else {
				holder.tv_skill.setVisibility(View.VISIBLE);
				holder.tv_skill.setText(group.skill);
			}
		} else {
			// With no group every field is reset, because a recycled row would otherwise keep the
			// previous clinic's name, area and skill.
			holder.tv_name.setText("");
			holder.tv_area.setText("");
			holder.tv_skill.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class Holder {
		ImageView iv_image;
		TextView tv_name;
		TextView tv_area;
		TextView tv_skill;
	}
}
