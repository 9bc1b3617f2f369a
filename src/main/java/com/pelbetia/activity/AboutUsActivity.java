/*
 * Shows the about screen with the installed version name and a "new" badge when the stored server
 * version is higher than the installed one. Tapping the update row shows a progress dialog and
 * calls updateApk. updateApk fetches version JSON through Volley, turns it into an
 * UpdateVersionInfo, and then either opens UpdateActivity or shows a toast. versionCode,
 * server_version, activityCount and screenManager are inherited fields that BaseActivity.onCreate
 * fills before initView reads them.
 */
package com.pelbetia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.UpdateVersionInfo;
import com.pelbetia.manager.SPManager;
import com.pelbetia.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import zjtr.client.android.R;

/**
 * 关于我们页面
 */
public class AboutUsActivity extends BaseActivity implements OnClickListener {
	private RelativeLayout personalcenter_rl_update;
	private TextView tv_title;
	private ImageView iv_back;
	private TextView tv_versionName;
	private TextView tv_update;
	private ImageView iv_new;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);

		// Replaces the base layout set in BaseActivity.onCreate, so every lookup below resolves
		// against this layout.
		setContentView(R.layout.activity_aboutus);

		ImageView iv_home = (ImageView) this.findViewById(R.id.iv_home);
		// activityCount is the ScreenManager stack size taken in the base onCreate; the home
		// shortcut appears when it is 3 or more, or -1.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				screenManager.backMainActivity();
			}
		});

		initView();

	}

	private void initView() {

		personalcenter_rl_update = (RelativeLayout) findViewById(R.id.personalcenter_rl_update);
		personalcenter_rl_update.setOnClickListener(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("关于我们");
		tv_title.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_versionName = (TextView) findViewById(R.id.tv_versionName);
		tv_versionName.setText("天人中医v" + getVersionName());
		tv_update = (TextView) findViewById(R.id.tv_update);
		iv_new = (ImageView) findViewById(R.id.iv_new);
		// Compares the installed code with the one saved by an earlier check, e.g. installed 5 and
		// stored 6 shows the badge.
		if (versionCode < server_version) {
			iv_new.setVisibility(View.VISIBLE);
		} else {
			iv_new.setVisibility(View.GONE);
		}
		tv_update.setText("当前版本v" + getVersionName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(AboutUsActivity.class.getSimpleName());
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(AboutUsActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}

	// 获取软件版本名
	public String getVersionName() {
		// Stays "0" when the package lookup throws.
		String version = "0";
		try {
			PackageManager packageManager = getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
		}

		return version;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personalcenter_rl_update:
			showDialogFragment("");
			updateApk(mContext, "http://203.0.113.1/version", versionCode,
					true);
			break;

		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * 软件跟新
	 * 
	 * @param context
	 * @param url
	 * @param versionCode
	 * @param isShow
	 *            是否是点击的更新
	 */
	public void updateApk(final Context context, String url,
			final int versionCode, final boolean isShow) {
		StringRequest stringRequest = new StringRequest(Method.GET, url,
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							// Skips all work, including closing the dialog, once the screen is
							// finishing.
							if (!isFinishing()) {
								dismissDialogFragment();
								JSONObject jsonObject = new JSONObject(response);
								// Any type other than "Error", compared case-insensitively, is
								// parsed as update info; a missing type gives "" and also passes.
								if (!jsonObject.optString("type")
										.equalsIgnoreCase("Error")) {
									UpdateVersionInfo info = new UpdateVersionInfo();
									info.version = jsonObject
											.optString("version");
									info.url = jsonObject.optString("url");
									info.updatetime = jsonObject
											.optString("updatetime");
									info.md5 = jsonObject.optString("md5");
									StringBuilder sb = new StringBuilder();
									// Throws when "changelog" is absent; the catch below swallows
									// it, so neither the screen nor the toast appears.
									JSONArray jsonArray = jsonObject
											.getJSONArray("changelog");
									// Joins entries with newlines and no trailing one, e.g.
									// ["a","b"] becomes "a\nb".
									for (int i = 0; i < jsonArray.length(); i++) {
										if (i != jsonArray.length() - 1) {
											sb.append(jsonArray.optString(i)
													+ "\n");
										} else {
											sb.append(jsonArray.optString(i));
										}
									}
									info.changelog = sb.toString();
									SharedPreferences pref = context
											.getSharedPreferences(
													SPManager.sp_name, Context.MODE_PRIVATE);
									// Read again from preferences rather than the field, so a
									// value stored by another check is seen.
									int server_version = pref.getInt(
											"server_version", 0);
									// A non-numeric version throws here and ends in the catch
									// below.
									int remote_version = Integer
											.parseInt(info.version);
									if (isShow) {
										// Installed 5, stored 5, remote 6 opens the update screen;
										// installed 6, remote 6 shows the toast.
										if (versionCode < server_version || versionCode < remote_version) {
											Intent intent = new Intent(context,
													UpdateActivity.class);
											intent.putExtra("info", info);
											context.startActivity(intent);
										} else if (versionCode >= remote_version) {
											ToastUtil
													.show(context,
															"当前已经是最新版本",
															true);
										}
									} else {
										// The non-click path acts only when the remote version
										// beats the stored one. It then stores the remote version,
										// so the same release is not offered twice: stored 6 and
										// remote 7 saves 7, and a later remote 7 does nothing.
										if (server_version < remote_version) {
											SharedPreferences sp = context
													.getSharedPreferences(
															SPManager.sp_name,
															Context.MODE_PRIVATE);
											SPManager.putInt(sp,
													"server_version",
													remote_version);
											if (versionCode < remote_version) {
												Intent intent = new Intent(context,
														UpdateActivity.class);
												intent.putExtra("info", info);
												context.startActivity(intent);
											}
										}
									}
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors only close the dialog; no message is shown.
						dismissDialogFragment();

					}
				});
		RequestManager.addRequest(stringRequest);

	}

}
