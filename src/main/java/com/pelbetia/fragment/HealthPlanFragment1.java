/*
 * Fills a plan screen from its arguments: the constitution name and test time, advice picked by
 * the numeric constitution id, and solar term advice picked by the term's position in the name
 * array.
 */
package com.pelbetia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import zjtr.client.android.R;

/**
 * 养生方案：所测体质的调养建议和当前节气的养生要点。
 * 参数（ConstitutionPlanActivity 给出）：flag 体质 id（"0" 表示无），time 测评时间，tizhi 体质名，jieqi 节气中文名。
 */
public class HealthPlanFragment1 extends Fragment {

	private TextView tv_tizhi, tv_time, tv_content, tv_jieqi, tv_jieqi_advice;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_health_plan1, container, false);
		Bundle b = getArguments();
		String flag = b.getString("flag");
		String time = b.getString("time");
		String jieqi = b.getString("jieqi");
		tv_tizhi = (TextView) v.findViewById(R.id.tv_tizhi);
		tv_time = (TextView) v.findViewById(R.id.tv_time);
		tv_content = (TextView) v.findViewById(R.id.tv_content);
		tv_jieqi = (TextView) v.findViewById(R.id.tv_jieqi);
		tv_jieqi_advice = (TextView) v.findViewById(R.id.tv_jieqi_advice);

		tv_tizhi.setText(b.getString("tizhi"));
		// An empty time leaves tv_time as inflated.
		if (!TextUtils.isEmpty(time)) {
			tv_time.setText(getString(R.string.plan_test_time, time));
		}
		// flag must parse as an integer; ids start at 1, so flag "3" shows constitution_advice[2],
		// while 0 or below leaves the advice empty.
		int id = Integer.parseInt(flag);
		if (id > 0) {
			tv_content.setText(getResources().getStringArray(R.array.constitution_advice)[id - 1]);
		}
		// 节气建议与节气名同序（小寒起）
		int index = Arrays.asList(getResources().getStringArray(R.array.solar_term_names)).indexOf(jieqi);
		// A jieqi missing from the name list gives -1, leaving both solar term views as inflated.
		if (index >= 0) {
			tv_jieqi.setText(getString(R.string.plan_solar_term, jieqi));
			tv_jieqi_advice.setText(getResources().getStringArray(R.array.solar_term_advice)[index]);
		}
		return v;
	}
}
