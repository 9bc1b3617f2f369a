/*
 * Resets a password with an SMS code. Tapping the code button requests a code for the phone number
 * and starts a 60-second countdown with the button disabled. Submitting checks every field,
 * derives a token from the new password and posts it with the phone number and the code. Both
 * requests report to this activity, and request holds the one sent last, whose tag onResponse uses
 * to pick a parser. onHandleErrorMessage turns server errors into toasts and resets the countdown.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.application.ApiParams;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.OthersUtils;
import com.pelbetia.utils.PBKDF2Manager;
import com.pelbetia.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 忘记密码：手机号获取验证码后设置新密码
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener, Response.Listener<String>, Response.ErrorListener {
	private EditText et_phoneNumber, et_verify, et_password;
	private ImageView iv_back;
	private TextView tv_title;
	private Button bt_downTimer, bt_submit;
	/**
	 * Only the tag of the most recently sent request is checked when a response arrives.
	 */
	private StringRequest request;
	private CountDownTimer downTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("找回密码");
		et_phoneNumber = (EditText) findViewById(R.id.et_phoneNumber);
		et_verify = (EditText) findViewById(R.id.et_verify);
		bt_downTimer = (Button) findViewById(R.id.bt_downTimer);
		bt_downTimer.setOnClickListener(this);
		et_password = (EditText) findViewById(R.id.et_password);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);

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
		// 60000 ms counted down in 1000 ms ticks; the label shows the remaining milliseconds
		// divided by 1000, and onFinish re-enables the button.
		downTimer = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				bt_downTimer.setText("剩余" + millisUntilFinished / 1000 + "秒");
			}

			@Override
			public void onFinish() {
				bt_downTimer.setEnabled(true);
				bt_downTimer.setText("获取验证码");
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelled so ticks stop updating the button once the screen is destroyed.
		downTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This screen is reported to the analytics agent by its class simple name, as a page start
		// here and a page end in onPause.
		MobclickAgent.onPageStart(ForgetPasswordActivity.class.getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ForgetPasswordActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back://返回
			finish();
			break;
		case R.id.bt_downTimer://倒计时
			// Only emptiness is checked before sending a code; the number format is checked only
			// on reset.
			if (TextUtils.isEmpty(et_phoneNumber.getText().toString())) {
				ToastUtil.show(this, "手机号不能为空", true);
			} else {
				// The button is disabled before sending so repeated taps cannot start a second
				// countdown.
				bt_downTimer.setEnabled(false);
				sendVerify();
				downTimer.start();
			}
			break;
		case R.id.bt_submit://重置密码
			resetPassword();
			break;

		default:
			break;
		}
	}

	/**
	 * 获取验证码
	 */
	public void sendVerify() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("to", et_phoneNumber.getText().toString());
		request = getStringRequest(StringRequest.Method.POST, "http://203.0.113.10/sms/resetpwcode", this, map);
		RequestManager.addRequest(request, "sms/resetpwcode");
	}

	/**
	 * 重置密码
	 */
	public void resetPassword() {
		String phoneNumber = et_phoneNumber.getText().toString();
		String verify = et_verify.getText().toString();
		String password = et_password.getText().toString();

		// Checks run in order and stop at the first failure: phone empty, phone format, code
		// empty, password empty.
		if (TextUtils.isEmpty(phoneNumber)) {
			ToastUtil.show(this, "手机号不能为空", true);
		} else if (!OthersUtils.isMobileNO(phoneNumber)) {
			ToastUtil.show(mContext, "请输入正确的手机号", true);
		} else if (TextUtils.isEmpty(verify)) {
			ToastUtil.show(this, "验证码不能为空", true);
		} else if (TextUtils.isEmpty(password)) {
			ToastUtil.show(this, "新密码不能为空", true);
		} else {
			showDialogFragment("");
			// The new password is passed through PBKDF2Manager.pbkdf2 with arguments 100 and 16
			// and then encoded, and only the token goes into the map.
			String token = PBKDF2Manager.encode("SHA1", PBKDF2Manager.pbkdf2(password, "saltforetcm", 100, 16));
			// The phone number is sent as the uid.
			Map<String, String> map = new ApiParams().with("uid", phoneNumber)
					.with("token", token).with("regcode", verify);
			request = getStringRequest(StringRequest.Method.POST, "http://203.0.113.10/reset_pass", this, map);
			RequestManager.addRequest(request, "reset_pass");
		}
	}

	@Override
	public Object onHandleErrorMessage(Object object) {
		// The dialog is dismissed for each parsed response, including the code request, which
		// never shows one.
		dismissDialogFragment();
		if (object == null) {
			return null;
		}
		if (object instanceof ErrorInfo) {
			ErrorInfo errorInfo = (ErrorInfo) object;
			// The detail text is checked before any code, so a matching detail wins over the code.
			if (errorInfo.detail != null && errorInfo.detail.contains("The sms regcode is invalid or expired")) {
				ToastUtil.show(mContext, "验证码错误", true);
			} else if ("E0100003".equalsIgnoreCase(errorInfo.code)) {
				ToastUtil.show(mContext, "账号不存在，请先注册", true);
			} else if ("E010002F".equalsIgnoreCase(errorInfo.code)) {
				ToastUtil.show(mContext, "验证码过期", true);
			} else if ("E0100025".equalsIgnoreCase(errorInfo.code)) {
				ToastUtil.show(mContext, "请求太频繁，请稍后再试", true);
			} else if ("E0100024".equalsIgnoreCase(errorInfo.code)) {
				ToastUtil.show(mContext, "短信引擎内部错误", true);
			} else {
				ToastUtil.show(mContext, "重置密码失败", true);
			}
			// Any server error from either request stops the countdown and re-enables the button
			// so a new code can be requested.
			downTimer.cancel();
			bt_downTimer.setEnabled(true);
			bt_downTimer.setText("获取验证码");
			return null;
		}
		// Results that are not ErrorInfo are passed through unchanged.
		return object;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		dismissDialogFragment();
		// A network failure shows the network_error string and resets the countdown the same way
		// as a server error.
		ToastUtil.show(this, getResources().getString(R.string.network_error), true);
		downTimer.cancel();
		bt_downTimer.setEnabled(true);
		bt_downTimer.setText("获取验证码");
	}

	@Override
	public void onResponse(String response) {
		if (request.getTag().equals("sms/resetpwcode")) {
			// For the code request only errors matter; a successful result is discarded.
			onHandleErrorMessage(ParserManager.registerParse(response));
		} else if (request.getTag().equals("reset_pass")) {
			Object object = onHandleErrorMessage(ParserManager.getHealthPlanMeasurrParser(response));
			// Success requires a result that prints as "true"; a null result means an error toast
			// was already shown, so nothing more is shown.
			if (object != null && "true".equalsIgnoreCase(object.toString())) {
				ToastUtil.show(mContext, "密码重置成功，请用新密码登录", true);
				finish();
			} else if (object != null) {
				ToastUtil.show(mContext, "重置密码失败", true);
			}
		}
	}
}
