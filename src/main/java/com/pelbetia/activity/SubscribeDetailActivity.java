/*
 * Lets a user book a time slot with either an individual expert or a department team, then sends
 * the booking and moves on to payment when the server asks for a charge. The intent supplies the
 * slot (info) and one of doctorInfo or groupInfo; initData fills the header from whichever is
 * present. The user picks age and payment method through helper dialog activities, which report
 * back in onActivityResult, and requests an SMS code before submitting. getVerify and submit queue
 * requests with a tagged Message; replies come back through handler, and failures through
 * onErrorResponse, which uses the same tags. Both the no-charge success dialog and a completed
 * payment end the screen with result code 10.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelbetia.application.MyStringRequest;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.DoctorYuYueInfo;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.CurstomAlertDiaLog;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.OthersUtils;
import com.pelbetia.utils.ToastUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import zjtr.client.android.R;

public class SubscribeDetailActivity extends BaseActivity implements OnClickListener{

	/**
	 * Must be present in the launching intent: initData, submit and the handler dereference it
	 * without a null check.
	 */
	private DoctorYuYueInfo info;//预约时间地点信息

	private ImageView iv_back, iv_image;
	private TextView tv_title, tv_doctor_name, tv_hospital, tv_doctorType,tv_skill, tv_time, tv_price, tv_verify, tv_place, tv_pay, tv_age;
	private RadioButton radioMale, radioFemale;
	private EditText et_name, et_phone, et_verify;
	private Button bt_submit;
	private LinearLayout ll_time, ll_price, ll_place, ll_age,ll_name, ll_phone, ll_verify,ll_pay;

	private String name, sex, age, phone, verify;
	private CountDownTimer downTimer;//验证码倒计时控件
	private InputMethodManager im;
	
	/**
	 * Only one of doctorInfo and groupInfo is expected; when both are set, doctorInfo wins in
	 * initData, submit and the handler.
	 */
	private AskDoctorExpertInfo doctorInfo;//预约专家信息
	private GroupExpertInfo groupInfo;//预约团队信息

	/**
	 * Values for Message.what that tag each request, so handler and onErrorResponse can tell which
	 * reply or failure they are handling.
	 */
	private static final int msg_verify = 1;
	private static final int msg_submit = 2;
	private static final int vip_data = 3;
	
	private CurstomAlertDiaLog dialog;

	/**
	 * pay_type stays empty until a dialog choice matches arr, which blocks submit.
	 */
	private String pay_type = "", pay_value = "";
	/**
	 * Parallel arrays: the label at index i maps to the channel code at index i, e.g. "支付宝" at
	 * index 2 gives "alipay".
	 */
	private String[] arr = { "微信", "银联支付", "支付宝" }, arr_type = { "wx", "upacp", "alipay" };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		info=(DoctorYuYueInfo)getIntent().getSerializableExtra("info");
		
		doctorInfo = (AskDoctorExpertInfo) getIntent().getSerializableExtra("doctorInfo");
		groupInfo = (GroupExpertInfo) getIntent().getSerializableExtra("groupInfo");

		setContentView(R.layout.activity_subscribe);
		im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		initView();
		initData();
	}
	
	private void getVipData() {
		Message message = handler.obtainMessage();
		message.what = vip_data;
		String url = "http://203.0.113.1/vip/" + uuid;
		requestData(Request.Method.GET, url, null, message);
	}
	
	public void initView() {
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home shortcut is shown only when activityCount is -1 or at least 3.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		
		iv_image = (ImageView) findViewById(R.id.iv_image);
		tv_doctor_name = (TextView) findViewById(R.id.tv_doctor_name);
		tv_hospital = (TextView) findViewById(R.id.tv_hospital);
		tv_doctorType = (TextView) findViewById(R.id.tv_doctorType);
		tv_skill = (TextView) findViewById(R.id.tv_skill);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_place = (TextView) findViewById(R.id.tv_place);
		et_name = (EditText) findViewById(R.id.et_name);
		radioMale = (RadioButton) findViewById(R.id.radioMale);
		radioFemale = (RadioButton) findViewById(R.id.radioFemale);
		tv_age = (TextView) findViewById(R.id.tv_age);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_verify = (EditText) findViewById(R.id.et_verify);
		tv_verify = (TextView) findViewById(R.id.tv_verify);
		tv_pay = (TextView) findViewById(R.id.tv_pay);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		ll_time = (LinearLayout) findViewById(R.id.ll_time);
		ll_price = (LinearLayout) findViewById(R.id.ll_price);
		ll_place = (LinearLayout) findViewById(R.id.ll_place);
		ll_name = (LinearLayout) findViewById(R.id.ll_name);
		ll_age = (LinearLayout) findViewById(R.id.ll_age);
		ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
		ll_verify = (LinearLayout) findViewById(R.id.ll_verify);
		ll_pay = (LinearLayout) findViewById(R.id.ll_pay);
		
		ll_pay.setVisibility(View.VISIBLE);

		radioMale.setOnClickListener(this);
		radioFemale.setOnClickListener(this);
		tv_verify.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
		ll_time.setOnClickListener(this);
		ll_price.setOnClickListener(this);
		ll_place.setOnClickListener(this);
		ll_name.setOnClickListener(this);
		ll_age.setOnClickListener(this);
		ll_phone.setOnClickListener(this);
		ll_verify.setOnClickListener(this);
		ll_pay.setOnClickListener(this);
	}

	private void initData() {
		if(doctorInfo!=null){
			tv_title.setText("预约专家");
			// The updatetime query suffix changes the image URL whenever the record changes.
			ImageLoaderUtils.displayImage("http://portal-images.example/" + doctorInfo.uuid+"?"+doctorInfo.updatetime,iv_image, R.drawable.pic_nomal);
			tv_doctor_name.setText(doctorInfo.name);
			tv_hospital.setText(doctorInfo.orgnization);
			tv_doctorType.setText(doctorInfo.title);
			tv_skill.setText(doctorInfo.skill);
		}else if(groupInfo!=null){
			tv_title.setText("预约重点科室");
			ImageLoaderUtils.displayImage("http://portal-images.example/" + groupInfo.uuid+"?"+groupInfo.updatetime,iv_image, R.drawable.pic_nomal);
			tv_doctor_name.setText(groupInfo.orgnization);
			tv_hospital.setText(groupInfo.area);
			// A team has no title or skill, so those rows are hidden instead of being left blank.
			tv_doctorType.setVisibility(View.GONE);
			tv_skill.setVisibility(View.GONE);
		}
		tv_time.setText(OthersUtils.getWeekDateTime(info.date, info.time));
		tv_price.setText(info.price+"元");
		tv_place.setText(info.address);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_pay:
			Intent payIntent = new Intent(mContext, StringDialogActivity.class);
			payIntent.putExtra("title", "付款方式");
			payIntent.putExtra("value", pay_value);
			payIntent.putExtra("arr", arr);
			startActivityForResult(payIntent, 1);
			break;
		case R.id.bt_submit:
			submit();
			break;
		case R.id.ll_phone:
			et_phone.requestFocus();
			im.showSoftInput(et_phone, InputMethodManager.SHOW_FORCED);
			break;
		case R.id.ll_name:
			et_name.requestFocus();
			im.showSoftInput(et_name, InputMethodManager.SHOW_FORCED);
			break;
		case R.id.radioMale:
			sex = "male";
			break;
		case R.id.radioFemale:
			sex = "female";
			break;
		case R.id.ll_age:
			Intent intent_age = new Intent(mContext,SelectedAgeDialogActivity.class);
			// With no age chosen yet, the picker opens at 0; otherwise age holds digits written by
			// onActivityResult, so parseInt succeeds.
			if (TextUtils.isEmpty(age)) {
				intent_age.putExtra("value", 0);
			} else {
				intent_age.putExtra("value", Integer.parseInt(age));
			}
			startActivityForResult(intent_age, 0);
			break;
		case R.id.tv_verify:
			getVerify();
			break;
		case R.id.ll_verify:
			et_verify.requestFocus();
			im.showSoftInput(et_verify, InputMethodManager.SHOW_FORCED);
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the age picker, 1 the payment picker and 10 the payment screen; each
		// branch needs a non-null data intent.
		if (requestCode == 0 && data != null) {
			age = String.valueOf(data.getIntExtra("number", 0));
			tv_age.setText(age+"岁");
		} else if (requestCode == 1 && data != null) {
			pay_value = data.getStringExtra("value");
			// A returned label with no match in arr leaves pay_type and tv_pay unchanged.
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].equalsIgnoreCase(pay_value)) {
					pay_type = arr_type[i];
					tv_pay.setText(pay_value);
					break;
				}
			}
		}else if(requestCode==10&&resultCode==RESULT_OK&&data!=null){
			Intent intent=new Intent();
			setResult(10, intent);
			finish();
		}
	}

	/**
	 * Receives the Messages queued by requestData; nothing is done once the activity is finishing,
	 * so views are never touched after that point.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				String json = msg.obj.toString();
				Object obj;
				switch (msg.what) {
				// The countdown was already started when the request went out, so a successful
				// reply only shows a toast.
				case msg_verify:
					obj = onHandleErrorMessage(ParserManager.getSubmitParser(json));
					if (obj != null) {
						String result = obj.toString();
						if ("true".equals(result)) {
							ToastUtil.show(mContext, "验证码已发送", true);
						}
					}
					break;
				case msg_submit:
					dismissDialogFragment();
					obj = onHandleErrorMessage(ParserManager.getYuyueParser(json));
					if (obj != null) {
						// An empty charge in result[2] means there is nothing to pay and the
						// booking is already complete; otherwise result[1] (the booking id) and
						// the charge go to the payment screen.
						String[] result = (String[]) obj;
						if("".equalsIgnoreCase(result[2])){
							showCurstomDialog();
						}else{
							Intent intent_pay = new Intent(mContext, SubscribePayActivity.class);
							intent_pay.putExtra("flag", "1");
							if(doctorInfo!=null){
								intent_pay.putExtra("doctorInfo",doctorInfo);
							}else if(groupInfo!=null){
								intent_pay.putExtra("groupInfo",groupInfo);
							}
							intent_pay.putExtra("_id", result[1]);
							intent_pay.putExtra("charge", result[2]);
							intent_pay.putExtra("pay_status", "new");
							intent_pay.putExtra("pay_time",OthersUtils.getWeekDateTime(info.date, info.time));
							// The creation time is the device clock in milliseconds when the reply
							// arrives, not a server value.
							intent_pay.putExtra("createtime", String.valueOf(Calendar.getInstance().getTimeInMillis()));
							startActivityForResult(intent_pay, 10);
						}
					}
					break;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from writing to tv_verify after the activity is
		// destroyed.
		if (downTimer != null) {
			downTimer.cancel();
		}
	}

	/**
	 * Checks the phone number, asks the server to send an SMS code and locks the button behind a
	 * 60-second countdown. A response with one of two rate-limit codes, or a network failure,
	 * cancels the countdown early.
	 */
	private void getVerify() {
		phone = et_phone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			ToastUtil.show(mContext, "手机号不能为空", true);
		} else if (!isMobileNO(phone)) {
			ToastUtil.show(mContext, "无此手机号", true);
		} else {
			String url = "http://203.0.113.1/sms/yuyuecode";
			Map<String, String> map = new HashMap<String, String>();
			map.put("to", phone);
			Message msg = handler.obtainMessage();
			msg.what = msg_verify;
			requestData(Request.Method.POST, url, map, msg);
			
			// Disabling the label stops a second request and a second timer from starting while
			// the countdown is running.
			tv_verify.setEnabled(false);
			// It ticks every 1000 ms for 60000 ms; with 59000 ms left, the label reads "剩余59秒".
			downTimer=new CountDownTimer(60000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					tv_verify.setText("剩余" + millisUntilFinished / 1000 + "秒");
				}

				@Override
				public void onFinish() {
					tv_verify.setEnabled(true);
					tv_verify.setText("获取验证码");
				}
			};
			downTimer.start();
		}
	}

	/**
	 * Checks the fields in a fixed order and shows a toast for only the first one missing: name,
	 * sex, age, phone, code, payment. Only when all are present does it show the progress dialog
	 * and post the booking.
	 */
	public void submit() {
		name = et_name.getText().toString().trim();
		phone = et_phone.getText().toString().trim();
		verify = et_verify.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			ToastUtil.show(mContext, "患者姓名不能为空", true);
		} else if (TextUtils.isEmpty(sex)) {
			ToastUtil.show(mContext, "性别必须选择一个", true);
		} else if (TextUtils.isEmpty(age)) {
			ToastUtil.show(mContext, "年龄不能为空", true);
		} else if (TextUtils.isEmpty(phone)) {
			ToastUtil.show(mContext, "手机号不能为空", true);
		} else if (TextUtils.isEmpty(verify)) {
			ToastUtil.show(mContext, "验证码不能为空", true);
		} else if(TextUtils.isEmpty(pay_type)){
			ToastUtil.show(mContext, "请选择付款方式", true);
		} else {
			showDialogFragment("");

			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", uuid);
			
			// The server receives "did" for an expert or "gid" for a team, never both.
			if(doctorInfo!=null){
				map.put("did", doctorInfo.uuid);
			}else if(groupInfo!=null){
				map.put("gid", groupInfo.uuid);
			}
			
			map.put("date",info.date);
			map.put("time",info.time);
			map.put("address",info.address);
			map.put("name", name);
			map.put("age", age);
			map.put("sex", sex);
			map.put("phone", phone);
			map.put("price",info.price);
			map.put("verify", verify);
			map.put("channel", pay_type);

			Message msg = handler.obtainMessage();
			msg.what = msg_submit;
			requestData(Request.Method.POST, "http://203.0.113.1/yuyue", map, msg);
		}
	}

	@Override
	public Object onHandleErrorMessage(Object object) {
		dismissDialogFragment();

		if (object == null) {
			return null;
		} else if (object instanceof ErrorInfo) {
			ErrorInfo errorInfo = (ErrorInfo) object;
			// For these two codes the countdown is stopped and the button restored, so the user
			// can request a code again.
			if ("E0100024".equalsIgnoreCase(errorInfo.code)||"E0100025".equalsIgnoreCase(errorInfo.code)) {
				ToastUtil.show(mContext, "验证码发送过于频繁", true);
				
				if(downTimer!=null){
					downTimer.cancel();
					tv_verify.setEnabled(true);
					tv_verify.setText("获取验证码");
				}
			}else if("E010003A".equalsIgnoreCase(errorInfo.code)){
				ToastUtil.show(mContext, "此时间段的医生已预约过", true);
			}
			return null;
		}
		return object;
	}

	@Override
	public void onErrorResponse(final VolleyError error) {
		// Marshalled onto the UI thread because it dismisses the dialog and changes views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialogFragment();
				// msgOf recovers the Message attached to the failed request, so the failure is
				// handled by what it was tagged with.
				switch (MyStringRequest.msgOf(error).what) {
				case msg_verify:
					ToastUtil.show(mContext, "验证码发送失败", true);
					// A failed SMS request unlocks the button at once rather than making the user
					// wait out the 60 seconds.
					if(downTimer!=null){
						downTimer.cancel();
						tv_verify.setEnabled(true);
						tv_verify.setText("获取验证码");
					}
					break;
				case msg_submit:
					ToastUtil.show(mContext, "预约数据失败", true);
					break;
				}
			}
		});
	}

	public boolean isMobileNO(String mobiles) {
		return OthersUtils.isMobileNO(mobiles);
	}
	
	/**
	 * Shown when the booking needed no payment; closing it returns result code 10 to the caller
	 * and finishes.
	 */
	public void showCurstomDialog() {
		dialog = new CurstomAlertDiaLog(mContext, R.style.MyDialog,"预约成功,您可到  我的预约  里查看",new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				
				Intent intent=new Intent();
				setResult(10, intent);
				finish();
			}
		});
		dialog.show();
	}
}
