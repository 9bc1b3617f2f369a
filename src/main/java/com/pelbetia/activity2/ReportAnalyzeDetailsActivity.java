/*
 * Shows one submitted report from the serialized ReportAnalyzeInfo in the "info" extra: its time,
 * its content and the doctor's replies. The header is set up before the null check, so home and
 * back still work without the extra. With no replies, the reply area shows an "awaiting reply"
 * text.
 */
package com.pelbetia.activity2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbetia.activity.BaseActivity;
import com.pelbetia.info.ReportAnalyzeInfo;
import com.pelbetia.utils.TimeUtils;

import zjtr.client.android.R;

/**
 * 报告分析详情: 上传的病历报告和医生的全部分析。
 * 传入 info (ReportAnalyzeInfo), 由 ReportAnalyzeActivity 给出。
 */
public class ReportAnalyzeDetailsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ReportAnalyzeInfo info = (ReportAnalyzeInfo) getIntent().getSerializableExtra("info");
		setContentView(R.layout.activity_report_analyze_details);

		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(this);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("报告分析");

		// Without info, the detail views keep the text from the layout.
		if (info == null) {
			return;
		}
		((TextView) findViewById(R.id.tv_time)).setText(TextUtils.isEmpty(info.createtime) ? "" : TimeUtils.millisToDate(info.createtime));
		((TextView) findViewById(R.id.tv_content)).setText(info.content);

		StringBuilder sb = new StringBuilder();
		// The single suggestion field is used only when infos is empty. Example: suggestion "s"
		// with infos ["a","b"] gives "a\n\nb", suggestion "s" with no infos gives "s", and neither
		// gives the waiting text.
		if (!TextUtils.isEmpty(info.suggestion) && info.infos.size() == 0) {
			sb.append(info.suggestion);
		}
		for (int i = 0; i < info.infos.size(); i++) {
			if (sb.length() > 0) {
				sb.append("\n\n");
			}
			sb.append(info.infos.get(i).content);
		}
		((TextView) findViewById(R.id.tv_reply)).setText(sb.length() == 0 ? "等待回复" : sb.toString());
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
		}
	}
}
