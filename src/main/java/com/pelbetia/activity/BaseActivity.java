/*
 * Base for the app's screens. Its onCreate loads shared state (preferences, database, version
 * code, login data, stack size), registers the activity with ScreenManager and prepares a back
 * gesture detector. It also offers progress dialog helpers, fragment transactions into ll_base,
 * and Volley request builders. Each request sends the stored session key as a header and sends
 * failures to onErrorResponse. Subclasses call super.onCreate before their own setContentView;
 * onResume re-reads login and version fields, and onDestroy removes the activity from the stack.
 */
package com.pelbetia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelbetia.application.ApiParams;
import com.pelbetia.application.ClientApplication;
import com.pelbetia.application.MyStringRequest;
import com.pelbetia.application.RequestManager;
import com.pelbetia.application.ScreenManager;
import com.pelbetia.fragment.ProgressDialogFragment;
import com.pelbetia.info.AskDoctorIndicatorInfo;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.manager.SPManager;
import com.pelbetia.manager.SqliteManager;
import com.pelbetia.utils.BackGestureListener;
import com.pelbetia.utils.NetworkUtils;
import com.pelbetia.utils.SolarTermsUtils;
import com.pelbetia.utils.ToastUtil;

import java.util.Calendar;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 基类 集成Activity 提供创建fragment的方法
 */
public class BaseActivity extends FragmentActivity implements Response.ErrorListener {

	/**
	 * Set in onCreate; replaceFragment fetches it again before each transaction.
	 */
	public FragmentManager fm;
	public Context mContext;
	/************** 创建菊花 START *****************************************/
	private ProgressDialogFragment fragment;
	/************** 创建菊花 END *******************************************/
	public int server_version;
	/******************* 数据保存 START ***********************************/
	public SharedPreferences prefrences;
	/******************* 数据保存 END ***********************************/
	public SqliteManager sqliteManager;
	public ClientApplication application;
	/**
	 * Static, so every activity instance shares it.
	 */
	public static AskDoctorIndicatorInfo indicatorInfo = null;
	public int versionCode = 0;
	public String uuid = "";
	public String vip = "";
	public boolean isLogin;

