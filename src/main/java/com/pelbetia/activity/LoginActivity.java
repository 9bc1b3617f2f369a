/*
 * Validates a phone number and password, sends a login request whose token is derived from the
 * password with PBKDF2, and on success stores the session in shared preferences. Volley calls back
 * into onResponse or onErrorResponse on this activity. onHandleErrorMessage turns parsed error
 * objects into toasts and null, so later steps run only on a real LoginInfo. If the local database
 * has no profile for the returned uuid, getData fetches and stores one before the screen closes;
 * otherwise it closes at once. Both paths start ChatService, and the "flag" extra decides whether
 * SlideMenuActivity is opened.
 */
package com.pelbetia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.application.ApiParams;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.LoginInfo;
import com.pelbetia.info.UserInfo;
import com.pelbetia.manager.SPManager;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.service.ChatService;
import com.pelbetia.utils.OthersUtils;
import com.pelbetia.utils.PBKDF2Manager;
import com.pelbetia.utils.TimeUtils;
import com.pelbetia.utils.ToastUtil;

import java.util.Map;

import zjtr.client.android.R;

public class LoginActivity extends BaseActivity implements
		View.OnClickListener, Response.Listener<String>, Response.ErrorListener {

	private EditText et_name, et_password;
	private Button bt_login, bt_right;
	private ImageView iv_back;
	private TextView tv_title, tv_psd;
	/**
	 * Fetched in onCreate and used only by onResponse to record the session.
	 */
	private SharedPreferences prefrences;
	/**
	 * Set by each login() call and read later inside the request's getParams, so the request body
	 * uses whatever these held when Volley built it.
	 */
	private String user;
	private String password;
	/**
	 * Taken from the launching intent: "1" only closes this screen, "2" also opens
	 * SlideMenuActivity with extra "left" when leaving or after login; other values just close.
	 */
	private String flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater()
				.inflate(R.layout.activity_login, null);

		ImageView iv_home = (ImageView) view.findViewById(R.id.iv_home);
		// The home shortcut stays hidden unless activityCount is at least 3 or exactly -1.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		flag = getIntent().getStringExtra("flag");
		setContentView(view);
		initView(view);
		prefrences = getSharedPreferences(SPManager.sp_name,
				Context.MODE_PRIVATE);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LoginActivity.class.getSimpleName());
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(LoginActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}
	

	public void initView(View view) {
		tv_psd = (TextView) view.findViewById(R.id.tv_psd);
		iv_back = (ImageView) view.findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		bt_right = (Button) view.findViewById(R.id.bt_right);
		bt_right.setVisibility(View.VISIBLE);
		tv_title.setText("用户登录");
		bt_right.setText("注册");
		et_name = (EditText) view.findViewById(R.id.et_phoneNumber);
		et_password = (EditText) view.findViewById(R.id.et_password);
		bt_login = (Button) view.findViewById(R.id.bt_login);
		bt_login.setOnClickListener(this);
		bt_right.setOnClickListener(this);
		tv_psd.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Every path ends in finish(); only flag "2" starts SlideMenuActivity first.
		if ("1".equalsIgnoreCase(flag)) {
			finish();
		}else if ("2".equalsIgnoreCase(flag)) {
			Intent intent = new Intent(mContext, SlideMenuActivity.class);
			intent.putExtra("left", "left");
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == iv_back.getId()) {
			if ("1".equalsIgnoreCase(flag)) {
				finish();
			}else if ("2".equalsIgnoreCase(flag)) {
				Intent intent = new Intent(mContext, SlideMenuActivity.class);
				intent.putExtra("left", "left");
				startActivity(intent);
			}
			finish();
		} else if (v.getId() == bt_login.getId()) {
			login();
		} else if (v.getId() == bt_right.getId()) {
			Intent intent = new Intent(mContext, RegisterActivity.class);
			intent.putExtra("tag", 1);
			startActivity(intent);
		} else if (v.getId() == tv_psd.getId()) {
			Intent intent = new Intent(mContext, ForgetPasswordActivity.class);
			startActivity(intent);
		}
	}

	public void login() {
		// Both inputs are trimmed, so an entry of only spaces counts as empty.
		user = et_name.getText().toString().trim();
		password = et_password.getText().toString().trim();
		// Checks run in order and the first failure shows its toast and sends nothing: empty
		// account, then phone format, then empty password.
		if (TextUtils.isEmpty(user)) {
			ToastUtil.show(this, "帐号不能为空", true);
		} else if (!isMobileNO(user)) {
			ToastUtil.show(mContext, "请输入正确的手机号", true);
		} else if (TextUtils.isEmpty(password)) {
			ToastUtil.show(this, "密码不能为空", true);
		} else {
			// The progress dialog is closed by onHandleErrorMessage or onErrorResponse, whichever
			// handles the reply.
			showDialogFragment("");
			StringRequest request = new StringRequest(Method.POST, "http://203.0.113.10/login",
					this, this) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					// The PBKDF2 result (fixed salt, 100 iterations, length argument 16) is passed
					// through PBKDF2Manager.encode; the plain password itself is never put in the
					// parameters.
					String token = PBKDF2Manager.encode("SHA1", PBKDF2Manager.pbkdf2(
							password, "saltforetcm", 100, 16));
					ApiParams apiParams = new ApiParams();
					apiParams.with("uid", user);
					apiParams.with("token", token);
					return apiParams;
				}
			};
			// Tagged "login" in RequestManager.
			RequestManager.addRequest(request, "login");


		}
	}

	@Override
	public Object onHandleErrorMessage(Object obj) {
		dismissDialogFragment();
		if (obj == null) {
			return null;
		} else {
			if (obj instanceof ErrorInfo) {
				ErrorInfo info = (ErrorInfo) obj;
				if (info.code.equalsIgnoreCase("E0100008")) {
					ToastUtil.show(mContext, "密码错误", true);
				} else if (info.code.equalsIgnoreCase("E0100003")) {
					ToastUtil.show(mContext, "账号不存在，请先注册", true);
				}
				return null;
			}
			return obj;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		dismissDialogFragment();
		ToastUtil.show(this, getResources().getString(R.string.network_error),
				true);
	}

	@Override
	public void onResponse(String response) {
		Object obj = ParserManager.loginParse(response);
		obj = onHandleErrorMessage(obj);
		if (obj != null) {
			LoginInfo info = (LoginInfo) obj;
			// Clearing first keeps fields from an earlier account from surviving next to the new
			// session.
			SPManager.clearLoginInfo(prefrences);
			SPManager.putBoolean(prefrences, "login_status", true);
			SPManager.putString(prefrences, "login_sessionkey",
					info.sessionkey);
			SPManager.putString(prefrences, "login_time",
					TimeUtils.getDate());
			SPManager.putString(prefrences, "login_token", info.token);
			// Stores the field's raw text, not the trimmed user value sent to the server.
			SPManager.putString(prefrences, "login_user",
					et_name.getText().toString());
			SPManager.putString(prefrences, "login_uuid", info.uuid);
			SPManager.putString(prefrences, "login_vip", info.vip);
			SPManager.putString(prefrences, "login_vip_title", info.vip_title);
			Intent intent = new Intent("android.intent.30submit");
			sendBroadcast(intent);
			// Assigns the uuid field that getData builds its URL from, so it must be set before
			// that call.
			uuid = info.uuid;
			// A cached profile skips the second request; otherwise closing waits for getData's
			// reply.
			if (sqliteManager.getUserInfo(uuid) == null) {
				getData();
			}else {
				finish();
				Intent intent2 = new Intent(mContext, ChatService.class);
				startService(intent2);
				if ("2".equalsIgnoreCase(flag)) {
					Intent intent3 = new Intent(mContext, SlideMenuActivity.class);
					intent3.putExtra("left", "left");
					startActivity(intent3);
				}
			}
		}
	}
	
	public boolean isMobileNO(String mobiles) {
		return OthersUtils.isMobileNO(mobiles);
	}

	private void getData() {
		String url = "http://203.0.113.10/getinfo/" + uuid;
		StringRequest stringRequest = getStringRequest(
				Method.GET, url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Ignores a reply that arrives after the screen is already closing.
						if (!isFinishing()) {
							dismissDialogFragment();
							Object obj = ParserManager.getUserParse(response);
							obj = onHandleErrorMessage(obj);
							if (obj != null) {
								ToastUtil.show(mContext, "登录成功", true);
								UserInfo userInfo = (UserInfo) obj;
								// Delete before insert keeps one stored profile per uuid.
								sqliteManager.deleteUserInfo(uuid);
								sqliteManager.insertUserInfo(userInfo);
								finish();
								Intent intent2 = new Intent(mContext, ChatService.class);
								startService(intent2);
								if ("2".equalsIgnoreCase(flag)) {
									Intent intent3 = new Intent(mContext, SlideMenuActivity.class);
									intent3.putExtra("left", "left");
									startActivity(intent3);
								}
							}
						}
					}
				}, null);
		RequestManager.addRequest(stringRequest);
	}

}
