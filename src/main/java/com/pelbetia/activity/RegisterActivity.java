/*
 * Runs phone-number sign-up as a chain of requests: a verification-code request, then a signup
 * request, then a login with the same phone and password, then a profile save, then a profile
 * fetch. Each step starts only from the success handler of the one before it. The first three
 * requests share the request field and the onResponse callback, which picks its branch from the
 * request's tag. The profile save and fetch use their own anonymous listeners. Results go into
 * SharedPreferences and the local database. Once the fetch succeeds, the screen pops itself from
 * the screen stack and starts ChatService.
 */
package com.pelbetia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.application.ApiParams;
import com.pelbetia.application.RequestManager;
import com.pelbetia.application.ScreenManager;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.LoginInfo;
import com.pelbetia.info.RegisterInfo;
import com.pelbetia.info.UserInfo;
import com.pelbetia.manager.SPManager;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.service.ChatService;
import com.pelbetia.utils.OthersUtils;
import com.pelbetia.utils.PBKDF2Manager;
import com.pelbetia.utils.TimeUtils;
import com.pelbetia.utils.ToastUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 注册
 */

public class RegisterActivity extends BaseActivity implements View.OnClickListener, Response.Listener<String>, Response.ErrorListener {
	private EditText et_phoneNumber,et_verify,et_password,et_visit;
	private TextView tv_protocol;
	private ImageView iv_back;
	private Button bt_register;
	private CheckBox cb_agree;
	/**
	 * Holds the last request sent through this activity's listener. onResponse compares its tag
	 * with the strings passed to RequestManager.addRequest, so each send must assign it first.
	 */
	private StringRequest request;
	private CountDownTimer downTimer;
	private Button bt_downTimer;
	private SharedPreferences prefrences;
	private TextView tv_title;
	private int tag = 0;//判断调到哪个界面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are opened before any view setup, because the login and signup branches of
		// onResponse write to them.
		prefrences = getSharedPreferences(SPManager.sp_name, MODE_PRIVATE);
		tag=getIntent().getIntExtra("tag", 0);
		setContentView(R.layout.activity_register);
		
		iv_back=(ImageView)findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("用户注册");
		tv_protocol=(TextView)findViewById(R.id.tv_protocol);
		tv_protocol.setOnClickListener(this);
		et_phoneNumber=(EditText)findViewById(R.id.et_phoneNumber);
		// Pre-fills the phone field from the SIM line number, or leaves it empty when none is
		// available.
		et_phoneNumber.setText(getPhoneNumber());
		et_verify=(EditText)findViewById(R.id.et_verify);
		bt_downTimer=(Button)findViewById(R.id.bt_downTimer);
		bt_downTimer.setOnClickListener(this);
		et_password=(EditText)findViewById(R.id.et_password);
		et_visit=(EditText)findViewById(R.id.et_visit);
		cb_agree=(CheckBox)findViewById(R.id.cb_agree);
		bt_register=(Button)findViewById(R.id.bt_register);
		bt_register.setOnClickListener(this);

		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home shortcut appears only when activityCount is at least 3 or equals -1; otherwise
		// it keeps the layout's visibility.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		// Runs for 60 s and ticks each second. With 42500 ms left, integer division gives a label
		// of 剩余42秒.
		downTimer=new CountDownTimer(60000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				bt_downTimer.setText("剩余"+millisUntilFinished/1000+"秒");
			}
			