	/**
	 * Taken once in onCreate and not refreshed in onResume.
	 */
	private boolean network_connect = true;
	public ScreenManager screenManager;
	public int activityCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is fixed before super.onCreate, so the window starts in portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base_fragment);

		initOnCreateData();
		initGestureDetector();

	}

	private void initOnCreateData() {
		mContext = this;
		prefrences = getSharedPreferences(SPManager.sp_name, Context.MODE_PRIVATE);
		application = (ClientApplication) getApplication();
		sqliteManager = SqliteManager.getInstance(mContext);
		// 插入数据库二十四节气数据
		sqliteManager.insertSolarTerms(SolarTermsUtils.getJieqis(), Calendar.getInstance().get(Calendar.YEAR));
		screenManager = ScreenManager.getInstance();
		// Pushed before the count is read, so activityCount includes this activity.
		screenManager.pushActivity(this);
		versionCode = getVersionCode();
		fm = getSupportFragmentManager();
		server_version = prefrences.getInt("server_version", 0);
		network_connect = NetworkUtils.isNetworkConnected(this);
		uuid = prefrences.getString("login_uuid", "");
		isLogin = prefrences.getBoolean("login_status", false);
		activityCount = screenManager.getActivityCount();
		vip = prefrences.getString("login_vip", "false");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 更新用户的权限控制
		versionCode = getVersionCode();
		uuid = prefrences.getString("login_uuid", "");
		server_version = prefrences.getInt("server_version", 0);
		isLogin = prefrences.getBoolean("login_status", false);
		vip = prefrences.getString("login_vip", "false");

	}

	// 手势返回
	GestureDetector mGestureDetector;

	private void initGestureDetector() {
		if (mGestureDetector == null) {
			// Created only once per activity.
			mGestureDetector = new GestureDetector(getApplicationContext(), new BackGestureListener(this));
		}
	}

	/**
	 * 是否启用手势返回，默认关闭，可通过setNeedBackGesture设置
	 */
	private boolean mNeedBackGesture = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// When enabled, an event the detector consumes is not passed on to the views.
		return mNeedBackGesture ? (mGestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev)) : super
				.dispatchTouchEvent(ev);
	}

	public void setNeedBackGesture(boolean mNeedBackGesture) {
		this.mNeedBackGesture = mNeedBackGesture;
	}

	// 获取软件版本号
	public int getVersionCode() {
		int version = 0;
		try {
			PackageManager packageManager = getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionCode;
		} catch (Exception e) {
		}

		return version;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		ScreenManager.getInstance().removeActivity(this);
	}

	// 不保存界面状态
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	public DialogFragment showDialogFragment(String msg) {

		fragment = new ProgressDialogFragment();
		fragment.setMessage(msg);
		// Shown with an empty tag through the shared fragment manager.
		fragment.show(fm, "");
		return fragment;
	}

	public void dismissDialogFragment() {
		if (fragment != null) {
			// Allows state loss, so closing works even after the state has been saved.
			fragment.dismissAllowingStateLoss();
		}

	}

	public void addFragment(Fragment fragment) {
		FragmentTransaction ft = fm.beginTransaction();
		// Tagged with the fragment's class name and added to the back stack, so Back removes it.
		ft.add(R.id.ll_base, fragment, fragment.getClass().getSimpleName());
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();

	}

	public void replaceFragment(Fragment fragment) {
		this.fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.ll_base, fragment, fragment.getClass().getSimpleName());
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	public int getFragmentCount() {
		return fm.getBackStackEntryCount();
	}

	/**
	 * Returns true after opening the login screen with flag "1", so callers can stop; returns
	 * false when already logged in.
	 */
	public boolean isStartLogin(boolean isBack) {
		if (!isLogin) {
			ToastUtil.show(mContext, "请先登录您的账号", true);
			Intent intent = new Intent(mContext, LoginActivity.class);
			intent.putExtra("flag", "1");
			startActivity(intent);
			return true;
		}
		return false;
	}

	public StringRequest getStringRequest(int method, String url, Response.Listener<String> listener,
			final Map<String, String> paramsMap) {
		// Only warns; the request is still built and returned.
		if (!network_connect) {
			ToastUtil.show(mContext, "无网络连接", true);
		}

		return new StringRequest(method, url, listener, this) {
			public Map<String, String> getHeaders() throws AuthFailureError {

				// The session key is read from preferences each time headers are requested.
				return new ApiParams().with("x-etcm-sid", prefrences.getString("login_sessionkey", ""));
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Null params fall back to Volley's default body.
				return paramsMap != null ? paramsMap : super.getParams();
			}

			@Override
			public RetryPolicy getRetryPolicy() {
				// 20 s timeout, one retry, backoff multiplier 1.0.
				return new DefaultRetryPolicy(20000, 1, 1.0F);
			}
		};
	}

	public void requestData(int method, String url, final Map<String, String> paramsMap, Message message) {
		if (!network_connect) {
			ToastUtil.show(mContext, "无网络连接", true);
		}
		// Failures go to this activity's onErrorResponse; the message is handed to the request.
		MyStringRequest stringRequest = new MyStringRequest(method, url, this, message) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				return new ApiParams().with("x-etcm-sid", prefrences.getString("login_sessionkey", ""));
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return paramsMap != null ? paramsMap : super.getParams();
			}

		};
		RequestManager.addRequest(stringRequest);
	}

	/**
	 * 关闭加载框；若返回的是错误信息则返回null，否则原样返回
	 */
	public Object onHandleErrorMessage(Object object) {
		dismissDialogFragment();
		// ErrorInfo results become null, so callers test for null after the dialog closes.
		if (object instanceof ErrorInfo) {
			return null;
		}
		return object;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Errors arriving while finishing are ignored.
		if (!isFinishing()) {
			dismissDialogFragment();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ToastUtil.show(mContext, "获取数据失败", true);
				}
			});
		}

	}

}
