/*
 * Lets the user pick a payment channel, obtains a charge from the server and hands it to the app's
 * WXPayEntryActivity for result 1. If the caller already supplied a charge, that charge is
 * launched straight away and no selection is needed. Otherwise a nonzero f_type first fetches the
 * product id and price, and the confirm button posts uid, product, channel and did to
 * order/charge. The handler passes the charge from the reply to the payment screen. While a charge
 * request is in flight, the confirm button's listener is detached; an error or any payment result
 * reattaches it so the order cannot be submitted twice.
 */
package com.pelbetia.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.utils.CurstomAlertDiaLog;
import com.pelbetia.utils.ToastUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import zjtr.client.android.R;

/**
 * 支付方式选择
 * 
 */
public class PaymentListActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;
	private Button bt_sure;
	/**
	 * This default is replaced by the payType extra in onCreate; an absent or empty extra then
	 * falls back to "wx".
	 */
	private String payType = "alipay";
	private String vip = "", productValue = "";
	private TextView tv_price, tv_title;
	private RadioGroup rg;
	private String did;
	private String gid;
	private String charge;
	private int f_type = 0;// 支付类型 2提问，3群提问，4拨打电话
	private String group_price;
	private CurstomAlertDiaLog dialog;
	private RadioButton rb_wx, rb_zhifubao, rb_yinlian;
	/**
	 * Used as Message.what to route replies in the handler: getcharge for order/charge and
	 * getproduct for the product query.
	 */
	private static final int getcharge = 1;
	private static final int getproduct = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vip = getIntent().getStringExtra("vip");
		did = getIntent().getStringExtra("did");
		gid = getIntent().getStringExtra("gid");
		charge = getIntent().getStringExtra("charge");
		f_type = getIntent().getIntExtra("f_type", 0);
		payType = getIntent().getStringExtra("payType");
		group_price = getIntent().getStringExtra("group_price");
		setContentView(R.layout.activity_pay_list);
		if (TextUtils.isEmpty(payType)) {
			payType = "wx";
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("付款");
		tv_title.setVisibility(View.VISIBLE);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_price = (TextView) findViewById(R.id.tv_price);
		rg = (RadioGroup) findViewById(R.id.rg);
		bt_sure = (Button) findViewById(R.id.bt_sure);
		bt_sure.setOnClickListener(this);
		rb_wx = (RadioButton) findViewById(R.id.rb_wx);
		rb_wx.setOnClickListener(this);
		rb_yinlian = (RadioButton) findViewById(R.id.rb_yinlian);
		rb_yinlian.setOnClickListener(this);
		rb_zhifubao = (RadioButton) findViewById(R.id.rb_zhifubao);
		rb_zhifubao.setOnClickListener(this);
		if (payType.equalsIgnoreCase("wx")) {
			rb_wx.setChecked(true);
		} else if (payType.equalsIgnoreCase("upacp")) {
			rb_yinlian.setChecked(true);
		} else if (payType.equalsIgnoreCase("alipay")) {
			rb_zhifubao.setChecked(true);
		}
		// For phone calls and group questions all channel buttons are disabled, so the channel set
		// from the extra is final.
		if (f_type == 4 || f_type == 3) {
			rb_wx.setEnabled(false);
			rb_yinlian.setEnabled(false);
			rb_zhifubao.setEnabled(false);
		}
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
		tv_price.setText("");
		// A prebuilt charge skips selection and opens the payment screen at once; onActivityResult
		// then finishes this screen on cancel or failure.
		if(!TextUtils.isEmpty(charge)){
			Intent intent = new Intent();
	        String packageName = getPackageName();
	        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
	        intent.setComponent(componentName);
	        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
	        startActivityForResult(intent, 1);
		}
		// With f_type 0 no product is looked up, so productValue stays "" and the price stays
		// blank.
		if (f_type != 0) {
			getProductValue();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_sure:
			if (TextUtils.isEmpty(payType)) {
				ToastUtil.show(mContext, "请选择付款方式", true);
				return;
			}
			pay_submit();
			break;
		case R.id.rb_zhifubao:
			payType = "alipay";
			break;
		case R.id.rb_wx:
			payType = "wx";
			break;
		case R.id.rb_yinlian:
			payType = "upacp";
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		dismissDialogFragment();
		// Reattaches the listener that pay_submit detached, so the user can retry after a network
		// error.
		bt_sure.setOnClickListener(this);
	}

	@Override
	public Object onHandleErrorMessage(Object object) {
		dismissDialogFragment();
		// Both null and ErrorInfo yield null, so callers see any server error as no result; the
		// progress dialog is dismissed in every case.
		if (null == object) {
			return null;
		} else if (object instanceof ErrorInfo) {
			return null;
		} else {
			return object;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				String data = msg.obj.toString();
				dismissDialogFragment();
				switch (msg.what) {
				case getcharge:
					try {
						JSONObject json = new JSONObject(data);
						String charge_ = json.optString("charge");
						// An empty charge is still passed on as "", leaving the payment screen to
						// report the outcome.
						if (TextUtils.isEmpty(charge_)) {
							charge_ = "";
						}
						Intent intent = new Intent();
						String packageName = getPackageName();
						ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
						intent.setComponent(componentName);
						intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge_);
						startActivityForResult(intent, 1);
					} catch (Exception e) {
						// A reply that is not valid JSON restores the button and shows a failure
						// toast instead of opening the payment screen.
						bt_sure.setOnClickListener(PaymentListActivity.this);
						ToastUtil.show(mContext, "付款失败", true);
					}
					break;
				case getproduct:
					try {
						JSONObject json = new JSONObject(data);
						productValue = json.optString("_id");
						if (TextUtils.isEmpty(productValue)) {
							productValue = "";
						}
						String price = json.optString("price");
						// Price arrives in hundredths, e.g. "990" shows as "￥9.9". A bad price
						// throws into the silent catch after productValue may already be set,
						// leaving the price blank.
						float proPrice = (float) (Float.parseFloat(price) / 100.0);
						DecimalFormat decimalFormat = new DecimalFormat("#.##");
						tv_price.setText("￥" + decimalFormat.format(proPrice));
						// When vip is "1", the charge is requested as soon as the product id is
						// known, without waiting for the button.
						if ("1".equalsIgnoreCase(vip)) {
							pay_submit();
						}
					} catch (Exception e) {
					}
					break;
				}
			}
		}
	};

	private void getProductValue() {
		showDialogFragment("");
		Message msg = handler.obtainMessage();
		msg.what = getproduct;
		// For questions, did takes priority over gid. Group questions (3), and calls that have
		// only a gid, show group_price without any request.
		if (f_type == 2) {
			if (!TextUtils.isEmpty(did)) {
				requestData(Request.Method.GET, "http://203.0.113.1/query/product/question/" + did, null, msg);
			} else if (!TextUtils.isEmpty(gid)) {
				requestData(Request.Method.GET, "http://203.0.113.1/query/product/question/group/" + gid, null, msg);
			}
		} else if (f_type == 3) {
			dismissDialogFragment();
			tv_price.setText(group_price);
		} else if (f_type == 4) {
			if (!TextUtils.isEmpty(did)) {
				requestData(Request.Method.GET, "http://203.0.113.1/query/product/call/" + did, null, msg);
			} else if (!TextUtils.isEmpty(gid)) {
				dismissDialogFragment();
				tv_price.setText(group_price);
			}
		}
	}

	private void pay_submit() {
		// A prebuilt charge is reused instead of requesting a new one.
		if(!TextUtils.isEmpty(charge)){
			Intent intent = new Intent();
	        String packageName = getPackageName();
	        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
	        intent.setComponent(componentName);
	        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
	        startActivityForResult(intent, 1);
		}else{
			showDialogFragment("请稍候...");
			// Detaching the listener blocks repeat taps until onErrorResponse, a charge parse
			// failure or onActivityResult sets it again.
			bt_sure.setOnClickListener(null);
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", uuid);
			map.put("product", productValue);
			map.put("channel", payType);
			if (!TextUtils.isEmpty(did)) {
				map.put("did", did);
				if (f_type == 2) {
					map.put("type", "question");
				}
			} else if (!TextUtils.isEmpty(gid)) {
				// A group id is sent under the same "did" key; type is added only for questions,
				// so calls send no type.
				map.put("did", gid);
				if (f_type == 2) {
					map.put("type", "gquestion");
				}
			}
			Message msg = handler.obtainMessage();
			msg.what = getcharge;
			requestData(Request.Method.POST, "http://203.0.113.1/order/charge", map, msg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reattached before any result is checked, so every return from the payment screen
		// re-enables the button.
		bt_sure.setOnClickListener(this);
		/** 支付页面返回处理 */
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				String errorMsg = data.getExtras().getString("error_msg");
				String extraMsg = data.getExtras().getString("extra_msg");
				Log.i("payment", "付款状态：" + result + "---" + errorMsg + "---" + extraMsg);
				// pay_result is compared case-insensitively after trimming. Success finishes with
				// RESULT_CANCELED; cancel and fail finish only when a prebuilt charge was used.
				if ("success".equalsIgnoreCase(result.trim())) {
					ToastUtil.show(mContext, "付款成功", true);
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
				} else if ("cancel".equalsIgnoreCase(result.trim())) {
					ToastUtil.show(mContext, "取消付款", true);
					if(!TextUtils.isEmpty(charge)){
						finish();
					}
				} else if ("fail".equalsIgnoreCase(result.trim())) {
					ToastUtil.show(mContext, "付款失败", true);
					if(!TextUtils.isEmpty(charge)){
						finish();
					}
				} else if ("invalid".equalsIgnoreCase(result.trim())) {
					// An "invalid" result offers the UnionPay plugin download only when that
					// channel was chosen.
					if ("upacp".equalsIgnoreCase(payType)) {
						showDialog();
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				ToastUtil.show(mContext, "取消付款", true);
			}
		}
	}
	/**
	 * The first button opens the plugin download page in a browser via ACTION_VIEW; the second
	 * only closes the dialog.
	 */
	private void showDialog() {
		dialog = new CurstomAlertDiaLog(mContext, R.style.MyDialog, "未安装银联手机支付服务，是否下载安装？", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse("http://mobile.unionpay.com/getclient?platform=android&type=securepayplugin");
				intent.setData(content_url);
				startActivity(intent);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
