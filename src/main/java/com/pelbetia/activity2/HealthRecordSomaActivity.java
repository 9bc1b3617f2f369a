package com.pelbetia.activity2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.info.SaveHealthRecordInfo;
import com.pelbetia.info.VipPersonalInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 健康档案-体征: 身高、体重、血压。
 * 可传入 health_type (空或不传为 VIP 服务, 否则为家庭医生服务)。先读出最新的档案填入, 保存成功后返回结果码 100。
 */
public class HealthRecordSomaActivity extends BaseActivity implements View.OnClickListener {

	private static final int get_info = 1;
	private static final int save_info = 2;

	private EditText et_height, et_weight, et_blood_pressure;
	private String health_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		health_type = getIntent().getStringExtra("health_type");
		setContentView(R.layout.activity_health_record_soma);
		initView();
		getInfoData();
	}

	private void initView() {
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
		tv_title.setText("体征信息");

		et_height = (EditText) findViewById(R.id.et_height);
		et_weight = (EditText) findViewById(R.id.et_weight);
		et_blood_pressure = (EditText) findViewById(R.id.et_blood_pressure);
		Button bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
	}

	private void getInfoData() {
		Message message = handler.obtainMessage();
		message.what = get_info;
		if (TextUtils.isEmpty(health_type)) {
			requestData(Request.Method.GET, "http://203.0.113.10/query/vipservice/latest_health/" + uuid, null, message);
		} else {
			requestData(Request.Method.GET, "http://203.0.113.10/query/familyservice/latest_health/" + uuid, null, message);
		}
	}

	private void submit() {
		String height = et_height.getText().toString().trim();
		String weight = et_weight.getText().toString().trim();
		String blood_pressure = et_blood_pressure.getText().toString().trim();
		if (TextUtils.isEmpty(height) && TextUtils.isEmpty(weight) && TextUtils.isEmpty(blood_pressure)) {
			ToastUtil.show(mContext, "请至少填写一项", true);
			return;
		}
		showDialogFragment("");
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uuid);
		map.put("health_type", health_type == null ? "" : health_type);
		map.put("height", height);
		map.put("weight", weight);
		map.put("blood_pressure", blood_pressure);
		Message message = handler.obtainMessage();
		message.what = save_info;
		requestData(Request.Method.POST, "http://203.0.113.10/save_healthinfo", map, message);
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			String json = msg.obj.toString();
			switch (msg.what) {
			case get_info:
				Object obj = onHandleErrorMessage(ParserManager.getPrivateDoctorHealthInfo(json));
				if (obj != null && ((List<VipPersonalInfo>) obj).size() > 0) {
					VipPersonalInfo info = ((List<VipPersonalInfo>) obj).get(0);
					et_height.setText(info.height);
					et_weight.setText(info.weight);
					et_blood_pressure.setText(info.blood_pressure);
				}
				break;
			case save_info:
				dismissDialogFragment();
				Object result = ParserManager.saveHealthrecord(json);
				if (result != null && !TextUtils.isEmpty(((SaveHealthRecordInfo) result)._id)) {
					ToastUtil.show(mContext, "保存成功", true);
					setResult(100);
					finish();
				} else {
					ToastUtil.show(mContext, "保存失败", true);
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_submit:
			submit();
			break;
		case R.id.iv_home:
			screenManager.backMainActivity();
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
