/*
 * Lists a doctor's or group's service packages with picture, name and yearly price. Tapping a row
 * opens ServicePackageDetailActivity with that package, its position, its image and the owner
 * object given to the constructor, put under "doctorInfo" when it is an AskDoctorExpertInfo and
 * under "groupInfo" otherwise. setData swaps the package list and refreshes.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbetia.activity.ServicePackageDetailActivity;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.DoctorPackageInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.utils.ImageLoaderUtils;

import java.text.DecimalFormat;
import java.util.List;

import zjtr.client.android.R;

public class ServicePackageAdapter extends BaseAdapter {

	private Context context;
	private List<DoctorPackageInfo> doclist;
	/**
	 * Expected to be an AskDoctorExpertInfo or a GroupExpertInfo; any other non-null type makes
	 * the cast in the click handler throw ClassCastException.
	 */
	private Object object;

	private int[] doctor_img = { R.drawable.service_package_1, R.drawable.service_package_2, R.drawable.service_package_3, R.drawable.service_package_4,
			R.drawable.service_package_5, R.drawable.service_package_6, R.drawable.service_package_7, R.drawable.service_package_8, R.drawable.service_package_9, R.drawable.service_package_10,
			R.drawable.service_package_11, R.drawable.service_package_12, R.drawable.service_package_13, R.drawable.service_package_14, R.drawable.service_package_15,
			R.drawable.service_package_16, R.drawable.service_package_17, R.drawable.service_package_18, R.drawable.service_package_19, R.drawable.service_package_20,
			R.drawable.service_package_21, R.drawable.service_package_22, R.drawable.service_package_23 };

	private int[] group_img = { 
			R.drawable.service_package_0 };
	
	public ServicePackageAdapter(Context mContext, Object mObject, List<DoctorPackageInfo> doclist) {
		this.context = mContext;
		this.object = mObject;
		this.doclist = doclist;
	}

	// 列表刷新
	public void setData(List<DoctorPackageInfo> list){
		this.doclist = list;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return doclist.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getItemId, which always returns 0, this returns the package at the position.
		return doclist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (null == convertView) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_service_package_item,null);
			holder.iv_left = (ImageView) convertView.findViewById(R.id.iv_img_left);
			holder.tv_service_name = (TextView) convertView.findViewById(R.id.tv_service_name);
			holder.tv_service_price = (TextView) convertView.findViewById(R.id.tv_service_price);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// The package image is given as a full URL and is loaded directly, with pic_nomal as the
		// placeholder.
		ImageLoaderUtils.displayImage(doclist.get(position).image, holder.iv_left, context.getResources().getDrawable(
				R.drawable.pic_nomal));
		holder.tv_service_name.setText(doclist.get(position).name);
		// price is in cents: 36000 becomes 360 and shows "360元/年", and 9950 shows "99.5元/年", since
		// "#.##" keeps at most two decimals and drops trailing zeros.
		float fl = (float)(doclist.get(position).price/100.0);
		
		DecimalFormat df = new DecimalFormat("#.##");
		holder.tv_service_price.setText(df.format(fl) + "元/年");

		// The listener is reattached on every bind so it uses this row's final position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ServicePackageDetailActivity.class);
				intent.putExtra("info", doclist.get(position));
				// "index" is the row position in the current list, not an id.
				intent.putExtra("index", position);
				intent.putExtra("img_id", doclist.get(position).image);
				// The instanceof test decides the extra key, so the detail screen can tell whether
				// the owner is a doctor or a group.
				if(object instanceof AskDoctorExpertInfo){
					intent.putExtra("doctorInfo", (AskDoctorExpertInfo)object);
				}else{
					intent.putExtra("groupInfo", (GroupExpertInfo)object);
				}
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	private class Holder {
		public ImageView iv_left;
		public TextView tv_service_name;
		public TextView tv_service_price;
	}

}
