/*
 * Shows a measurement result: the constitution name from the value extra, the score from max and
 * the description chosen by flag. The solution link opens ConstitutionPlanActivity for that flag,
 * dated today.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.pelbetia.utils.TimeUtils;

import zjtr.client.android.R;

/**
 * 测评结果：显示测出的体质和得分，可查看该体质的调养方案
 */
public class ConstitutionMeasureResultActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_title;
	private TextView tv_tizhi;
	private TextView tv_number;
	private TextView tv_content;
	private TextView tv_solution;
	// 体质 id 1..9
	private int flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_constitution_result);
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		flag = getIntent().getIntExtra("flag", 0);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("测评结果");
		tv_tizhi = (TextView) findViewById(R.id.tv_tizhi);
		tv_tizhi.setText(getIntent().getStringExtra("value"));
		tv_number = (TextView) findViewById(R.id.tv_number);
		// max fills the constitution_score string; 0 when absent.
		tv_number.setText(getString(R.string.constitution_score, getIntent().getIntExtra("max", 0)));
		tv_content = (TextView) findViewById(R.id.tv_content);
		// Index is flag - 1, so flag 3 reads the third description.
		tv_content.setText(getResources().getStringArray(R.array.constitution_descriptions)[flag - 1]);
		tv_solution = (TextView) findViewById(R.id.tv_solution);
		tv_solution.setOnClickListener(this);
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
			case R.id.tv_solution:
				// 与体质变化列表打开方案时的参数相同
				Intent intent = new Intent(mContext, ConstitutionPlanActivity.class);
				intent.putExtra("flag", flag);
				// time is the current moment in milliseconds, turned into a string and formatted
				// by TimeUtils.millisToDate.
				intent.putExtra("time", TimeUtils.millisToDate(String.valueOf(System.currentTimeMillis())));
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
