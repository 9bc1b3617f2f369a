/*
 * Shows the user's private doctors, where each entry is either a group, when gid is set, or a
 * single doctor, and a tap starts PrivateHealthServiceActivity with extras saying which. The same
 * gid test picks the image id, the display name and the type extra, so the two branches must stay
 * in step.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbetia.activity.PrivateHealthServiceActivity;
import com.pelbetia.info.FamilyDoctorInfo;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 我的私人中医adapter
 * 点一行打开该医生(科室)的健康服务 PrivateHealthServiceActivity。
 */
public class MyPrivateDoctorAdapter extends BaseAdapter {
	private Context context;
	private List<FamilyDoctorInfo> list = new ArrayList<FamilyDoctorInfo>();

	public MyPrivateDoctorAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<FamilyDoctorInfo> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_my_private_doctor_item, parent, false);
			holder = new Holder();
			holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_area = (TextView) convertView.findViewById(R.id.tv_area);
			holder.tv_skill = (TextView) convertView.findViewById(R.id.tv_skill);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final FamilyDoctorInfo info = list.get(position);
		String id;
		String name;
		// A non-empty gid wins even if did is also set; a missing group or doctor object leaves
		// the name empty.
		if (!TextUtils.isEmpty(info.gid)) {
			id = info.gid;
			name = info.group != null ? info.group.orgnization : "";
		} else {
			id = info.did;
			name = info.doctor != null ? info.doctor.name : "";
		}
		// updatetime goes into the query string, so a changed updatetime gives a new URL and the
		// loader fetches the image again instead of reusing the one cached for the old URL.
		ImageLoaderUtils.displayImage("http://images.example/" + id + "?" + info.updatetime, holder.iv_image, R.drawable.pic_nomal);
		holder.tv_name.setText(name);
		holder.tv_area.setText(info.area);
		// Visibility is set in both branches because a recycled row may still carry the state of
		// its previous item.
		if (TextUtils.isEmpty(info.skill)) {
			holder.tv_skill.setVisibility(View.GONE);
		} else {
			holder.tv_skill.setVisibility(View.VISIBLE);
			holder.tv_skill.setText(info.skill);
		}
		if (TextUtils.isEmpty(info.expire)) {
			holder.tv_time.setText("");
		} else {
			holder.tv_time.setText("服务到期：" + TimeUtils.millisToDate(info.expire));
		}

		// The listener is set on every bind and captures this position's info, so a recycled row
		// always opens the item it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// type 非空: 健康服务页走家庭医生服务的接口
				Intent intent = new Intent(context, PrivateHealthServiceActivity.class);
				if (!TextUtils.isEmpty(info.gid)) {
					intent.putExtra("type", "gfamilydoctor");
					intent.putExtra("gid", info.gid);
				} else {
					intent.putExtra("type", "familydoctor");
					intent.putExtra("did", info.did);
				}
				// Only the first sub type is passed; an empty sub_types gives an empty string.
				intent.putExtra("sub_type", info.sub_types.size() > 0 ? info.sub_types.get(0) : "");
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	private class Holder {
		ImageView iv_image;
		TextView tv_name;
		TextView tv_area;
		TextView tv_skill;
		TextView tv_time;
	}
}
