/*
 * Fills the health-service summary from the VipPersonalInfo passed as the "info" argument: vital
 * signs with units, the diet and family-history lists, and the doctor's suggestions joined into
 * one text. Missing values get placeholder text instead of blanks.
 */
package com.pelbetia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbetia.info.VipPersonalInfo;

import java.util.List;

import zjtr.client.android.R;

/**
 * 健康服务页展开的基本信息: 最新一份健康档案的全部内容和医生的建议。
 * 参数 info (VipPersonalInfo), 由 PrivateHealthServiceActivity 给出。
 */
public class VipHealthServiceFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_vip_health_service, container, false);
		VipPersonalInfo info = (VipPersonalInfo) getArguments().getSerializable("info");
		// Without info the layout is returned with its default texts.
		if (info == null) {
			return v;
		}
		((TextView) v.findViewById(R.id.tv_height)).setText(textOf(info.height, "cm"));
		((TextView) v.findViewById(R.id.tv_weight)).setText(textOf(info.weight, "kg"));
		((TextView) v.findViewById(R.id.tv_blood_pressure)).setText(textOf(info.blood_pressure, ""));
		((TextView) v.findViewById(R.id.tv_yinshi)).setText(join(info.yinshi_list));
		((TextView) v.findViewById(R.id.tv_familydisease)).setText(join(info.familydisease_list));

		// Suggestions are separated by a blank line, so "a" and "b" give "a\n\nb". With no
		// suggestions the builder stays empty and the waiting text is shown instead.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < info.suglist.size(); i++) {
			if (sb.length() > 0) {
				sb.append("\n\n");
			}
			sb.append(info.suglist.get(i).content);
		}
		((TextView) v.findViewById(R.id.tv_suggestion)).setText(sb.length() == 0 ? "等待回复" : sb.toString());
		return v;
	}

	private static String textOf(String value, String unit) {
		// Height "170" with unit "cm" gives "170cm"; a null or empty value gives "未填写" and drops
		// the unit.
		return TextUtils.isEmpty(value) ? "未填写" : value + unit;
	}

	private static String join(List<String> list) {
		// An empty list shows "无"; otherwise the items are joined with a full-width comma.
		return list.size() == 0 ? "无" : TextUtils.join("，", list);
	}
}