			@Override
			public void onFinish() {
				// The button was disabled when the code was requested, and is enabled again only
				// when the timer finishes or an error resets it.
				bt_downTimer.setEnabled(true);
				bt_downTimer.setText("获取验证码");
			}
		};
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops any tick that is still pending from updating the button after the
		// activity is destroyed.
		downTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(RegisterActivity.class.getSimpleName());
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(RegisterActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}
	
	private String getPhoneNumber(){
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		// getLine1Number may return null or an empty string, and both become "". Every "+86" in
		// the string is removed, so "+86" followed by eleven digits leaves just the eleven digits.
		String number=mTelephonyMgr.getLine1Number();
		if (TextUtils.isEmpty(number)) {
			number="";
		}else{
			number =number.replace("+86", "");
		}
		return number;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_protocol://协议
			Intent it=new Intent(this, ProtocolActivity.class);
			startActivity(it);
			break;
		case R.id.iv_back://返回
			finish();
			break;
		case R.id.bt_downTimer://倒计时
			// This checks only that the field is non-empty; the mobile-number format is checked in
			// register() and not here.
			if (TextUtils.isEmpty(et_phoneNumber.getText().toString())) {
				ToastUtil.show(this, "手机号不能为空", true);
			}else{
				// The button is disabled before the request goes out, so repeated taps cannot
				// start overlapping countdowns.
				bt_downTimer.setEnabled(false);
				sendVerify();
				downTimer.start();
			}
			break;
		case R.id.bt_register://注册
			register();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 获取验证码
	 */
	public void sendVerify(){
		Map<String, String> map=new HashMap<String,String>();
		// The code request carries only the phone number, read from the field at the moment of the
		// tap.
		map.put("to", et_phoneNumber.getText().toString());
		request=getStringRequest(StringRequest.Method.POST, "http://203.0.113.10/sms/regcode", this, map);
		RequestManager.addRequest(request, "sms/regcode");
	}
	
	@Override
	public Object onHandleErrorMessage(Object object) {
		// A null parse result only dismisses the progress dialog. Callers then treat the step as
		// failed, because the method returns null.
		if (object == null){
			dismissDialogFragment();
			return null;
		}
		// The detail text is checked before the error code, so a promo or regcode message wins
		// even if its code also matches. An unknown code shows no toast but still resets the
		// button.
		if (object instanceof ErrorInfo) {
			ErrorInfo errorInfo = (ErrorInfo) object;
			if (errorInfo.detail.contains("Promo is invalid or expired")) {
				ToastUtil.show(mContext, "邀请码错误", true);
			}else if(errorInfo.detail.contains("The sms regcode is invalid or expired")){
				ToastUtil.show(mContext, "验证码错误", true);
			}else if ("E0100002".equalsIgnoreCase(errorInfo.code)) {
				ToastUtil.show(mContext, "账号已经存在", true);
			}else if(errorInfo.code.equalsIgnoreCase("E010002F")){
				ToastUtil.show(mContext, "验证码过期", true);
			}else if(errorInfo.code.equalsIgnoreCase("E0100025")){
				ToastUtil.show(mContext, "请求太频繁，请稍后再试", true);
			}else if (errorInfo.code.equalsIgnoreCase("E0100024")) {
				ToastUtil.show(mContext, "短信引擎内部错误", true);
			}
			// Every ErrorInfo, from any request in the chain, cancels the countdown and re-enables
			// the code button. A failed signup therefore lets the user ask for a new code at once.
			downTimer.cancel();
			bt_downTimer.setEnabled(true);
			bt_downTimer.setText("获取验证码");
			return null;
		}
		// Any other result is returned unchanged, and the caller casts it to the type it expects.
		return object;

	}
	
	/**
	 * 注册
	 */
	public void register(){
		String phoneNumber=et_phoneNumber.getText().toString();
		String verify=et_verify.getText().toString();
		String password=et_password.getText().toString();
		String visit=et_visit.getText().toString();
		
		// The rules are checked in order, and only the first one that fails is reported. For
		// example, an empty code with an empty password shows only the code message.
		if (TextUtils.isEmpty(phoneNumber)) {
			ToastUtil.show(this, "手机号不能为空", true);
		}else if (!isMobileNO(phoneNumber)) {
			ToastUtil.show(mContext, "请输入正确的手机号", true);
		}else if (TextUtils.isEmpty(verify)) {
			ToastUtil.show(this, "验证码不能为空", true);
		}else if (TextUtils.isEmpty(password)) {
			ToastUtil.show(this, "密码不能为空", true);
		}else if (!cb_agree.isChecked()) {
			ToastUtil.show(this, "未勾选同意天人中医用户协议", true);
		}else{
			// The dialog stays up through signup, login and profile save. It is dismissed on any
			// failure, or when getData receives its reply.
			showDialogFragment("");
			// login() derives the token again with the same algorithm, salt, iteration count and
			// length. Both places must stay identical, or the automatic login after signup sends a
			// different token.
			String token=PBKDF2Manager.encode("SHA1", PBKDF2Manager.pbkdf2(password, "saltforetcm", 100, 16));
			Map<String, String> map=new ApiParams().with("uid", phoneNumber).with("type", "etcm")
					.with("token", token).with("regcode", verify);
			// The promo code is sent only when one was typed, and it is lowercased with the
			// default locale.
			if (!TextUtils.isEmpty(visit)) {
				map.put("promo", visit.toLowerCase(Locale.getDefault()));
			}
			request=getStringRequest(StringRequest.Method.POST, "http://203.0.113.10/signup/promo", this, map);
			RequestManager.addRequest(request, "signup/promo");
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The code button is reset here even when the failed request was signup or login, because
		// errors are not told apart by tag.
		dismissDialogFragment();
		ToastUtil.show(this, getResources().getString(R.string.network_error), true);
		downTimer.cancel();
		bt_downTimer.setEnabled(true);
		bt_downTimer.setText("获取验证码");
	}

	@Override
	public void onResponse(String response) {
		if(request.getTag().equals("sms/regcode")){
			// The verification-code reply needs only its errors shown; a successful result is
			// ignored.
			onHandleErrorMessage(ParserManager.registerParse(response));
		}else if (request.getTag().equals("signup/promo")) {
			Object object=onHandleErrorMessage(ParserManager.registerParse(response));
			if (object != null) {
				if (object instanceof RegisterInfo) {
					RegisterInfo registerInfo=(RegisterInfo)object;
					// The old login keys are removed and committed before the new account's values
					// are written.
					prefrences
                            .edit().remove("login_time").remove("login_user")
                            .remove("login_pwd").remove("login_uuid").remove("login_apikey").commit();
					SPManager.putString(prefrences, "login_time", TimeUtils.getDate());
					SPManager.putString(prefrences, "login_user", registerInfo.uid);
					SPManager.putString(prefrences, "login_uuid", registerInfo.uuid);
					SPManager.putString(prefrences, "login_apikey", registerInfo.apikey);
					SPManager.putString(prefrences, "login_vip", registerInfo.vip);
					SPManager.putString(prefrences, "login_vip_title", registerInfo.vip_title);
					// The login is chained right after signup, reusing the phone and password
					// still in the fields.
					login();
				}
			}else{
				dismissDialogFragment();
			}
		}else if(request.getTag().equals("login")){
			Object object=onHandleErrorMessage(ParserManager.loginParse(response));
			if (object != null) {
				LoginInfo loginInfo=(LoginInfo)object;
				// Stored login data is cleared before the fresh session values are written, so
				// nothing from an earlier account remains.
				SPManager.clearLoginInfo(prefrences);
				SPManager.putBoolean(prefrences, "login_status", true);
				SPManager.putString(prefrences, "login_sessionkey", loginInfo.sessionkey);
				SPManager.putString(prefrences, "login_time", TimeUtils.getDate());
				SPManager.putString(prefrences, "login_token", loginInfo.token);
				SPManager.putString(prefrences, "login_user", et_phoneNumber.getText().toString());
				SPManager.putString(prefrences, "login_uuid", loginInfo.uuid);
				SPManager.putString(prefrences, "login_vip", loginInfo.vip);
				SPManager.putString(prefrences, "login_vip_title", loginInfo.vip_title);
				sendBroadcast(new Intent("android.intent.30submit"));
				// uuid must be set before submitData, which sends it as a parameter.
				uuid = loginInfo.uuid;
				// login_user was just set to the phone number, so it becomes the profile name.
				// Missing sex and age fall back to "" and "0".
				String name=prefrences.getString("login_user", "");
				String sex=prefrences.getString("health_30_sex", "");
				String age=prefrences.getString("health_30_age", "0");
				submitData(name, age, sex, "");
			}else{
				dismissDialogFragment();
			}
		}
	}
	public void login(){
		// This must match the token derivation in register(), or the account just created cannot
		// log in.
		String token=PBKDF2Manager.encode("SHA1", PBKDF2Manager.pbkdf2(et_password.getText().toString(), "saltforetcm", 100, 16));
        Map<String, String> map = new HashMap<String,String>();
        map.put("uid",et_phoneNumber.getText().toString());
        map.put("token", token);
        request = getStringRequest(StringRequest.Method.POST, "http://203.0.113.10/login", this, map);
        RequestManager.addRequest(request, "login");
	}
	//提交用户信息
	public void submitData(final String name, final String age, final String sex,
			final String size) {
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("uuid", uuid);
		parmas.put("name", name);
		parmas.put("sex", sex);
		parmas.put("age", age);
		// This request has its own listener and a local variable, so it leaves the request field
		// alone and never reaches onResponse.
		StringRequest request = getStringRequest(StringRequest.Method.POST,
				"http://203.0.113.10/saveinfo", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Replies that arrive while the activity is finishing are dropped without
						// touching views or storage.
						if (!isFinishing()) {
							try {
								Object object = onHandleErrorMessage(ParserManager
										.getHealthPlanMeasurrParser(response));
								if (object != null) {
									// Only a result whose text equals "true", ignoring case,
									// counts as a successful save.
									if ("true".equalsIgnoreCase(object.toString())) {
										if (!isFinishing()) {
											ToastUtil.show(mContext, "注册成功", true);
										}
										UserInfo info = new UserInfo();
										info.name = name;
										info.sex = sex;
										info.age = age;
										// Deleting before inserting replaces the local record for
										// this uuid instead of adding a second one.
										sqliteManager.deleteUserInfo(uuid);
										sqliteManager.insertUserInfo(info);
										getData();
									} else {
										dismissDialogFragment();
										ToastUtil.show(mContext, "提交失败", true);
									}
								} else {
									dismissDialogFragment();
									ToastUtil.show(mContext, "提交失败", true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, parmas);
		RequestManager.addRequest(request);
	}
	//获取服务器数据
	private void getData() {
		// This is a GET with the uuid appended to the path and no body parameters.
		String upString = "http://203.0.113.10/getinfo/" + uuid;
		StringRequest personRequest = getStringRequest(StringRequest.Method.GET, upString,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (!isFinishing()) {
							dismissDialogFragment();
							Object object = onHandleErrorMessage(ParserManager
									.getUserParse(response));
							if (object != null) {
								ToastUtil.show(mContext, "登录成功", true);
								UserInfo info = (UserInfo) object;
								// 删除原有用户信息
								sqliteManager.deleteUserInfo(uuid);
								// 存入本地
								sqliteManager.insertUserInfo(info);
								// When tag is 1, popActivity is called on the current activity one
								// extra time before the usual pop.
								if (tag==1){
									ScreenManager.getInstance().popActivity(ScreenManager.getInstance().currentActivity());
								}
								ScreenManager.getInstance().popActivity(
										ScreenManager.getInstance().currentActivity());
								Intent intent = new Intent(mContext,
										ChatService.class);
								// ChatService starts only after the fetched profile has been
								// stored locally.
								startService(intent);
							}
						}
					}
				}, null);
		RequestManager.addRequest(personRequest);
	}
	
	public boolean isMobileNO(String mobiles){
		return OthersUtils.isMobileNO(mobiles);
	}
}
