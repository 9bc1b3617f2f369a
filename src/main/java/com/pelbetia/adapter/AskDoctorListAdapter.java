/*
 * Shows a user's questions to doctors as rows with the question, an optional reply, the update
 * time and, when a doctor is assigned, that doctor's name and avatar. Doctor details come from the
 * local SQLite store. When a row's doctor is not stored yet, the row hides the doctor block and
 * asks the hosting activity to fetch the details. The handler then stores the parsed result and
 * redraws the list, so the next bind finds the doctor. The context must be a BaseActivity, because
 * its store and request method are used.
 */
package com.pelbetia.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.activity.DoctorExpertDetailActivity;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.manager.SqliteManager;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

public class AskDoctorListAdapter extends BaseAdapter {
	private List<AskDoctorMessageInfo> list = new ArrayList<AskDoctorMessageInfo>();
	private Context context;
	private SqliteManager sqliteManager;

	public AskDoctorListAdapter(Context mcontext,
			List<AskDoctorMessageInfo> mlist) {
		context = mcontext;
		list = mlist;
		// Casts the context, so passing anything other than a BaseActivity fails here.
		sqliteManager = ((BaseActivity) mcontext).sqliteManager;
	}

	public void setData(List<AskDoctorMessageInfo> mlist) {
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
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_ask_doctor_content_list_item, parent,
					false);
			holder = new Holder();
			holder.tv_question = (TextView) convertView
					.findViewById(R.id.tv_question);
			holder.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_from = (TextView) convertView.findViewById(R.id.tv_from);
			holder.ll_doctor = (LinearLayout) convertView
					.findViewById(R.id.ll_doctor);
			holder.iv_doctor = (ImageView) convertView
					.findViewById(R.id.iv_doctor);
			holder.tv_doctor = (TextView) convertView
					.findViewById(R.id.tv_doctor);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final AskDoctorMessageInfo info = list.get(position);
		// question must be non-null, because it is trimmed directly.
		holder.tv_question.setText(info.question.trim());
		// Visibility is set in both branches because row views are recycled and may carry the
		// previous row's state.
		if(TextUtils.isEmpty(info.replymsg)){
			holder.tv_reply.setVisibility(View.GONE);
		}else{
			holder.tv_reply.setVisibility(View.VISIBLE);
			holder.tv_reply.setText(info.replymsg.trim());
		}
		holder.tv_time.setText(TimeUtils.millisToDate(info.updatetime));
		if(TextUtils.isEmpty(info.did)){
			holder.ll_doctor.setVisibility(View.GONE);
		}else{
			// Looks up the doctor in the local store by did. A miss starts a fetch whose response
			// is handled by the handler below.
			AskDoctorExpertInfo doctorInfo = sqliteManager.getDoctorInfoByUid(info.did);
			if(doctorInfo == null){
				holder.ll_doctor.setVisibility(View.GONE);
				Message message = handler.obtainMessage();
				message.arg1 = position;
				((BaseActivity) context).requestData(
						Request.Method.GET,
						"http://203.0.113.10/doctor/getinfo/" + info.did, null, message);
			}else{
				holder.ll_doctor.setVisibility(View.VISIBLE);
				holder.tv_doctor.setText(doctorInfo.name.trim());
				ImageLoaderUtils.displayImage("http://images.example/" + doctorInfo.uuid + "?"
						+ doctorInfo.updatetime, holder.iv_doctor,
						R.drawable.pic_nomal);
			}
		}
		// Opens the detail screen by doctor id with flag 2, rather than by passing a full entry as
		// the expert list does.
		holder.ll_doctor.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						DoctorExpertDetailActivity.class);
				intent.putExtra("uuid", info.did);
				intent.putExtra("flag", 2);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	private class Holder {
		public TextView tv_question;
		public TextView tv_reply;
		public TextView tv_time;
		public TextView tv_from;
		public LinearLayout ll_doctor;
		public ImageView iv_doctor;
		public TextView tv_doctor;
	}

	/**
	 * Uses the default constructor, so it runs on the thread that built the adapter. msg.obj
	 * carries the response JSON, and a null result from onHandleErrorMessage leaves the store
	 * untouched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String json = msg.obj.toString();
			Object obj = ((BaseActivity) context)
					.onHandleErrorMessage(ParserManager
							.getAskDoctorInfoExpertParser(json));
			if (obj != null) {
				final AskDoctorExpertInfo info = (AskDoctorExpertInfo) obj;
				sqliteManager.insert_doctor(info);
				// Redrawing runs getView again, which now finds the stored doctor and shows the
				// doctor block.
				notifyDataSetChanged();
			}
		}
	};
}
