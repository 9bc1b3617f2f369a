/*
 * Binds the messages of a booked consultation into a chat list, with user messages on the right
 * and doctor messages on the left, each with an avatar built from a profile in the host activity's
 * local database. When a sender's profile is not stored yet, getView shows a default picture and
 * calls getUserData or getDoctorData, which send a GET through the activity's requestData with a
 * Message from this adapter's handler. handleMessage parses the reply, stores the profile in
 * sqliteManager and calls notifyDataSetChanged, so the next bind finds the record and loads the
 * real avatar; an empty doctor reply deletes that doctor's record instead. The flags requestUser
 * and requstDoctor let each kind of profile be requested at most once per adapter instance.
 */
package com.pelbetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

/**
 * 
 * @ClassName: NoChatAdapter
 * @Description: 预约咨询之后 咨询详情此时的消息列表
 */
@SuppressLint("HandlerLeak")
public class NoChatAdapter extends BaseAdapter {
	/**
	 * The constructor casts the given Context to BaseActivity, so the host must be one; the
	 * adapter relies on its sqliteManager, requestData, uuid and onHandleErrorMessage.
	 */
	private BaseActivity context;
	private List<ChatInfo> list = new ArrayList<ChatInfo>();
	private AskDoctorMessageInfo msgInfo;
	/**
	 * tizhi and category are only passed on as extras when the doctor avatar is tapped.
	 */
	private String tizhi;
	private String category;
	private int flag;
	/**
	 * These values go in Message.what so handleMessage can tell which request a reply belongs to.
	 */
	private static final int get_doctor_info = 5;
	private static final int get_user_info = 6;
	/**
	 * Made with the no-argument constructor, so it runs on the Looper of the thread that builds
	 * the adapter; that has to be the UI thread because handleMessage calls notifyDataSetChanged.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// requestData must put the response body in msg.obj; a null obj would throw here.
			String json = msg.obj.toString();
			Object obj;
			switch (msg.what) {
			// 获取医生信息
			case get_doctor_info:
				// A null result from onHandleErrorMessage is treated as no data and falls to the
				// else branch.
				obj = context.onHandleErrorMessage(ParserManager.getAskDoctorInfoExpertParser(json));
				// 获取新的数据
				if (null != obj) {
					AskDoctorExpertInfo doctorInfo = (AskDoctorExpertInfo) obj;
					context.sqliteManager.insert_doctor(doctorInfo);
					// 刷新列表
					notifyDataSetChanged();
				}
				// 没有获取到数据
				else {
					// The "did" entry comes from the Bundle that getDoctorData attaches to the
					// request message.
					String did = msg.getData().getString("did");
					// 删除该医生
					context.sqliteManager.delete_doctor(did);
				}
				break;
			// 获取用户信息
			case get_user_info:
				obj = context.onHandleErrorMessage(ParserManager.getUserParse(json));
				// 获取新的数据
				if (null != obj) {
					UserInfo userInfo = (UserInfo) obj;
					// 插入数据库
					context.sqliteManager.insertUserInfo(userInfo);
					// 刷新列表
					notifyDataSetChanged();
				}
				break;
			default:
				break;
			}

		}

	};
	// 记录是否请求过
	private boolean requestUser = false;// 用户信息
	/**
	 * Once a flag is true, the matching get method sends nothing for any id, even after the first
	 * reply arrives.
	 */
	private boolean requstDoctor = false;// 医生信息

	public NoChatAdapter(Context mcontext, List<ChatInfo> mlist, AskDoctorMessageInfo mInfo, String tizhi, String category, int flag) {
		this.context = (BaseActivity) mcontext;
		this.list = mlist;
		this.msgInfo = mInfo;
		this.tizhi = tizhi;
		this.category = category;
		this.flag = flag;
	}

