/*
 * Shows a new-version notice built from the serialized UpdateVersionInfo in the "info" extra, with
 * the version label and the changelog. Download opens info.url through an ACTION_VIEW intent and
 * closes the screen. Cancel and the back icon only close it, and the home icon returns to the main
 * activity. Page start and end, plus resume and pause, are reported to the analytics agent.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.pelbetia.info.UpdateVersionInfo;

import zjtr.client.android.R;

/**
 * 版本更新：显示新版本的版本号和更新内容，点击下载用浏览器打开下载地址
 */
public class UpdateActivity extends BaseActivity implements OnClickListener {

	private TextView tv_title, tv_version, tv_changelog;
	private ImageView iv_back;
	private Button bt_download, bt_cancel;
	/**
	 * Set in onCreate from the intent and read again when the download button is clicked.
	 */
	private UpdateVersionInfo info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);

		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home icon is made visible only when activityCount is at least 3 or equals -1;
		// otherwise it keeps the visibility set in the layout.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("版本更新");

		tv_version = (TextView) findViewById(R.id.tv_version);
		tv_changelog = (TextView) findViewById(R.id.tv_changelog);
		bt_download = (Button) findViewById(R.id.bt_download);
		bt_download.setOnClickListener(this);
		bt_cancel = (Button) findViewById(R.id.bt_cancel);
		bt_cancel.setOnClickListener(this);

		info = (UpdateVersionInfo) getIntent().getSerializableExtra("info");
		// Without the extra, both text views keep the text from the layout.
		if (info != null) {
			tv_version.setText("最新版本：v" + info.version);
			tv_changelog.setText(info.changelog);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The class's simple name is the page label; each onPageStart here is paired with the
		// onPageEnd in onPause.
		MobclickAgent.onPageStart(UpdateActivity.class.getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UpdateActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_download:// 下载新版本
			// The URI goes to whichever app handles ACTION_VIEW for it, and this screen finishes
			// right after starting that app.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
			startActivity(intent);
			finish();
			break;
		// The back icon and the cancel button share one branch that only closes the screen.
		case R.id.iv_back:
		case R.id.bt_cancel:// 以后再说
			finish();
			break;
		default:
			break;
		}
	}
}
