/*
 * Binds a list of doctors into the expert item layout with avatar, name, organisation, optional
 * title, price, purchase count, average rating and skills. setCollectData only replaces the list
 * and does not call notifyDataSetChanged, so the caller must call it for the screen to update.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.utils.ImageLoaderUtils;

import java.util.List;

import zjtr.client.android.R;

/**
 * 
 * @ClassName: PrivateDoctorAdapter
 * @Description: 专属医生adapter
 */
public class PrivateDoctorAdapter extends BaseAdapter {
	private List<AskDoctorExpertInfo> doctorList;
	private Context context;

	public PrivateDoctorAdapter(List<AskDoctorExpertInfo> list, Context mContext) {
		this.doctorList = list;
		this.context = mContext;
	}
	public void setCollectData(List<AskDoctorExpertInfo> list){
		this.doctorList = list;
	}

	@Override
	public int getCount() {
		return doctorList.size();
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
		AskDoctorExpertInfo info = doctorList.get(position);
		Holder holder = null;
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_ask_expert_item, parent, false);
			holder = new Holder();
			holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_online = (TextView) convertView.findViewById(R.id.tv_online);
			holder.tv_hospital = (TextView) convertView.findViewById(R.id.tv_hospital);
			holder.tv_doctorType = (TextView) convertView.findViewById(R.id.tv_doctorType);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tv_buy = (TextView) convertView.findViewById(R.id.tv_buy);
			holder.rg_bar = (RatingBar) convertView.findViewById(R.id.rg_bar);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// The updatetime query part makes the avatar URL change whenever the doctor's updatetime
		// changes.
		ImageLoaderUtils.displayImage("http://images.example/"+info.uuid + "?" + info.updatetime, holder.iv_image, R.drawable.pic_nomal);
		holder.tv_name.setText(info.name);
		holder.tv_hospital.setText(info.orgnization);
		// An empty or null title hides the title view, and a non-empty one shows it again, since
		// rows are reused.
		if (TextUtils.isEmpty(info.title)) {
			holder.tv_doctorType.setVisibility(View.GONE);
		} else {
			holder.tv_doctorType.setVisibility(View.VISIBLE);
			holder.tv_doctorType.setText(info.title);
		}
		// The price is shown as stored, followed by 元, with no division by 100.
		holder.tv_price.setText(info.price + "元");
		holder.tv_buy.setText(info.bought + "人购买");
		float d = 0.0f;
		// 不做计算，避免除数为0
		if (!TextUtils.isEmpty(info.rated) && !TextUtils.isEmpty(info.rate) && 0 != Integer.parseInt(info.rated)) {
			d = Integer.parseInt(info.rate) / Float.parseFloat(info.rated);
		}
		holder.rg_bar.setRating(d);
		
		// Disabling the bar makes it display-only, so touches cannot change the shown rating.
		holder.rg_bar.setEnabled(false);
		holder.tv_content.setText(info.skill);
		
		return convertView;
	}

	private class Holder {
		public ImageView iv_image;
		public TextView tv_name;
		public TextView tv_online;
		public TextView tv_hospital;
		public TextView tv_doctorType;
		public TextView tv_price;
		public TextView tv_buy;
		public RatingBar rg_bar;
		public TextView tv_content;
		public TextView tv_time;
	}

}
