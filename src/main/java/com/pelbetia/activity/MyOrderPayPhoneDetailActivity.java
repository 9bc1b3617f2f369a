/*
 * Shows one phone-consultation order, received as the "info" extra, and lets the user pay for it.
 * initView binds the widgets. initData fills in the doctor or group, the price, the rating, a
 * short order number, the status and a QR code built from the shown text. getPhoneYuyue then
 * fetches the booked call slot, and handler writes it over the pay-time text. The pay button calls
 * getChargeInfo, whose reply opens PaymentListActivity for result. A result that carries data
 * hides the button and fetches the booking again.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelbetia.info.ChargeInfo;
import com.pelbetia.info.OrderListInfo;
import com.pelbetia.info.PhoneYuyueInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.OthersUtils;
import com.pelbetia.utils.TextContentUtils;
import com.pelbetia.utils.TimeUtils;
import com.pelbetia.utils.ToastUtil;

import java.text.DecimalFormat;

import org.json.JSONObject;

import zjtr.client.android.R;

public class MyOrderPayPhoneDetailActivity extends BaseActivity implements View.OnClickListener{


	private ImageView iv_home,iv_back,iv_image, iv_qr;
	private TextView tv_title;
	private RatingBar rg_bar;
	private TextView tv_name, tv_hospital, tv_price, tv_buy, tv_paynumber, tv_pay_time, tv_status,tv_doctorType,tv_content;
	private Button bt_question, bt_pay;
	private OrderListInfo info;
	private String tizhi;
	/**
	 * Request code for the payment screen, checked in onActivityResult.
	 */
	private static final int result_3 = 103;

	/**
	 * 24 half-hour call slots from 9:30 to 21:00, indexed by transform.
	 */
	private String [] arr = {"9:30","10:00","10:30","11:00","11:30","12:00","12:30","13:00","13:30","14:00","14:30","15:00","15:30","16:00","16:30","17:00","17:30","18:00","18:30","19:00","19:30","20:00","20:30","21:00"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay_detail);
		info = (OrderListInfo) getIntent().getSerializableExtra("info");
		tizhi = getIntent().getStringExtra("tizhi");
		initView();
		// initData must run before getPhoneYuyue. The booking reply overwrites tv_pay_time, and
		// the QR code keeps the pay time read while initData ran.
		initData();
		getPhoneYuyue();		

	}

	// 初始化界面
	private void initView() {
		iv_home = (ImageView) findViewById(R.id.iv_home);
		iv_home.setOnClickListener(this);
		if(activityCount >= 3 || activityCount == -1){
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("我的订单");
		iv_image = (ImageView) findViewById(R.id.iv_image);
		iv_image.setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_hospital = (TextView) findViewById(R.id.tv_hospital);
		tv_doctorType=(TextView)findViewById(R.id.tv_doctorType);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_buy = (TextView) findViewById(R.id.tv_buy);
		rg_bar = (RatingBar) findViewById(R.id.rg_bar);
		tv_content=(TextView)findViewById(R.id.tv_content);
		tv_paynumber = (TextView) findViewById(R.id.tv_paynumber);
		tv_pay_time = (TextView) findViewById(R.id.tv_pay_time);
		tv_status = (TextView) findViewById(R.id.tv_status);
		iv_qr = (ImageView) findViewById(R.id.iv_qr);
		bt_question = (Button) findViewById(R.id.bt_question);
		bt_question.setOnClickListener(this);
		bt_pay = (Button) findViewById(R.id.bt_pay);
		bt_pay.setOnClickListener(this);
	}

	//数据初始化
	private void initData() {
		String url = "http://portal-images.example/"+info.doctorInfo.uuid+"?"+info.doctorInfo.updatetime;
		ImageLoaderUtils.displayImage(url, iv_image, R.drawable.pic_nomal);
		// A non-empty gid takes priority over did here. When both are empty, the name and hospital
		// fields keep their layout text.
		if(!TextUtils.isEmpty(info.gid)){
			tv_name.setText(info.doctorInfo.orgnization);
			tv_hospital.setText(info.doctorInfo.area);
			tv_doctorType.setVisibility(View.GONE);
		}else if(!TextUtils.isEmpty(info.did)){
			tv_name.setText(info.doctorInfo.name);
			tv_hospital.setText(info.doctorInfo.orgnization);
			if(TextUtils.isEmpty(info.doctorInfo.title)){
				tv_doctorType.setVisibility(View.GONE);
			}else{
				tv_doctorType.setText(info.doctorInfo.title);
			}
		}
		
		try {
			String str_price = info.doctorInfo.price;
			// The price string is divided by 100, and "#.##" drops trailing zeros: "1250" shows as
			// ￥12.5. A value that does not parse leaves the price field unchanged.
			float price = (float) (Float.parseFloat(str_price) / 100.0);
			
			DecimalFormat df = new DecimalFormat("#.##");
			tv_price.setText("￥"+df.format(price));
		} catch (Exception e) {
			
		}
		tv_buy.setText(info.doctorInfo.bought + "人购买");
		try {
			float rate = 0;
			if(!TextUtils.isEmpty(info.doctorInfo.rated)&&!TextUtils.isEmpty(info.doctorInfo.rate)){
				if(Integer.parseInt(info.doctorInfo.rated) != 0){
					// The star rating is the total rate divided by the rated count, for example 45
					// / 10 = 4.5. An empty field, a zero count or a parse error leaves it at 0 or
					// unset.
					rate = Integer.parseInt(info.doctorInfo.rate) / Float.parseFloat(info.doctorInfo.rated);
				}
			}
			rg_bar.setRating(rate);
		} catch (Exception e) {

		}
		tv_content.setText(info.doctorInfo.skill);
		// Only the first 6 characters of the order id are shown. An id of 6 or fewer characters is
		// shown whole.
		if (!TextUtils.isEmpty(info._id) && info._id.length() > 6) {
			String paynumber = info._id.substring(0, 6);
			tv_paynumber.setText(paynumber);
		} else {
			tv_paynumber.setText(info._id);
		}
		tv_pay_time.setText(TimeUtils.millisToDate(info.updatetime));
		// new：（支付后没有预约）待问诊；
		// inprocess；（预约过）问诊中；
		// complete;(完成)
		if ("new".equalsIgnoreCase(info.status)) {
			tv_status.setText("待咨询");
		} else if ("inprocess".equalsIgnoreCase(info.status)) {
			tv_status.setText("咨询中");
		} else if ("complete".equalsIgnoreCase(info.status)) {
			tv_status.setText("已完成");
		}

		try {
			// The QR text is read back from the three views just filled, at 200 dp square. Any
			// failure leaves iv_qr empty.
			String result = "订单号：" + tv_paynumber.getText().toString() + "\n" + "下订单日期：" + tv_pay_time.getText().toString()
					+ "\n" + "订单状态：" + tv_status.getText().toString();
			iv_qr.setImageBitmap(OthersUtils.CreateTwoDCode(result, TextContentUtils.Dp2Px(mContext, 200), TextContentUtils.Dp2Px(mContext, 200)));
		} catch (Exception e) {
		}
		
		bt_question.setVisibility(View.GONE);
		
		// A pay status other than new or complete leaves the pay button as the layout set it.
		if ("new".equalsIgnoreCase(info.paystatus)) {
			bt_pay.setVisibility(View.VISIBLE);
		}else if("complete".equalsIgnoreCase(info.paystatus)){
			bt_pay.setVisibility(View.GONE);
		}
	}

	private static final int refresh_flag = 1;
	private static final int refresh_flag_2 = 2;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				dismissDialogFragment();
				String json = msg.obj.toString();
				switch (msg.what) {
				case refresh_flag:
					// 刷新

					Object object = onHandleErrorMessage(ParserManager.getPhoneYuyue(json));
					if (null != object) {
						// This local info hides the order field for the rest of this case only.
						PhoneYuyueInfo info = (PhoneYuyueInfo) object;
						tv_pay_time.setText(transform(info));
					}
					break;
				case refresh_flag_2:
					try {
						JSONObject obj = new JSONObject(json);
						String charge = obj.optString("charge");
						ChargeInfo chargeInfo = new Gson().fromJson(charge,ChargeInfo.class);
						Intent intent = new Intent(mContext, PaymentListActivity.class);
						intent.putExtra("charge", charge);
						intent.putExtra("f_type", 4);
						intent.putExtra("payType", chargeInfo.channel);
						// did is checked before gid here, the opposite of the order used in
						// initData.
						if(!TextUtils.isEmpty(info.did)){
							intent.putExtra("did", info.did);
						}else if(!TextUtils.isEmpty(info.gid)){
							intent.putExtra("gid", info.gid);
						}
						startActivityForResult(intent, result_3);
					} catch (Exception e) {
						ToastUtil.show(mContext, "付款失败", true);
					}
					
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_pay:
			getChargeInfo();
			break;
		case R.id.iv_image:// 电话咨询详情
			Intent detail = new Intent(mContext, TelephoneDetailActivity.class);
			detail.putExtra("did", info.did);
			detail.putExtra("gid", info.gid);
			startActivity(detail);
			break;
		case R.id.iv_home:
			screenManager.backMainActivity();
			break;
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}

	private String transform(PhoneYuyueInfo info) {
		String date = info.date;
		if(!TextUtils.isEmpty(date)&&date.length()==8){
			String year = date.substring(0, 4);
			String month = date.substring(4, 6);
			String day = date.substring(6);
			date = year +"年"+month+"月"+day+"日";
		}
		
		String time = "";
		
		try {
			// The slot is found from the length of the binary form of time. For example, 8 is
			// "1000", length 4, so arr[2] = "10:30". 0 and 1 give length 1 and 2 gives length 2,
			// and all of these map to arr[0].
			time = Integer.toBinaryString(Integer.parseInt(info.time));
		} catch (Exception e) {
			
		}
		
		// Only values from 0 up to 2^25 - 1 give an index inside arr. An unparsable value leaves
		// time empty, so only the date is returned.
		if(time.length()==1){
			time = arr[0];
		}else if(time.length()>1){
			time = arr[time.length()-2];
		}
		
		return date + " " + time;
	}
	
	// 获取电话预约时间
	private void getPhoneYuyue() {
		// 开启转圈
		showDialogFragment("");
		Message message = handler.obtainMessage();
		message.what = refresh_flag;
		String url = "http://203.0.113.10/query/call_yuyue/"+uuid+"/"+info._id;
		requestData(Request.Method.GET, url, null, message);
	
	}
	
	private void getChargeInfo() {
		showDialogFragment("");
		String url = "http://203.0.113.10/query/order/"+uuid+"/"+info._id;
		Message message = handler.obtainMessage();
		message.what = refresh_flag_2;
		requestData(Request.Method.GET, url, null, message);
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
	}

	@Override
	public Object onHandleErrorMessage(Object object) {
		return super.onHandleErrorMessage(object);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any returned Intent counts as a successful payment. After a success the booking is
		// fetched again to refresh the shown slot.
		if (requestCode == result_3 && data != null) {
			ToastUtil.show(mContext, "付款成功", true);
			bt_pay.setVisibility(View.GONE);
			getPhoneYuyue();
		} else if (requestCode == result_3 && data == null) {
			bt_pay.setVisibility(View.VISIBLE);
		}
	}
}
