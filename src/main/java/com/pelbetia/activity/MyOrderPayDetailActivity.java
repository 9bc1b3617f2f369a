/*
 * Shows one order passed in as the serializable "info" extra: provider picture and details, price,
 * rating, a shortened order number, time, status and a QR code built from those texts. The pay
 * status picks which of the two action buttons is visible. Paying opens PaymentListActivity for
 * result, and any returned data swaps the buttons. Asking queries the server for the order's
 * conversation; the reply comes through handler, which opens the existing chat or a new
 * consultation form and then closes this screen.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.pelbetia.info.OrderListInfo;
import com.pelbetia.info.OrderMessageInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.OthersUtils;
import com.pelbetia.utils.TextContentUtils;
import com.pelbetia.utils.TimeUtils;

import java.text.DecimalFormat;

import zjtr.client.android.R;

public class MyOrderPayDetailActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private ImageView iv_back, iv_home, iv_image, iv_qr;
	private TextView tv_title, tv_name, tv_hospital, tv_doctorType, tv_price,
			tv_buy, tv_content, tv_paynumber, tv_pay_time, tv_status;
	private RatingBar rg_bar;
	private Button bt_question, bt_pay;
	private OrderListInfo info;
	private String tizhi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay_detail);
		info = (OrderListInfo) getIntent().getSerializableExtra("info");
		tizhi = getIntent().getStringExtra("tizhi");
		initView();
		initData();
	}

	private void initView() {
		iv_home = (ImageView) findViewById(R.id.iv_home);
		iv_home.setOnClickListener(this);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("我的订单");
		iv_image = (ImageView) findViewById(R.id.iv_image);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_hospital = (TextView) findViewById(R.id.tv_hospital);
		tv_doctorType = (TextView) findViewById(R.id.tv_doctorType);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_buy = (TextView) findViewById(R.id.tv_buy);
		rg_bar = (RatingBar) findViewById(R.id.rg_bar);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_paynumber = (TextView) findViewById(R.id.tv_paynumber);
		tv_pay_time = (TextView) findViewById(R.id.tv_pay_time);
		tv_status = (TextView) findViewById(R.id.tv_status);
		iv_qr = (ImageView) findViewById(R.id.iv_qr);
		bt_question = (Button) findViewById(R.id.bt_question);
		bt_question.setOnClickListener(this);
		bt_pay = (Button) findViewById(R.id.bt_pay);
		bt_pay.setOnClickListener(this);
	}

	private void initData() {
		// Appending updatetime as a query string makes the URL change whenever the order's
		// updatetime does.
		String imgUrl = "http://images.example/" + info.doctorInfo.uuid;
		String url = imgUrl + "?" + info.updatetime;
		ImageLoaderUtils.displayImage(url, iv_image, R.drawable.pic_nomal);
		// gid is tested first, so an order with both gid and did is shown as a group order:
		// organisation as name, area as subtitle, no title line.
		if (!TextUtils.isEmpty(info.gid)) {
			tv_name.setText(info.doctorInfo.orgnization);
			tv_hospital.setText(info.doctorInfo.area);
			tv_doctorType.setVisibility(View.GONE);
		}else if (!TextUtils.isEmpty(info.did)) {
			tv_name.setText(info.doctorInfo.name);
			tv_hospital.setText(info.doctorInfo.orgnization);
			if (TextUtils.isEmpty(info.doctorInfo.title)) {
				tv_doctorType.setVisibility(View.GONE);
			}else {
				tv_doctorType.setText(info.doctorInfo.title);
			}
		}
		try {
			String strTemp =  info.doctorInfo.price;  
			// The price string is in hundredths: "1999" shows as 19.99 and "2000" as 20, since the
			// pattern drops zero decimals. A value that fails to parse leaves the price text
			// unchanged.
			float f = Float.parseFloat(strTemp);  
			f = (float) (f/100.0);
	        DecimalFormat df = new DecimalFormat("#.##");  
			tv_price.setText("￥"+df.format(f));
		} catch (Exception e) {}
		tv_buy.setText(info.doctorInfo.bought+"人购买");
		
		float stars= 0F;
		try {
			// Rating is rate divided by rated, e.g. rate "45" and rated "10" give 4.5 stars; an
			// empty rated or a rated of 0 gives 0, and a parse failure skips setRating.
			if (!TextUtils.isEmpty(info.doctorInfo.rated)
					&&!TextUtils.isEmpty(info.doctorInfo.rate)
					&&Integer.parseInt(info.doctorInfo.rated) != 0) {
				stars = Integer.parseInt(info.doctorInfo.rate)/Float.parseFloat(info.doctorInfo.rated);
			}
			rg_bar.setRating(stars);
		} catch (Exception e) {}
		tv_content.setText(info.doctorInfo.skill);
		// Only the first six characters are shown, e.g. "a1b2c3d4" becomes "a1b2c3"; shorter or
		// empty ids are shown as they are.
		if (!TextUtils.isEmpty(info._id)&&info._id.length()>6) {
			String temp = info._id.substring(0, 6);
			tv_paynumber.setText(temp);
		}else {
			tv_paynumber.setText(info._id);
		}
		tv_pay_time.setText(TimeUtils.millisToDate(info.updatetime));
		// Other status values leave the status text as laid out.
		if ("new".equalsIgnoreCase(info.status)) {
			tv_status.setText("待咨询");
		}else if ("inprocess".equalsIgnoreCase(info.status)) {
			tv_status.setText("咨询中");
		}else if ("complete".equalsIgnoreCase(info.status)) {
			tv_status.setText("已完成");
		}
		String s;
		try {
			// Built from the texts already set above, so it must run after them; the code is 200
			// dp square and a failure leaves the image empty.
			s = "订单号："+ tv_paynumber.getText().toString()
					+"\n下订单日期："+tv_pay_time.getText().toString()
					+"\n订单状态："+ tv_status.getText().toString();
			Bitmap bitmap = OthersUtils.CreateTwoDCode(s,
					TextContentUtils.Dp2Px(mContext, 200.0F),
					TextContentUtils.Dp2Px(mContext, 200.0F));
			iv_qr.setImageBitmap(bitmap);
		} catch (Exception e) {}
		
		// Other pay status values keep the layout's own button visibility.
		if ("new".equalsIgnoreCase(info.paystatus)) {
			bt_question.setVisibility(View.GONE);
			bt_pay.setVisibility(View.VISIBLE);
		} else if ("complete".equalsIgnoreCase(info.paystatus)) {
			bt_question.setVisibility(View.VISIBLE);
			bt_pay.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_question:
			getMsgId();
			break;
		case R.id.bt_pay:
			Intent intent = new Intent(mContext, PaymentListActivity.class);
			intent.putExtra("did", info.doctorInfo.uuid);
			intent.putExtra("f_type", 2);
			// Request code 2 is the one onActivityResult checks.
			startActivityForResult(intent, 2);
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code and non-null data are checked; resultCode is ignored.
		if (requestCode == 2&&data!=null) {
			bt_question.setVisibility(View.VISIBLE);
			bt_pay.setVisibility(View.GONE);
		}
	}
	
	private void getMsgId() {
		showDialogFragment("");
		String url = "http://203.0.113.10/query/order/message/"+uuid+"/"+info._id;
		// handleMessage expects msg.obj to hold the response text.
		Message msg = handler.obtainMessage();
		requestData(Method.GET, url, null, msg);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies arriving after the screen starts closing are ignored.
			if (!isFinishing()) {
				dismissDialogFragment();
				String json = msg.obj.toString();
				Object obj = ParserManager.getOrderMessageParser(json);
				obj = onHandleErrorMessage(obj);
				if (obj != null) {
					OrderMessageInfo messageInfo = (OrderMessageInfo) obj;
					// An empty msgid means no conversation exists yet, so a new consultation form
					// is opened; did is checked before gid here, the reverse of initData.
					if (TextUtils.isEmpty(messageInfo.msgid)) {
						if (!TextUtils.isEmpty(info.did)) {//咨询医生
							Intent intent = new Intent(mContext, AskDoctorSubmitActivity.class);
							intent.putExtra("doctorInfo", info.doctorInfo);
							intent.putExtra("flag", 2);
							intent.putExtra("payid", info._id);
							startActivity(intent);
						}else if (!TextUtils.isEmpty(info.gid)) {
							Intent intent = new Intent(mContext, AskGroupSubmitActivity.class);
							intent.putExtra("flag", 2);
							intent.putExtra("payid", info._id);
							intent.putExtra("groupid", info.gid);
							intent.putExtra("title", info.doctorInfo.orgnization);
							startActivityForResult(intent, 3);
						}
					}else {
						Intent intent = new Intent(mContext, ChatActivity.class);
						intent.putExtra("msgId", messageInfo.msgid);
						startActivity(intent);
					}
					// Closes after any successful parse, whichever screen was started.
					finish();
				}
			}
		}
	};

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		super.onErrorResponse(volleyError);
	}

	@Override
	public Object onHandleErrorMessage(Object obj) {
		return super.onHandleErrorMessage(obj);
	}

}
