/*
 * Shows the name, percentage and description of one constitution type chosen by the flag extra,
 * and starts the measurement test, passing sub_question on unchanged.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import zjtr.client.android.R;

/**
 * 体质介绍：显示所选体质的说明，可由此开始体质测试
 */
public class ConstitutionDetailActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_title;
	private TextView tv_rate;
	private TextView tv_content;
	private TextView tv_ceshi;
	// 转交给测试页
	private String sub_question;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_constitution_detail);
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home icon shows only when activityCount is at least 3 or exactly -1.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		sub_question = getIntent().getStringExtra("sub_question");
		// 这里的 flag 是字符串 "1".."9"
		int flag = Integer.parseInt(getIntent().getStringExtra("flag"));
		float value = getIntent().getFloatExtra("value", 0);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(sqliteManager.getTizhiValueById(flag));
		tv_rate = (TextView) findViewById(R.id.tv_rate);
		// value is formatted into the constitution_rate string; 0 when the extra is absent.
		tv_rate.setText(getString(R.string.constitution_rate, value));
		tv_content = (TextView) findViewById(R.id.tv_content);
		// The array is 0-based while flag starts at 1, so flag 1 reads index 0 and flag 9 reads
		// index 8.
		tv_content.setText(getResources().getStringArray(R.array.constitution_descriptions)[flag - 1]);
		tv_ceshi = (TextView) findViewById(R.id.tv_ceshi);
		tv_ceshi.setOnClickListener(this);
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
			case R.id.tv_ceshi:
				// The test screen gets only sub_question, not the flag or value.
				Intent intent = new Intent(mContext, ConstitutionMeasureActivity2.class);
				intent.putExtra("sub_question", sub_question);
				startActivity(intent);
				break;
			case R.id.iv_back:
				finish();
				break;
			default:
				break;
		}
	}
}
