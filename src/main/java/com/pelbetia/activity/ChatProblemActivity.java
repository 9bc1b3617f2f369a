/*
 * Displays the full question passed as the info extra: its creation time, an optional constitution
 * line and the question text, plus home and back navigation.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.utils.TimeUtils;

import zjtr.client.android.R;

/**
 * 提问详情：提问的全文。extra info (AskDoctorMessageInfo)
 */
public class ChatProblemActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_problem);
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home icon shows only when activityCount is at least 3 or exactly -1.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(this);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("问题详情");

		AskDoctorMessageInfo info = (AskDoctorMessageInfo) getIntent().getSerializableExtra("info");
		((TextView) findViewById(R.id.tv_time)).setText(TimeUtils.millisToDateTime2(info.createtime));
		TextView tv_tizhi = (TextView) findViewById(R.id.tv_tizhi);
		// The constitution row is hidden when tizhi is empty; otherwise it is shown with a label
		// in front.
		if (TextUtils.isEmpty(info.tizhi)) {
			tv_tizhi.setVisibility(View.GONE);
		} else {
			tv_tizhi.setText("体质：" + info.tizhi);
		}
		((TextView) findViewById(R.id.tv_content)).setText(info.question);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_home:
			screenManager.backMainActivity();
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
}
