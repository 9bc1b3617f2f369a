/*
 * Binds the user's orders into the expert item layout: the ordered doctor's avatar, header text,
 * price, purchase count, average rating, skill and a coloured order status. The header depends on
 * the order category: "question" and "call" show the doctor's name, organisation and title, while
 * "gquestion" and "gcall" show the organisation and area and hide the title. setData swaps the
 * list and refreshes the view.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelbetia.info.OrderListInfo;
import com.pelbetia.utils.ImageLoaderUtils;

import java.text.DecimalFormat;
import java.util.List;

import zjtr.client.android.R;

/**
 * 
 * @ClassName: OrderPayListAdapter
 * @Description: 订单支付adapter
 */
public class OrderPayListAdapter extends BaseAdapter {
	private Context context;
	private List<OrderListInfo> list;

	public OrderPayListAdapter(Context mContext, List<OrderListInfo> mlist) {
		this.context = mContext;
		this.list = mlist;
	}
	public void setData(List<OrderListInfo> mlist){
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
		OrderListInfo info = list.get(position);
		Holder holder = null;
		// 没有可复用的视图 则重新加载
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
			// The status text uses the view with id tv_time.
			holder.tv_status = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// 重置
		holder.tv_online.setVisibility(View.GONE);
		ImageLoaderUtils.displayImage("http://images.example/" + info.doctorInfo.uuid + "?" + info.doctorInfo.updatetime, holder.iv_image, R.drawable.pic_nomal);
		// Categories are compared without regard to case; for any other category, name, hospital
		// and title are not set in this bind.
		if ("question".equalsIgnoreCase(info.category) || "call".equalsIgnoreCase(info.category)) {
			holder.tv_name.setText(info.doctorInfo.name);
			holder.tv_hospital.setText(info.doctorInfo.orgnization);
			if (TextUtils.isEmpty(info.doctorInfo.title)) {
				holder.tv_doctorType.setVisibility(View.GONE);
			} else {
				holder.tv_doctorType.setVisibility(View.VISIBLE);
				holder.tv_doctorType.setText(info.doctorInfo.title);
			}
		} else if ("gquestion".equalsIgnoreCase(info.category) || "gcall".equalsIgnoreCase(info.category)) {
			holder.tv_name.setText(info.doctorInfo.orgnization);
			holder.tv_hospital.setText(info.doctorInfo.area);
			holder.tv_doctorType.setVisibility(View.GONE);
		}

		try {
			String price = info.doctorInfo.price;
			// price holds an amount in cents: "1990" becomes 19.9 and shows as "￥19.9", and "2000"
			// shows as "￥20" because "#.##" drops trailing zeros. A null or non-numeric price is
			// caught and shows an empty string.
			float fl = (float) (Float.parseFloat(price) / 100.0);
			DecimalFormat df = new DecimalFormat("#.##");
			holder.tv_price.setText("￥" + df.format(fl));
		} catch (Exception e) {
			holder.tv_price.setText("");
		}

		holder.tv_buy.setText(info.doctorInfo.bought + "人购买");
		float d = 0.0f;
		// 不做计算，避免除数为0
		if (!TextUtils.isEmpty(info.doctorInfo.rated) && !TextUtils.isEmpty(info.doctorInfo.rate) && 0 != Integer.parseInt(info.doctorInfo.rated)) {
			d = Integer.parseInt(info.doctorInfo.rate) / Float.parseFloat(info.doctorInfo.rated);
		}
		holder.rg_bar.setRating(d);
		holder.tv_content.setText(info.doctorInfo.skill);
		holder.tv_status.setVisibility(View.VISIBLE);
		// Status is compared without regard to case: "new" is red, "inprocess" is amber and
		// "complete" is grey.
		if ("new".equalsIgnoreCase(info.status)) {
			holder.tv_status.setText("待咨询");
			holder.tv_status.setTextColor(Color.parseColor("#f90000"));
		} else if ("inprocess".equalsIgnoreCase(info.status)) {
			holder.tv_status.setText("咨询中");
			holder.tv_status.setTextColor(Color.parseColor("#ffae00"));
		} else if ("complete".equalsIgnoreCase(info.status)) {
			holder.tv_status.setText("已完成");
			holder.tv_status.setTextColor(Color.parseColor("#888888"));
		}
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
		public TextView tv_status;
	}
}
