/*
 * Shows one appointment order for a doctor or key department, filling the header, order number,
 * status and a QR code from Intent extras, and lets an unpaid order be paid or cancelled. Network
 * calls go through requestData with a Message from the shared handler, whose what code
 * (cancel_Reserve or get_charge) selects how the response text is handled. Paying opens
 * PaymentListActivity with request code 2; a returned result marks the order paid on screen and
 * sets payFlag so back navigation reports RESULT_OK. For a new order, a one-second Timer counts
 * down an hour from createtime and cancels itself when time runs out, the activity finishes, or
 * onDestroy runs.
 */
package com.pelbetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.OthersUtils;
import com.pelbetia.utils.TextContentUtils;
import com.pelbetia.utils.ToastUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import zjtr.client.android.R;

public class SubscribePayActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_count_down;

	private ImageView iv_back;

	/**
	 * 标题
	 */
	private TextView tv_title;

	/**
	 * 头像
	 */
	private ImageView iv_image; 

	/**
	 * 医生姓名
	 */
	private TextView tv_doctor_name;

	/**
	 *  医院
	 */
	private TextView tv_hospital;

	/**
	 * 医生类型
	 */
	private TextView tv_doctorType;

	/**
	 * 擅长
	 */
	private TextView tv_skill;
	
	/**
	 * Hidden in initView and made visible only by the countdown while an hour or less remains;
	 * hidden again when the countdown ends or payment returns.
	 */
	private LinearLayout ll_bottom;

	/**
	 * 预约函编号
	 */
	private TextView tv_paynumber;
	
	/**
	 *下预约单时间 
	 */
	private TextView tv_pay_time;
	
	/**
	 * 预约状态
	 */
	private TextView tv_status;
	
	/**
	 * 二维码
	 */
	private ImageView iv_qr;
	
	/**
	 * 付款
	 */
	private Button bt_pay;
	
	/**
	 * 取消预约
	 */
	private Button bt_cancel_sub;

	/**
	 * Message what codes that let the single handler tell a cancel response from a charge query
	 * response.
	 */
	private static final int cancel_Reserve = 1;
	
	/**
	 * 已付款标记，返回时回传结果
	 */
	private int payFlag = 0;
	
	private String flag = "";
	
	/**
	 * Appointment id sent as the uuid parameter when cancelling; at most its first six characters
	 * are shown as the order number.
	 */
	private String _id;

	private AskDoctorExpertInfo doctorInfo;

	private GroupExpertInfo groupInfo;
	
	/**
	 * Order id used in the charge query path and written into the QR text.
	 */
	private String payid;
	private String pay_time;
	private String pay_status;//预约单状态
	
	/**
	 * When empty, paying first asks the server for a charge value; when supplied through extras,
	 * payment opens directly.
	 */
	private String charge;//付款凭证
	
	/**
	 * Order creation time as epoch milliseconds in a decimal string; countDown measures the
	 * one-hour payment window from it.
	 */
	private String createtime;
	
	private static final int get_charge = 2;

	/**
	 * Runs on the main thread for every response and returns early if the activity is finishing,
	 * so no views or dialogs are touched after close; otherwise it first dismisses the progress
	 * dialog shown by the request methods.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			dismissDialogFragment();
			String response = msg.obj.toString();
			switch (msg.what) {
			case cancel_Reserve:
				// The screen closes only when the parsed value's string form equals "true"
				// ignoring case; any other non-null value leaves it open with no message.
				Object data = onHandleErrorMessage(ParserManager.getSubmitParser(response));
				if (data != null) {
					if ("true".equalsIgnoreCase(String.valueOf(data))) {
						setResult(RESULT_OK, new Intent());
						finish();
						ToastUtil.show(mContext, "已取消预约", true);
					}
				} else {
					ToastUtil.show(mContext, "取消预约失败", true);
				}
				break;
			case get_charge:
				try {
					// Malformed JSON lands in the catch below and shows the same failure toast as
					// an empty charge field.
					JSONObject object = new JSONObject(response);
					String chargeValue = object.optString("charge");
					if (TextUtils.isEmpty(chargeValue)) {
						ToastUtil.show(mContext, "付款失败", true);
					} else {
						Intent intent = new Intent(mContext, PaymentListActivity.class);
						intent.putExtra("charge", chargeValue);
						// This path adds f_type 4, while the direct path in onClick passes only
						// the charge; both use request code 2 so onActivityResult handles the
						// return.
						intent.putExtra("f_type", 4);
						startActivityForResult(intent, 2);
					}
				} catch (Exception e) {
					ToastUtil.show(mContext, "付款失败", true);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flag = getIntent().getStringExtra("flag");
		_id = getIntent().getStringExtra("_id");
		doctorInfo = (AskDoctorExpertInfo) getIntent().getSerializableExtra("doctorInfo");
		groupInfo = (GroupExpertInfo) getIntent().getSerializableExtra("groupInfo");
		payid = getIntent().getStringExtra("payid");
		pay_time = getIntent().getStringExtra("pay_time");
		pay_status = getIntent().getStringExtra("pay_status");
		charge = getIntent().getStringExtra("charge");
		createtime = getIntent().getStringExtra("createtime");
		setContentView(R.layout.activity_subscribe_specialist);
		initView();
		initData();
	}

	private void initView() {
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home shortcut is made visible only when activityCount is at least 3 or equals -1;
		// otherwise it keeps its layout visibility.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_count_down = (TextView)findViewById(R.id.tv_count_down);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		tv_doctor_name = (TextView) findViewById(R.id.tv_doctor_name);
		tv_hospital = (TextView) findViewById(R.id.tv_hospital);
		tv_doctorType = (TextView) findViewById(R.id.tv_doctorType);
		tv_skill = (TextView) findViewById(R.id.tv_skill);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		ll_bottom.setVisibility(View.GONE);
		tv_paynumber = (TextView) findViewById(R.id.tv_paynumber);
		tv_pay_time = (TextView) findViewById(R.id.tv_pay_time);
		tv_status = (TextView) findViewById(R.id.tv_status);
		iv_qr = (ImageView) findViewById(R.id.iv_qr);
		bt_pay = (Button) findViewById(R.id.bt_pay);
		bt_pay.setOnClickListener(this);
		bt_cancel_sub = (Button) findViewById(R.id.bt_cancel_sub);
		bt_cancel_sub.setOnClickListener(this);
	}

	private void initData() {
		// doctorInfo takes precedence over groupInfo; an empty gvip means an individual doctor,
		// otherwise the record is shown like a key department with organization and area and no
		// title or skill rows.
		if (doctorInfo != null) {
			if (TextUtils.isEmpty(doctorInfo.gvip)) {
				tv_title.setText("预约医生");
				ImageLoaderUtils.displayImage("http://portal-images.example/"+doctorInfo.uuid+"?"+doctorInfo.updatetime, iv_image, R.drawable.pic_nomal); 
				tv_doctor_name.setText(doctorInfo.name);
				tv_hospital.setText(doctorInfo.orgnization);
				tv_doctorType.setText(doctorInfo.title);
				tv_skill.setText(doctorInfo.skill);
			} else {
				tv_title.setText("预约重点科室");
				ImageLoaderUtils.displayImage("http://portal-images.example/"+doctorInfo.uuid+"?"+doctorInfo.updatetime, iv_image, R.drawable.pic_nomal); 
				tv_doctor_name.setText(doctorInfo.orgnization);
				tv_hospital.setText(doctorInfo.area);
				tv_doctorType.setVisibility(View.GONE);
				tv_skill.setVisibility(View.GONE);
			}
		} else if (groupInfo != null) {
			tv_title.setText("预约重点科室");
			ImageLoaderUtils.displayImage("http://portal-images.example/"+groupInfo.uuid+"?"+groupInfo.updatetime, iv_image, R.drawable.pic_nomal);
			tv_doctor_name.setText(groupInfo.orgnization);
			tv_hospital.setText(groupInfo.area);
			tv_doctorType.setVisibility(View.GONE);
			tv_skill.setVisibility(View.GONE);
		}
		
		// _id must be non-null here; a longer id is cut to six characters, e.g. "a1b2c3d4" shows
		// as "a1b2c3".
		if (_id.length() > 6) {
			tv_paynumber.setText(_id.substring(0, 6));
		} else {
			tv_paynumber.setText(_id);
		}
		tv_pay_time.setText(pay_time);
		// Statuses match ignoring case; only "new" shows the pay and cancel buttons and starts the
		// countdown, and any other unmatched status leaves the label and buttons as laid out.
		if ("inprocess".equalsIgnoreCase(pay_status)) {
			tv_status.setText("进行中");
			tv_status.setTextColor(Color.parseColor("#ffae00"));
			bt_pay.setVisibility(View.GONE);
			bt_cancel_sub.setVisibility(View.GONE);
		} else if ("complete".equalsIgnoreCase(pay_status)) {
			tv_status.setText("已完成");
			bt_pay.setVisibility(View.GONE);
			bt_cancel_sub.setVisibility(View.GONE);
		} else if ("cancel".equalsIgnoreCase(pay_status)) {
			tv_status.setText("已取消");
			tv_status.setTextColor(Color.parseColor("#888888"));;
			bt_pay.setVisibility(View.GONE);
			bt_cancel_sub.setVisibility(View.GONE);
		} else if ("new".equalsIgnoreCase(pay_status)) {
			tv_status.setText("未付款");
			tv_status.setTextColor(Color.parseColor("#f90000"));
			bt_pay.setVisibility(View.VISIBLE);
			bt_cancel_sub.setVisibility(View.VISIBLE);
			countDown(createtime,SubscribePayActivity.this,tv_count_down);
		}
		try {
			// The QR text reuses the status label just set, so it follows the branch above; any
			// exception while building the code is caught and the image keeps its layout content.
			String text = "订单号：" + payid + "\n下订单日期：" + pay_time+ "\n订单状态：" + tv_status.getText().toString();
			iv_qr.setImageBitmap(OthersUtils.CreateTwoDCode(text, TextContentUtils.Dp2Px(mContext, 200.0F), TextContentUtils.Dp2Px(mContext, 200.0F)));
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_pay:
			// Without a charge the order is queried first and the handler opens payment; with one,
			// payment opens at once.
			if (TextUtils.isEmpty(charge)) {
				getChargeValue();
			} else {
				Intent intent = new Intent(mContext, PaymentListActivity.class);
				intent.putExtra("charge", charge);
				startActivityForResult(intent, 2);
			}
			
			break;
		case R.id.bt_cancel_sub:
			cancelReserve();
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-null data on request code 2 is treated as paid, whatever resultCode is; the
		// timer is stopped and payFlag set so onBackPressed reports RESULT_OK.
		if (requestCode == 2) {
			if (data != null) {	
				tv_status.setText("进行时");
				bt_cancel_sub.setVisibility(View.GONE);
				bt_pay.setVisibility(View.GONE);
				payFlag = 1;
				if (timer != null) {
					timer.cancel();
				}
				ll_bottom.setVisibility(View.GONE);
				tv_count_down.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (payFlag == 1) {
			setResult(RESULT_OK, new Intent());
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * 取消预约
	 */
	public void cancelReserve() {
		// The progress dialog shown here is dismissed by the handler when the response arrives.
		showDialogFragment("");
		String url = "http://203.0.113.10/yuyue/cancel";
		Map<String, String> params = new HashMap<String, String>();
		// uid carries the inherited uuid field and uuid carries this appointment's _id.
		params.put("uid", uuid);
		params.put("uuid", _id);
		Message message = handler.obtainMessage();
		message.what = cancel_Reserve;
		requestData(Request.Method.POST, url, params, message);
	}
	
	/**
	 * 获取付款凭证
	 */
	public void getChargeValue() {
		showDialogFragment("");
		// The path joins the inherited uuid and payid; the handler expects a JSON response with a
		// charge field.
		String url = "http://203.0.113.10/query/order/"+uuid+"/"+payid;
		Message message = handler.obtainMessage();
		message.what = get_charge;
		requestData(Request.Method.GET, url, null, message);
	}
	
	
	/**
	 * 倒计时
	 */
	
	private int  recLen  =  0 ;     
	private Timer timer =  null ;     

	@Override
    protected  void  onDestroy()  {     
             super .onDestroy();     
            // Cancelling here stops further ticks from posting view updates after destruction.
            if (timer !=  null )  {     
                timer.cancel();     
           }     
      }     
     
      /**  
        * 倒计时 
        *  
        * @param totalTime 
        * @param mActivity 
        * @param tv 
        */ 
      
       public   void  countDown( String totalTime, Activity mActivity,    TextView tv)  {   
   	    try {
    	 	// A value that does not parse as a long is swallowed by the catch below and no timer
    	 	// starts.
    	 	long curTime =  Long .parseLong(totalTime);//当前提交的时间
    	 	Calendar c = Calendar.getInstance();

			long nowtime = c.getTimeInMillis();
			
    	 	// recLen becomes seconds left of one hour, e.g. an order created 1200000 ms ago gives
    	 	// 1200 elapsed and 3600 - 1200 = 2400.
    	 	recLen = ( int ) ((nowtime - curTime)/1000);
    	 	recLen = 60*60 - recLen;
    	 
    		timer =  new  Timer();   
    		TimerTask task =  new  TimerTask()  {     
                 private  static  final  int  SECONDS_PER_HOUR =  60  * 60 ;     
                 private  static  final  int  SECONDS_PER_MINUTE =  60 ;     
                 private  int  minutes, seconds;
                 @Override     
                 public   void  run()  {     
                      // Ticks fire on the Timer thread, so the decrement and all view updates are
                      // posted to the UI thread.
                      mActivity.runOnUiThread( new  Runnable()  {     
              		  	@Override     
                        public   void  run()  {     
                               // The decrement happens before display, so starting from 2400 the
                               // first tick shows 39 minutes 59 seconds (2399 / 60 = 39, 2399 % 60
                               // = 59).
                               recLen--;   
                               minutes =  recLen / SECONDS_PER_MINUTE;     
                               seconds =  recLen % SECONDS_PER_MINUTE;     
                               if  (mActivity.isFinishing())  {     
                            	   timer.cancel();
                              }  else  if  (recLen <=  0 )  { 
                            	  //当时间等于0时退出
                            	  ll_bottom.setVisibility(View.GONE);
                                  tv.setVisibility(View.GONE);
                                  timer.cancel();    
                             }  else  if  (recLen <=  SECONDS_PER_MINUTE) {
                            	 ll_bottom.setVisibility(View.VISIBLE);
                                 tv.setVisibility(View.VISIBLE);
                            	 // In the last minute only seconds are shown, padded below 10,
                            	 // e.g. 7 shows as 07.
                            	 tv.setText("请在" + (recLen < 10? "0" +recLen: recLen) + "秒内支付");
                            } else  if  (recLen <=  SECONDS_PER_HOUR  && recLen > SECONDS_PER_MINUTE)  {
                            	 tv.setVisibility(View.VISIBLE);
                            	 ll_bottom.setVisibility(View.VISIBLE);
                                 tv.setText("请在" + (minutes < 10? "0" + minutes: minutes) + "分" + (seconds < 10? "0" + seconds: seconds) + "秒内支付");
                            }else{//当时间大于1小时时退出
                            	 // Reached when more than an hour remains, e.g. a createtime later
                            	 // than the device clock; the countdown is hidden and stopped.
                            	 ll_bottom.setVisibility(View.GONE);
                            	 tv.setVisibility(View.GONE);
                                 timer.cancel(); 
                            }     
                       }     
                 });     
            }     
          };     
          // The first tick comes after one second, then one every second at a fixed rate.
          timer.scheduleAtFixedRate(task,  1000 ,  1000 );    
   	    	
   	    }catch(Exception e) {
   	    	
   	    }
       }     
}
