/*
 * Renders a one-to-one or group chat. Messages from the signed-in user appear on the right with
 * the user's own avatar, and all others appear on the left with the doctor's or group's avatar.
 * Avatars and profiles come from the activity's local SQLite store. A missing doctor or group
 * profile triggers a request through the activity, and the handler stores the parsed result and
 * redraws. isGroup, set by setData, decides the endpoint and table used and which screen an avatar
 * tap opens. The context must be a BaseActivity.
 */
package com.pelbetia.adapter;

import android.annotation.SuppressLint;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.activity.DoctorExpertDetailActivity;
import com.pelbetia.activity.GroupDetailActivity;
import com.pelbetia.activity.GroupDetailActivity2;
import com.pelbetia.activity.PharmacyDialogActivity;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.info.ChatInfo;
import com.pelbetia.info.UserInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

@SuppressLint("HandlerLeak")
public class ChatAdapter extends BaseAdapter {
	private List<ChatInfo> list = new ArrayList<ChatInfo>();
	private BaseActivity context;

	/**
	 * These what codes tell the handler which parser and which store method to use for a response.
	 */
	private static final int get_doctor_info = 5;
	private static final int get_user_info = 6;
	/**
	 * Read both when a request is sent and when its response arrives. If it changes in between,
	 * the response goes to the table matching the new value.
	 */
	private boolean isGroup = false;
	// set after the first doctor lookup; later lookups are skipped
	private boolean request_doctor = false;
	/**
	 * The conversation record. Only its gvip flag is read here, to choose the group detail screen.
	 */
	private AskDoctorMessageInfo info;

	public ChatAdapter(Context mcontext, List<ChatInfo> mlist,
			AskDoctorMessageInfo mInfo) {
		context = (BaseActivity) mcontext;
		list = mlist;
		info = mInfo;
	}

