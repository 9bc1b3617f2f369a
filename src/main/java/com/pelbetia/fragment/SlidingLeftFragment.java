/*
 * Side menu that shows the login state read from the shared preferences file and opens the
 * personal-centre screens. refresh rewrites the login label and then tells the listener, and it
 * runs on every resume and on each broadcast the receiver gets. The receiver is registered in
 * onCreate and unregistered in onDestroy, so the two stay paired for the fragment's whole life.
 * Login opens LoginActivity only while logged out, and About opens at once. Every other entry
 * first goes through the activity's isStartLogin(false) check.
 */
package com.pelbetia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbetia.activity.AboutUsActivity;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.activity.LoginActivity;
import com.pelbetia.activity.MyOrderPayListActivity;
import com.pelbetia.activity.MyPhysicalChangesActivity;
import com.pelbetia.activity.MyPrivateDoctorActivity;
import com.pelbetia.activity.MyQuestionActivity;
import com.pelbetia.activity.MySubscribeActivity;
import com.pelbetia.activity.VipPrivateClinicActivity;
import com.pelbetia.manager.SPManager;

import zjtr.client.android.R;

/**
 * 左侧菜单：登录状态、个人中心各入口、关于我们
 */
public class SlidingLeftFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * 菜单刷新时通知首页（首页据此切换菜单图标）
	 */
	public interface OnChangeUpdateListener {
		/**
		 * Called at the end of every refresh, including refreshes that come from the broadcast.
		 */
		void update();
	}

	/**
	 * Only one listener is kept; a later setter call replaces it, and null turns the notification
	 * off.
	 */
	private OnChangeUpdateListener listener;

	private TextView tv_login, tv_question, tv_subscribe, tv_order,
			tv_private_doctor, tv_physical, tv_vip_clinic, tv_about;

	// 登录、注册成功后发出的广播
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	public void setOnChangeUpdateListener(OnChangeUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom action string must match the one the broadcast sender uses, or refresh never
		// runs from here.
		IntentFilter filter = new IntentFilter("android.intent.30submit");
		// On API 33 and above the receiver is registered as not exported, so apps outside this one
		// can't reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(loginReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(loginReceiver, filter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sliding_left, container,
				false);
		tv_login = (TextView) view.findViewById(R.id.tv_login);
		tv_question = (TextView) view.findViewById(R.id.tv_question);
		tv_subscribe = (TextView) view.findViewById(R.id.tv_subscribe);
		tv_order = (TextView) view.findViewById(R.id.tv_order);
		tv_private_doctor = (TextView) view.findViewById(R.id.tv_private_doctor);
		tv_physical = (TextView) view.findViewById(R.id.tv_physical);
		tv_vip_clinic = (TextView) view.findViewById(R.id.tv_vip_clinic);
		tv_about = (TextView) view.findViewById(R.id.tv_about);
		tv_login.setOnClickListener(this);
		tv_question.setOnClickListener(this);
		tv_subscribe.setOnClickListener(this);
		tv_order.setOnClickListener(this);
		tv_private_doctor.setOnClickListener(this);
		tv_physical.setOnClickListener(this);
		tv_vip_clinic.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Mirrors the registration in onCreate; without it the activity would keep holding the
		// receiver after the fragment is gone.
		getActivity().unregisterReceiver(loginReceiver);
	}

	/**
	 * Reads the same "login_status" flag as refresh, and counts a missing key as logged out.
	 */
	private boolean isLogin() {
		SharedPreferences sp = getActivity().getSharedPreferences(
				SPManager.sp_name, Context.MODE_PRIVATE);
		return sp.getBoolean("login_status", false);
	}

	// 刷新登录状态和首页的菜单图标
	private void refresh() {
		// The receiver is live from onCreate, so a broadcast can come before onCreateView has set
		// the views; refresh skips in that case.
		if (tv_login == null) {
			return;
		}
		SharedPreferences sp = getActivity().getSharedPreferences(
				SPManager.sp_name, Context.MODE_PRIVATE);
		if (sp.getBoolean("login_status", false)) {
			// A missing "login_user" shows just the prefix with an empty name.
			tv_login.setText("已登录：" + sp.getString("login_user", ""));
		} else {
			tv_login.setText("登录/注册");
		}
		if (listener != null) {
			listener.update();
		}
	}

	@Override
	public void onClick(View v) {
		BaseActivity activity = (BaseActivity) getActivity();
		// Set only by the entries that need login; the login and about cases return before it is
		// read.
		Class<?> target = null;
		switch (v.getId()) {
		case R.id.tv_login:
			if (!isLogin()) {
				Intent intent = new Intent(activity, LoginActivity.class);
				intent.putExtra("flag", "2");
				startActivity(intent);
			}
			// When already logged in, tapping the login row does nothing.
			return;
		case R.id.tv_about:
			startActivity(new Intent(activity, AboutUsActivity.class));
			return;
		case R.id.tv_question:
			target = MyQuestionActivity.class;
			break;
		case R.id.tv_subscribe:
			target = MySubscribeActivity.class;
			break;
		case R.id.tv_order:
			target = MyOrderPayListActivity.class;
			break;
		case R.id.tv_private_doctor:
			target = MyPrivateDoctorActivity.class;
			break;
		case R.id.tv_physical:
			target = MyPhysicalChangesActivity.class;
			break;
		case R.id.tv_vip_clinic:
			target = VipPrivateClinicActivity.class;
			break;
		default:
			// Ids not listed here are ignored.
			return;
		}
		// 个人中心的页面都需要先登录
		if (!activity.isStartLogin(false)) {
			startActivity(new Intent(activity, target));
		}
	}
}
