/*
 * Collects a typed question and posts it, then reacts to the server's answer. onCreate reads the
 * optional doctorInfo, flag and payid extras. submitData checks the text and the login, builds the
 * form map and sends it with requestData. The response comes back to handler, which parses a
 * message id and, when it is non-empty, passes it to onSubmitted. getTitleText, getUrl, putTarget
 * and onSubmitted are the hooks a subclass overrides to post to another target and finish
 * differently.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 提问：flag 1 为免费提问（不指定医生）；从医生页进入时带 doctorInfo、flag（2 已付费，5 免费）、payid。
 * 提交成功后进入该提问的聊天
 */
public class AskDoctorSubmitActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Doctor the question is addressed to, or null when no doctorInfo extra was passed; in that
	 * case no did is sent and the title reads as a free question.
	 */
	private AskDoctorExpertInfo doctorInfo;
	private int flag;
	/**
	 * Added to the request only when non-empty.
	 */
	private String payid;
	private EditText et_content;

	protected String getTitleText() {
		return doctorInfo != null ? "向" + doctorInfo.name + "提问" : "免费提问";
	}

	protected String getUrl() {
		return "http://203.0.113.10/post_message";
	}

	/** 提问对象：指定的医生 */
	protected void putTarget(Map<String, String> map) {
		// Without a doctor the map carries no did, so the post names no recipient.
		if (doctorInfo != null) {
			map.put("did", doctorInfo.uuid);
		}
	}

	/** 进入该提问的聊天 */
	protected void onSubmitted(String msgid) {
		// Opens the chat for the new message id and finishes this screen, so going back does not
		// return to the filled-in form.
		Intent intent = new Intent(mContext, ChatActivity.class);
		intent.putExtra("msgId", msgid);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_submit);
		doctorInfo = (AskDoctorExpertInfo) getIntent().getSerializableExtra("doctorInfo");
		// Sent verbatim as the flag field; 1 when the caller passed no flag.
		flag = getIntent().getIntExtra("flag", 1);
		payid = getIntent().getStringExtra("payid");
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home icon is made visible only when activityCount is at least 3 or exactly -1;
		// otherwise it keeps its layout state.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(this);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(getTitleText());
		et_content = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.bt_submit).setOnClickListener(this);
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

	private void submitData() {
		// Trimmed first, so a question of only spaces counts as empty and is rejected with a
		// toast.
		String question = et_content.getText().toString().trim();
		if (TextUtils.isEmpty(question)) {
			ToastUtil.show(mContext, "请输入您的问题", true);
			return;
		}
		// Nothing is sent when isStartLogin(true) returns true; otherwise the inherited uuid
		// becomes the uid field.
		if (isStartLogin(true)) {
			return;
		}
		showDialogFragment("");
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uuid);
		map.put("question", question);
		map.put("flag", String.valueOf(flag));
		putTarget(map);
		if (!TextUtils.isEmpty(payid)) {
			map.put("payid", payid);
		}
		// handler reads the response text from msg.obj of this message.
		Message msg = handler.obtainMessage();
		requestData(Request.Method.POST, getUrl(), map, msg);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Responses that arrive after the screen started finishing are dropped.
			if (isFinishing()) {
				return;
			}
			// The parsed id goes through onHandleErrorMessage; a null or empty result counts as a
			// failed submit.
			Object object = onHandleErrorMessage(ParserManager.getMsgIdParser(msg.obj.toString()));
			if (object != null && !TextUtils.isEmpty(object.toString())) {
				ToastUtil.show(mContext, "提交成功", true);
				onSubmitted(object.toString());
			} else {
				ToastUtil.show(mContext, "提交失败", true);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_home:
			screenManager.backMainActivity();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_submit:
			submitData();
			break;
		default:
			break;
		}
	}
}