	public void setData(List<ChatInfo> mlist, boolean mIsgroup,
			AskDoctorMessageInfo mInfo) {
		list = mlist;
		isGroup = mIsgroup;
		info = mInfo;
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
		final ChatInfo chatInfo = list.get(position);
		Holder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_chat_item, parent, false);
			holder = new Holder();
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.ll_left = (LinearLayout) convertView
					.findViewById(R.id.ll_left);
			holder.tv_left = (TextView) convertView.findViewById(R.id.tv_left);
			holder.iv_yaofang = (ImageView) convertView
					.findViewById(R.id.iv_yaofang);
			holder.iv_left = (ImageView) convertView.findViewById(R.id.iv_left);
			holder.rl_right = (RelativeLayout) convertView
					.findViewById(R.id.rl_right);
			holder.tv_right = (TextView) convertView
					.findViewById(R.id.tv_right);
			holder.iv_right = (ImageView) convertView
					.findViewById(R.id.iv_right);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.tv_time.setText(TimeUtils
				.millisToDateTime2(chatInfo.createtime));
		// A doctor value of "0" marks a message the signed-in user sent. Any other value means the
		// message came from the doctor or group identified by uid.
		if ("0".equals(chatInfo.doctor)) {
			holder.ll_left.setVisibility(View.GONE);
			holder.rl_right.setVisibility(View.VISIBLE);
			holder.tv_right.setText(chatInfo.content);
			// The user's own avatar is looked up in the store by context.uuid. If no entry is
			// stored, the placeholder is shown.
			UserInfo userInfo = context.sqliteManager
					.getUserInfo(context.uuid);
			if (userInfo != null) {
				ImageLoaderUtils.displayImage("http://images.example/"
						+ userInfo.uuid + "?"
						+ userInfo.updatetime, holder.iv_right,
						R.drawable.pic_nomal);
			} else {
				holder.iv_right.setImageResource(R.drawable.pic_nomal);
			}
		} else {
			holder.ll_left.setVisibility(View.VISIBLE);
			holder.rl_right.setVisibility(View.GONE);
			holder.tv_left.setText(chatInfo.content);
			AskDoctorExpertInfo doctorinfo = context.sqliteManager
					.getDoctorInfoByUid(chatInfo.uid);
			if (doctorinfo != null) {
				ImageLoaderUtils.displayImage("http://images.example/"
						+ doctorinfo.uuid + "?"
						+ doctorinfo.updatetime,
						holder.iv_left, R.drawable.pic_nomal);
			} else {
				holder.iv_left.setImageResource(R.drawable.pic_nomal);
				// getDoctorData runs before the flag is set, so this first miss does send its
				// request.
				getDoctorData(chatInfo.uid);
				request_doctor = true;
			}
		}
		// A message that carries prescription entries shows the icon in place of the left text.
		// Tapping the icon opens the first entry.
		if (chatInfo.YangShengList.size() == 0) {
			holder.tv_left.setVisibility(View.VISIBLE);
			holder.iv_yaofang.setVisibility(View.GONE);
		} else {
			holder.tv_left.setVisibility(View.GONE);
			holder.iv_yaofang.setVisibility(View.VISIBLE);
		}
		holder.iv_yaofang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						PharmacyDialogActivity.class);
				intent.putExtra("info", chatInfo.YangShengList.get(0));
				context.startActivity(intent);
			}
		});
		holder.iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Group avatars open GroupDetailActivity2 when the conversation's gvip is "true"
				// (ignoring case), and GroupDetailActivity otherwise. Without a conversation
				// record the intent keeps GroupDetailActivity.
				if (isGroup) {
					Intent intent = new Intent(context, GroupDetailActivity.class);
					intent.putExtra("gid", chatInfo.uid);
					if (info != null) {
						if ("true".equalsIgnoreCase(info.gvip)) {
							intent.setClass(context, GroupDetailActivity2.class);
						} else {
							intent.setClass(context, GroupDetailActivity.class);
						}
					}
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context,
							DoctorExpertDetailActivity.class);
					intent.putExtra("uuid", chatInfo.uid);
					intent.putExtra("flag", 2);
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	private class Holder {
		public TextView tv_time;
		public LinearLayout ll_left;
		public TextView tv_left;
		public ImageView iv_yaofang;
		public ImageView iv_left;
		public RelativeLayout rl_right;
		public TextView tv_right;
		public ImageView iv_right;
	}

	/**
	 * Runs on the thread that built the adapter, and msg.obj is the response JSON. If
	 * onHandleErrorMessage returns null, nothing is stored and the list is not redrawn.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String json = msg.obj.toString();
			Object obj;
			switch (msg.what) {
			case get_user_info:
				obj = context.onHandleErrorMessage(ParserManager
						.getUserParse(json));
				if (obj != null) {
					UserInfo userInfo = (UserInfo) obj;
					context.sqliteManager.insertUserInfo(userInfo);
					notifyDataSetChanged();
				}
				break;
			case get_doctor_info:
				obj = context.onHandleErrorMessage(ParserManager
						.getAskDoctorInfoExpertParser(json));
				if (obj != null) {
					final AskDoctorExpertInfo doctorInfo = (AskDoctorExpertInfo) obj;
					// Group and doctor profiles use the same parser but are stored in separate
					// tables.
					if (isGroup) {
						context.sqliteManager.insert_group(doctorInfo);
					} else {
						context.sqliteManager.insert_doctor(doctorInfo);
					}
					notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Returns the stored photo for id, or an empty string. On a miss while logged in, it starts a
	 * request, so the photo appears only after the handler stores it and redraws. A lookup for
	 * another user also sends the signed-in uuid.
	 */
	public String getUserData(String id) {
		String photo = "";
		if (!TextUtils.isEmpty(id) && context.isLogin) {
			photo = context.sqliteManager.get_user_photo(id);
			if (TextUtils.isEmpty(photo)) {
				Message message = handler.obtainMessage();
				message.what = get_user_info;
				if (!context.uuid.equals(id)) {
					context.requestData(Request.Method.GET,
							"http://203.0.113.10/getinfo/"
									+ context.uuid + "/" + id, null,
							message);
				} else {
					context.requestData(Request.Method.GET,
							"http://203.0.113.10/getinfo/" + id, null, message);
				}
			}
		}
		return photo;
	}

	/**
	 * Returns the stored doctor or group photo for id, or an empty string. An empty id, or a
	 * request already made, returns empty without a store lookup. On a miss, isGroup picks the
	 * group or doctor endpoint.
	 */
	public String getDoctorData(String id) {
		String photo = "";
		if (TextUtils.isEmpty(id)) {
			return photo;
		} else if (request_doctor) {
			return photo;
		}
		photo = context.sqliteManager.get_doctor_photo(id);
		if (TextUtils.isEmpty(photo)) {
			Message message = handler.obtainMessage();
			message.what = get_doctor_info;
			if (isGroup) {
				context.requestData(Request.Method.GET,
						"http://203.0.113.10/group/getinfo/" + id, null, message);
			} else {
				context.requestData(Request.Method.GET,
						"http://203.0.113.10/doctor/getinfo/" + id, null,
						message);
			}
		}
		return photo;
	}
}
