/*
 * Basic-information page of the health-record form, covering name, gender, age, diet habits and
 * family history. It fills the form from the latest record and requires name, a gender and an age
 * before saving. The two multi-item fields are normalized to comma-separated text. Loading, saving
 * and result handling come from HealthRecordFormActivity.
 */
package com.pelbetia.activity2;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pelbetia.info.VipPersonalInfo;
import com.pelbetia.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 健康档案-基本信息: 姓名、性别、年龄、饮食习惯、家族病史。
 * 传入 health_type (空为 VIP 服务, 否则为家庭医生服务)。先读出最新的档案填入, 保存成功后返回结果码 100。
 */
public class HealthRecordPersonaldataActivity extends HealthRecordFormActivity {

	/**
	 * Set in initFields, which the base class calls before it loads data, so fill and submit can
	 * use them.
	 */
	private EditText et_name, et_age, et_yinshi, et_familydisease;
	private RadioButton radioMale, radioFemale;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_health_record_personaldata;
	}

	@Override
	protected String getTitleText() {
		return "基本信息";
	}

	@Override
	protected void initFields() {
		et_name = (EditText) findViewById(R.id.et_name);
		et_age = (EditText) findViewById(R.id.et_age);
		et_yinshi = (EditText) findViewById(R.id.et_yinshi);
		et_familydisease = (EditText) findViewById(R.id.et_familydisease);
		radioMale = (RadioButton) findViewById(R.id.radioMale);
		radioFemale = (RadioButton) findViewById(R.id.radioFemale);
	}

	@Override
	protected void fill(VipPersonalInfo info) {
		et_name.setText(info.name);
		et_age.setText(info.age);
		// A sex value other than female or male leaves both radios unchecked, so submit will ask
		// for a gender.
		if ("female".equalsIgnoreCase(info.sex)) {
			radioFemale.setChecked(true);
		} else if ("male".equalsIgnoreCase(info.sex)) {
			radioMale.setChecked(true);
		}
		// Lists are shown joined with a full-width comma, and toList splits on that comma again
		// when saving.
		et_yinshi.setText(TextUtils.join("，", info.yinshi_list));
		et_familydisease.setText(TextUtils.join("，", info.familydisease_list));
	}

	@Override
	protected void submit() {
		String name = et_name.getText().toString().trim();
		String age = et_age.getText().toString().trim();
		// Checks run in the order name, gender, age; only the first failure is shown, and nothing
		// is saved.
		if (TextUtils.isEmpty(name)) {
			ToastUtil.show(mContext, "姓名不能为空", true);
		} else if (!radioMale.isChecked() && !radioFemale.isChecked()) {
			ToastUtil.show(mContext, "性别必须选择一个", true);
		} else if (TextUtils.isEmpty(age)) {
			ToastUtil.show(mContext, "年龄不能为空", true);
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", name);
			// "female" is sent when that radio is checked and "male" otherwise; the gender check
			// above ensures one of the two is checked.
			map.put("sex", radioFemale.isChecked() ? "female" : "male");
			map.put("age", age);
			map.put("yinshi", toList(et_yinshi.getText().toString()));
			map.put("familydisease", toList(et_familydisease.getText().toString()));
			save(map);
		}
	}

	/** 多项以逗号分隔 (中文逗号、顿号也算), 统一成英文逗号 */
	private static String toList(String text) {
		StringBuilder sb = new StringBuilder();
		// Splits on the ASCII comma, the full-width comma, the enumeration comma and newlines,
		// then trims each item and drops blanks. Example: "a，b、 c,,\n" gives "a,b,c", and empty
		// input gives "".
		for (String item : text.split("[,，、\\n]")) {
			if (item.trim().length() > 0) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(item.trim());
			}
		}
		return sb.toString();
	}
}
