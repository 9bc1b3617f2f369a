package com.pelbetia.activity2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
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
 * 健康档案-基本信息: 姓名、性别、年龄、饮食习惯、家族病史。
 * 传入 health_type (空为 VIP 服务, 否则为家庭医生服务)。先读出最新的档案填入, 保存成功后返回结果码 100。
 */
public class HealthRecordPersonaldataActivity extends BaseActivity implements View.OnClickListener {

	private static final int get_info = 1;
	private static final int save_info = 2;

	private EditText et_name, et_age, et_yinshi, et_familydisease;
	private RadioButton radioMale, radioFemale;
	private String health_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		health_type = getIntent().getStringExtra("health_type");
		setContentView(R.layout.activity_health_record_personaldata);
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
		tv_title.setText("基本信息");

		et_name = (EditText) findViewById(R.id.et_name);
		et_age = (EditText) findViewById(R.id.et_age);
		et_yinshi = (EditText) findViewById(R.id.et_yinshi);
		et_familydisease = (EditText) findViewById(R.id.et_familydisease);
		radioMale = (RadioButton) findViewById(R.id.radioMale);
		radioFemale = (RadioButton) findViewById(R.id.radioFemale);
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
		String name = et_name.getText().toString().trim();
		String age = et_age.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			ToastUtil.show(mContext, "姓名不能为空", true);
		} else if (!radioMale.isChecked() && !radioFemale.isChecked()) {
			ToastUtil.show(mContext, "性别必须选择一个", true);
		} else if (TextUtils.isEmpty(age)) {
			ToastUtil.show(mContext, "年龄不能为空", true);
		} else {
			showDialogFragment("");
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", uuid);
			map.put("health_type", health_type == null ? "" : health_type);
			map.put("name", name);
			map.put("sex", radioFemale.isChecked() ? "female" : "male");
			map.put("age", age);
			map.put("yinshi", toList(et_yinshi.getText().toString()));
			map.put("familydisease", toList(et_familydisease.getText().toString()));
			Message message = handler.obtainMessage();
			message.what = save_info;
			requestData(Request.Method.POST, "http://203.0.113.10/save_healthinfo", map, message);
		}
	}

	/** 多项以逗号分隔 (中文逗号、顿号也算), 统一成英文逗号 */
	private static String toList(String text) {
		StringBuilder sb = new StringBuilder();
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
					et_name.setText(info.name);
					et_age.setText(info.age);
					if ("female".equalsIgnoreCase(info.sex)) {
						radioFemale.setChecked(true);
					} else if ("male".equalsIgnoreCase(info.sex)) {
						radioMale.setChecked(true);
					}
					et_yinshi.setText(TextUtils.join("，", info.yinshi_list));
					et_familydisease.setText(TextUtils.join("，", info.familydisease_list));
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
