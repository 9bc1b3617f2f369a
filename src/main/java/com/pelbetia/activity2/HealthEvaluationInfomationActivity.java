/*
 * Shows one health assessment from the serialized HealthEvaluationInfo in the "info" extra. It
 * displays the date, the basic profile, the vital signs, diet habits, family history and the
 * doctor's suggestions. The header is set up before the null check, so home and back still work
 * when the extra is missing. Empty fields show a "not filled" placeholder, empty lists show
 * "none", and no suggestions shows "awaiting reply".
 */
package com.pelbetia.activity2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbetia.activity.BaseActivity;
import com.pelbetia.info.HealthEvaluationInfo;
import com.pelbetia.utils.TimeUtils;

import java.util.List;

import zjtr.client.android.R;

/**
 * 健康评估详情: 一份健康档案的全部内容和医生的评估建议。
 * 传入 info (HealthEvaluationInfo), 由 HealthEvaluationActivity 给出。
 */
public class HealthEvaluationInfomationActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before setContentView, but used only after the header has been built.
		HealthEvaluationInfo info = (HealthEvaluationInfo) getIntent().getSerializableExtra("info");
		setContentView(R.layout.activity_health_evaluation_infomation);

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
		tv_title.setText("健康评估");

		// Without info, the detail views keep the text from the layout.
		if (info == null) {
			return;
		}
		((TextView) findViewById(R.id.tv_time)).setText(TextUtils.isEmpty(info.updatetime) ? "" : TimeUtils.millisToDate(info.updatetime));
		((TextView) findViewById(R.id.tv_name)).setText(textOf(info.name, ""));
		// Only "female" or "male" (in any case) maps to a gender label. Any other value becomes
		// empty, which textOf then shows as the unfilled placeholder.
		String sex = "female".equalsIgnoreCase(info.sex) ? "女" : ("male".equalsIgnoreCase(info.sex) ? "男" : "");
		((TextView) findViewById(R.id.tv_sex)).setText(textOf(sex, ""));
		((TextView) findViewById(R.id.tv_age)).setText(textOf(info.age, "岁"));
		((TextView) findViewById(R.id.tv_height)).setText(textOf(info.height, "cm"));
		((TextView) findViewById(R.id.tv_weight)).setText(textOf(info.weight, "kg"));
		((TextView) findViewById(R.id.tv_blood_pressure)).setText(textOf(info.blood_pressure, ""));
		((TextView) findViewById(R.id.tv_yinshi)).setText(join(info.yinshi));
		((TextView) findViewById(R.id.tv_familydisease)).setText(join(info.familydisease));

		StringBuilder sb = new StringBuilder();
		// Suggestions are joined with a blank line, and the separator goes only before the second
		// and later entries. Example: ["a","b"] gives "a\n\nb".
		for (int i = 0; i < info.suglist.size(); i++) {
			if (sb.length() > 0) {
				sb.append("\n\n");
			}
			sb.append(info.suglist.get(i).content);
		}
		((TextView) findViewById(R.id.tv_suggestion)).setText(sb.length() == 0 ? "等待回复" : sb.toString());
	}

	/**
	 * Example: textOf("170","cm") gives "170cm"; textOf("","cm") gives the placeholder without the
	 * unit.
	 */
	private static String textOf(String value, String unit) {
		return TextUtils.isEmpty(value) ? "未填写" : value + unit;
	}

	/**
	 * Joins the items with a full-width comma, so ["x","y"] gives "x，y"; an empty list shows the
	 * "none" text.
	 */
	private static String join(List<String> list) {
		return list.size() == 0 ? "无" : TextUtils.join("，", list);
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