	public void setData(List<ChatInfo> mlist, AskDoctorMessageInfo mInfo) {
		this.list = mlist;
		this.msgInfo = mInfo;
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
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_chat_item, parent, false);
			holder = new Holder();
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.ll_left = (LinearLayout) convertView.findViewById(R.id.ll_left);
			holder.tv_left = (TextView) convertView.findViewById(R.id.tv_left);
			holder.iv_yaofang = (ImageView) convertView.findViewById(R.id.iv_yaofang);
			holder.iv_left = (ImageView) convertView.findViewById(R.id.iv_left);
			holder.rl_right = (RelativeLayout) convertView.findViewById(R.id.rl_right);
			holder.tv_right = (TextView) convertView.findViewById(R.id.tv_right);
			holder.iv_right = (ImageView) convertView.findViewById(R.id.iv_right);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.tv_time.setText(TimeUtils.millisToDateTime2(chatInfo.createtime));
		// 用户消息
		if ("0".equals(chatInfo.doctor)) {
			holder.ll_left.setVisibility(View.GONE);
			holder.rl_right.setVisibility(View.VISIBLE);
			holder.tv_right.setText(chatInfo.content);
			UserInfo userInfo = context.sqliteManager.getUserInfo(chatInfo.uid);
			// 数据库存在
			if (null != userInfo) {
				// 加载图片
				ImageLoaderUtils.displayImage("http://images.example/" + userInfo.uuid + "?" + userInfo.updatetime, holder.iv_right, R.drawable.pic_nomal);
			}
			// 没有数据 需要更新数据
			else {
				// 先显示默认图片
				holder.iv_right.setImageResource(R.drawable.pic_nomal);
				// The request is sent before the flag is set, so the first missing user in the
				// list is fetched; later misses find the flag set and send nothing.
				getUserData(chatInfo.uid);
				requestUser = true;
			}
		} else {
			// 是医生发的消息
			holder.ll_left.setVisibility(View.VISIBLE);
			holder.rl_right.setVisibility(View.GONE);
			holder.tv_left.setText(chatInfo.content);
			AskDoctorExpertInfo doctorinfo = context.sqliteManager.getDoctorInfoByUid(chatInfo.uid);
			// 数据库存在
			if (null != doctorinfo) {
				ImageLoaderUtils.displayImage("http://images.example/" + doctorinfo.uuid + "?" + doctorinfo.updatetime, holder.iv_left, R.drawable.pic_nomal);
			} else {// 没有数据 需要更新数据
				// 先显示默认图片
				holder.iv_left.setImageResource(R.drawable.pic_nomal);
				getDoctorData(chatInfo.uid);
				requstDoctor = true;
			}
		}
		// A non-empty YangShengList hides the left text and shows the prescription icon; this runs
		// for user rows too, where ll_left is already hidden.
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
				Intent intent = new Intent(context, PharmacyDialogActivity.class);
				// Reading element 0 is only reached through the icon, which is visible only when
				// the list is non-empty.
				intent.putExtra("info", chatInfo.YangShengList.get(0));
				context.startActivity(intent);
			}
		});
		holder.iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DoctorExpertDetailActivity.class);
				// The doctor id comes from msgInfo.did, not from this row's uid, so every doctor
				// avatar opens the consultation's doctor; flag is always sent as 2.
				intent.putExtra("uuid", msgInfo.did);
				intent.putExtra("categary", category);
				intent.putExtra("flag", 2);
				intent.putExtra("tizhi", tizhi);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	// 获取用户信息
	public void getUserData(String id) {
		// A null or empty id sends nothing.
		if (!TextUtils.isEmpty(id)) {
			// 数据库是不存在的 在请求
			if (null == context.sqliteManager.getUserInfo(id) && !requestUser) {
				Message message = handler.obtainMessage();
				message.what = get_user_info;
				// The path carries the current user's uuid followed by the id being looked up.
				context.requestData(Request.Method.GET, "http://203.0.113.10/getinfo/" + context.uuid + "/" + id, null, message);
			}
		}
	}

	// 获取医生信息
	public void getDoctorData(String id) {
		if (!TextUtils.isEmpty(id)) {
			// 如果本地库已有该医生，不下载
			if (null == context.sqliteManager.getDoctorInfoByUid(id) && !requstDoctor) {
				Message message = handler.obtainMessage();
				message.what = get_doctor_info;
				Bundle bundle = new Bundle();
				// The id travels with the message so a failed lookup can delete that doctor's
				// record in handleMessage.
				bundle.putString("did", id);
				message.setData(bundle);
				context.requestData(Request.Method.GET, "http://203.0.113.10/doctor/getinfo/" + id, null, message);
			}
		}
	}

	private class Holder {
		public TextView tv_time;
		public RelativeLayout rl_right;
		public TextView tv_right;
		public ImageView iv_right;
		public LinearLayout ll_left;
		public TextView tv_left;
		public ImageView iv_yaofang;
		public ImageView iv_left;
	}

}
