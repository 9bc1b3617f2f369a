/*
 * Shows the user agreement text from a string resource under a title bar. The bar has a back
 * button and, under the shared activityCount condition, a home button. The page is reported to
 * Umeng analytics while it is visible.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import zjtr.client.android.R;

/**
 * 用户协议
 */
public class ProtocolActivity extends BaseActivity implements OnClickListener {

	private TextView tv_title, tv_protocol;
	private ImageView iv_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);

		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// Home shows only when activityCount is 3 or more, or exactly -1. It returns to the main
		// activity through screenManager.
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
		tv_title.setText("用户协议");
		tv_protocol = (TextView) findViewById(R.id.tv_protocol);
		tv_protocol.setText(R.string.start_protocol_text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPageStart and onPageEnd bracket this page under a fixed class name. They pair with the
		// session calls beside them.
		MobclickAgent.onPageStart(ProtocolActivity.class.getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ProtocolActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
		}
	}
}
