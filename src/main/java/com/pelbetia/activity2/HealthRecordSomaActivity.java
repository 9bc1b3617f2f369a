/*
 * Vital-signs page of the health-record form, covering height, weight and blood pressure. It fills
 * the form from the latest record and saves when at least one of the three fields is filled. All
 * three keys are always sent, with "" for any blank field; the rest of the flow comes from
 * HealthRecordFormActivity.
 */
package com.pelbetia.activity2;

import android.text.TextUtils;
import android.widget.EditText;

import com.pelbetia.info.VipPersonalInfo;
import com.pelbetia.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 健康档案-体征: 身高、体重、血压。
 * 可传入 health_type (空或不传为 VIP 服务, 否则为家庭医生服务)。先读出最新的档案填入, 保存成功后返回结果码 100。
 */
public class HealthRecordSomaActivity extends HealthRecordFormActivity {

	private EditText et_height, et_weight, et_blood_pressure;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_health_record_soma;
	}

	@Override
	protected String getTitleText() {
		return "体征信息";
	}

	@Override
	protected void initFields() {
		et_height = (EditText) findViewById(R.id.et_height);
		et_weight = (EditText) findViewById(R.id.et_weight);
		et_blood_pressure = (EditText) findViewById(R.id.et_blood_pressure);
	}

	@Override
	protected void fill(VipPersonalInfo info) {
		et_height.setText(info.height);
		et_weight.setText(info.weight);
		et_blood_pressure.setText(info.blood_pressure);
	}

	@Override
	protected void submit() {
		String height = et_height.getText().toString().trim();
		String weight = et_weight.getText().toString().trim();
		String blood_pressure = et_blood_pressure.getText().toString().trim();
		// Only the all-blank case is refused. Example: height "170" with the others empty saves
		// height "170", weight "" and blood_pressure "".
		if (TextUtils.isEmpty(height) && TextUtils.isEmpty(weight) && TextUtils.isEmpty(blood_pressure)) {
			ToastUtil.show(mContext, "请至少填写一项", true);
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("height", height);
		map.put("weight", weight);
		map.put("blood_pressure", blood_pressure);
		save(map);
	}
}
