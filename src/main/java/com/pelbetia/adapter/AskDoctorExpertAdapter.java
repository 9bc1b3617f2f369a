/*
 * Binds a list of doctor entries to rows showing avatar, name, hospital, title, price, rating,
 * purchase count and skills, with online doctors sorted first. The entries in list and the set of
 * online uuids in list_doctor are held separately. Whichever of setData or setStringData runs last
 * recomputes each entry's isOnline flag from that set and re-sorts, so either call order gives the
 * same result. Tapping a row opens the detail screen with that entry and the current category.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelbetia.activity.DoctorExpertDetailActivity;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.utils.ImageLoaderUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zjtr.client.android.R;

public class AskDoctorExpertAdapter extends BaseAdapter {
	private List<AskDoctorExpertInfo> list;
	private Context context;
	/**
	 * Uuids of the doctors who are currently online. It starts as an empty list so that setData
	 * can test membership before any setStringData call.
	 */
	private List<String> list_doctor = new ArrayList<String>();
	private String category;

	public AskDoctorExpertAdapter(Context mContext,
			List<AskDoctorExpertInfo> mlist, String category) {
		context = mContext;
		list = mlist;
		this.category = category;
	}

	public void setData(List<AskDoctorExpertInfo> mlist, String mCategory) {
		list = mlist;
		category = mCategory;
		// Marks each entry "1" or "0" by membership, and comparator then sorts on that flag. For
		// example, online uuids {a} over entries a and b give a="1" and b="0".
		for (int i = 0; i < list.size(); i++) {
			if (list_doctor.contains(list.get(i).uuid)) {
				list.get(i).isOnline = "1";
			} else {
				list.get(i).isOnline = "0";
			}
		}
		Collections.sort(list, comparator);
		notifyDataSetChanged();
	}

	/**
	 * The list of entries must already be set, because it is iterated right away to refresh every
	 * flag.
	 */
	public void setStringData(List<String> mlist) {
		list_doctor = mlist;
		for (int i = 0; i < list.size(); i++) {
			if (list_doctor.contains(list.get(i).uuid)) {
				list.get(i).isOnline = "1";
			} else {
				list.get(i).isOnline = "0";
			}
		}
		Collections.sort(list, comparator);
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
		final AskDoctorExpertInfo info = list.get(position);
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_ask_expert_item, parent, false);
			holder = new Holder();
			holder.iv_image = (ImageView) convertView
					.findViewById(R.id.iv_image);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_online = (TextView) convertView
					.findViewById(R.id.tv_online);
			holder.tv_hospital = (TextView) convertView
					.findViewById(R.id.tv_hospital);
			holder.tv_doctorType = (TextView) convertView
					.findViewById(R.id.tv_doctorType);
			holder.tv_price = (TextView) convertView
					.findViewById(R.id.tv_price);
			holder.tv_buy = (TextView) convertView.findViewById(R.id.tv_buy);
			holder.rg_bar = (RatingBar) convertView.findViewById(R.id.rg_bar);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// 是否在线
		if (list_doctor == null) {
			holder.tv_online.setVisibility(View.GONE);
		} else if (list_doctor.contains(info.uuid)) {
			holder.tv_online.setText("(在线)");
			holder.tv_online.setTextColor(Color.parseColor("#27BCE4"));
		} else {
			holder.tv_online.setText("(预约)");
			holder.tv_online.setTextColor(Color.BLACK);
		}
		// Appending updatetime as a query gives a different URL whenever the doctor's update time
		// changes.
		ImageLoaderUtils.displayImage("http://images.example/" + info.uuid + "?" + info.updatetime,
				holder.iv_image, R.drawable.pic_nomal);
		holder.tv_name.setText(info.name);
		holder.tv_hospital.setText(info.orgnization);
		if (TextUtils.isEmpty(info.title)) {
			holder.tv_doctorType.setVisibility(View.GONE);
		} else {
			holder.tv_doctorType.setVisibility(View.VISIBLE);
			holder.tv_doctorType.setText(info.title);
		}
		try {
			String price = info.price;
			// An empty or "0" price shows 0元 for entries whose vip is "true" (ignoring case), and
			// 免费 for all others.
			if (TextUtils.isEmpty(price) || price.equals("0")) {
				if ("true".equalsIgnoreCase(info.vip)) {
					holder.tv_price.setText("0元");
				} else {
					holder.tv_price.setText("免费");
				}
			} else {
				// The price is divided by 100 and printed with at most two decimals and no
				// trailing zeros: "1250" gives 12.5元 and "1000" gives 10元. A non-numeric price
				// throws, and the catch leaves the text as it was.
				float fl = (float) (Float.parseFloat(price) / 100.0);
				holder.tv_price.setText(new DecimalFormat("#.##").format(fl)
						+ "元");
			}
		} catch (Exception e) {
		}
		float d = 0;
		try {
			// The rating is rate divided by the rated count: rate "18" over rated "4" gives 4.5.
			// An empty or zero count keeps the rating at 0, and a parse failure skips setRating.
			if (!TextUtils.isEmpty(info.rated)
					&& !TextUtils.isEmpty(info.rate)
					&& Integer.parseInt(info.rated) != 0) {
				d = Integer.parseInt(info.rate) / Float.parseFloat(info.rated);
			}
			holder.rg_bar.setRating(d);
		} catch (Exception e) {
		}
		holder.tv_buy.setText(info.bought + "人购买");
		holder.tv_content.setText(info.skill);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						DoctorExpertDetailActivity.class);
				// The all-departments choice is sent as an empty category. The entry itself is
				// modified before it is put into the intent.
				if ("全部科室".equals(category.trim())) {
					info.categary = "";
				} else {
					info.categary = category;
				}
				intent.putExtra("info", info);
				intent.putExtra("flag", 2);
				context.startActivity(intent);
			}
		});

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
	}

	/**
	 * Orders entries by isOnline descending, so "1" entries come before "0" entries.
	 * Collections.sort is stable, so the order within each group is kept.
	 */
	public Comparator<AskDoctorExpertInfo> comparator = new Comparator<AskDoctorExpertInfo>() {
		@Override
		public int compare(AskDoctorExpertInfo info1, AskDoctorExpertInfo info2) {
			return info2.isOnline.compareTo(info1.isOnline);
		}
	};

}
