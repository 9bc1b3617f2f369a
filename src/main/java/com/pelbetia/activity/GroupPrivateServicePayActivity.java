/*
 * Payment screen for a paid question to one doctor or to a doctor group, chosen by whichever of
 * doctorInfo or groupInfo arrives in the launching intent. While the view is built, getProductID
 * fetches the product list, and the handler stores it under product_flag. Pressing the confirm
 * button runs pay_submit, which posts an order built from the product at index, the chosen payType
 * channel and the target id. The submit_flag response yields a charge string that starts
 * WXPayEntryActivity with request code 1, and onActivityResult then reads pay_result to toast and
 * possibly finish. Once charge is set, later confirms skip the order request and relaunch payment
 * with the stored charge.
 */
package com.pelbetia.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.ChargeInfo;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.info.ProductFamilyInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.CurstomAlertDiaLog;
import com.pelbetia.utils.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import zjtr.client.android.R;

public class GroupPrivateServicePayActivity extends BaseActivity implements OnClickListener {

	private ImageView iv_back;
	private TextView tv_title;
	private RadioButton rb_wx, rb_zhifubao, rb_yinlian;

	private RadioGroup rg;
	private Button bt_sure;

	private TextView tv_price;

	/**
	 * Either may be null if the extra is absent; pay_submit prefers doctorInfo while getProductID
	 * prefers groupInfo.
	 */
	private AskDoctorExpertInfo doctorInfo = null;
	private GroupExpertInfo groupInfo = null;
	private String pay_type = "";
	private String pay_value = "";
	private InputMethodManager im;
	private String[] arr = { "微信", "银联支付", "支付宝" };
	private String[] arr_type = { "wx", "upacp", "alipay" };
	/**
	 * Channel code sent as "channel"; it starts as "alipay" and only radio button clicks change
	 * it.
	 */
	private String payType = "alipay";
	/**
	 * Empty until a submit_flag response supplies one; a non-empty value makes pay_submit reuse it
	 * and makes a cancel or fail result close the screen.
	 */
	private String charge = "";
	private String price;

	/**
	 * Position in productFamilyList of the product to order; defaults to 0 when the extra is
	 * missing.
	 */
	private int index;
	/**
	 * Values of Message.what that tell the handler which request a response belongs to.
	 */
	private static final int product_flag = 0;
	private static final int submit_flag = 1;

	/**
	 * Replaced as a whole by a parsed product response; while still empty, orders are sent without
	 * a "product" key.
	 */
	private List<ProductFamilyInfo> productFamilyList = new ArrayList<ProductFamilyInfo>();
	private  CurstomAlertDiaLog dialog;
	private String selectedPrice;
	private String productID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doctorInfo = (AskDoctorExpertInfo) getIntent().getSerializableExtra(
				"doctorInfo");
		groupInfo = (GroupExpertInfo) getIntent().getSerializableExtra(
				"groupInfo");
		index = getIntent().getIntExtra("index", 0);
		price = getIntent().getStringExtra("price");
		setContentView(R.layout.activity_pay_list);
		im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initView();
		initData();
	}

	private void initView() {
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				screenManager.backMainActivity();// 返回最开始的第一页
			}
		});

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

		// payType still holds its initial "alipay" here, so rb_zhifubao starts checked, matching
		// the default channel.
		if (payType.equalsIgnoreCase("wx")) {
			rb_wx.setChecked(true);
		} else if (payType.equalsIgnoreCase("upacp")) {
			rb_yinlian.setChecked(true);
		} else if (payType.equalsIgnoreCase("alipay")) {
			rb_zhifubao.setChecked(true);
		}

		tv_price.setText(price);
		if (!TextUtils.isEmpty(charge)) {
			Intent intent = new Intent();
			String packageName = getPackageName();
			ComponentName componentName = new ComponentName(packageName,
					packageName + ".wxapi.WXPayEntryActivity");
			intent.setComponent(componentName);
			intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
			startActivityForResult(intent, 1);
		}
		// The product list is requested up front so index can be resolved when the user confirms;
		// a confirm sent before it arrives omits the product.
		getProductID();

	}

	private void initData() {
		tv_title.setText("付款");
	}

	/**
	 * Either relaunches payment with an existing charge or posts a new order whose response goes
	 * to the handler under submit_flag.
	 */
	private void pay_submit() {
		if (!TextUtils.isEmpty(charge)) {
			Intent intent = new Intent();
			String packageName = getPackageName();
			ComponentName componentName = new ComponentName(packageName,
					packageName + ".wxapi.WXPayEntryActivity");
			intent.setComponent(componentName);
			intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
			startActivityForResult(intent, 1);
		} else {
			showDialogFragment("请稍候...");
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", uuid);
			// Guards the lookup: with index 2 and a two-entry list, no product is sent rather than
			// throwing.
			if (productFamilyList.size() > index) {
				map.put("product", productFamilyList.get(index)._id);
			}
			map.put("channel", payType);
			// The doctor is checked first, so if both carry a uuid the order is typed "question"
			// with the doctor's id.
			if (doctorInfo != null
					&& !TextUtils.isEmpty(doctorInfo.uuid)) {
				map.put("did", doctorInfo.uuid);
				map.put("type", "question");
			} else if (groupInfo != null
					&& !TextUtils.isEmpty(groupInfo.uuid)) {
				map.put("did", groupInfo.uuid);
				map.put("type", "gquestion");
			}

			Message message = handler.obtainMessage();
			message.what = submit_flag;
			requestData(Method.POST, "http://203.0.113.10/order/charge", map, message);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so responses are handled there
	 * and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops responses that arrive after finish() so no dialog or activity is started on a
			// closing screen.
			if (isFinishing())
				return;
			dismissDialogFragment();
			Object object = null;
			String json = msg.obj.toString();
			switch (msg.what) {
			case product_flag:
				// A null or ErrorInfo result comes back as null, which leaves the previous product
				// list in place.
				object = onHandleErrorMessage(ParserManager
						.getProductFamilyData(json));
				if (object != null) {
					productFamilyList = (List<ProductFamilyInfo>) object;

				}
				break;
			case submit_flag:
				try {
					JSONObject jsonObject = new JSONObject(json);
					// optString gives "" when the key is missing, so no payment starts; a
					// malformed body throws and is swallowed, leaving charge unchanged.
					charge = jsonObject.optString("charge");
					Gson gson = new Gson();
					ChargeInfo chargeInfo = gson.fromJson(charge,
							ChargeInfo.class);
					// 拿到支付凭据后启动支付页面
					if (!TextUtils.isEmpty(charge)) {
						Intent intent = new Intent();
						String packageName = getPackageName();
						ComponentName componentName = new ComponentName(
								packageName, packageName
										+ ".wxapi.WXPayEntryActivity");
						intent.setComponent(componentName);
						intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
						startActivityForResult(intent, 1);
					}
				} catch (Exception e) {

				}
				break;
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		bt_sure.setOnClickListener(this);
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				// Assumes the payment activity always returns extras with a pay_result when it
				// reports RESULT_OK.
				String result = data.getExtras().getString("pay_result");

				String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
				String extraMsg = data.getExtras().getString("extra_msg");
				Log.i("payment", "付款状态：" + result + "---" + errorMsg + "---"
						+ extraMsg);
				// Results are trimmed and matched case-insensitively, so " SUCCESS" counts as
				// success.
				if ("success".equalsIgnoreCase(result.trim())) {
					ToastUtil.show(mContext, "付款成功", true);
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
				} else if ("cancel".equalsIgnoreCase(result.trim())) {
					ToastUtil.show(mContext, "取消付款", true);
					// Closes only when a charge exists; otherwise the screen stays so the user can
					// try again.
					if (!TextUtils.isEmpty(charge)) {
						finish();
					}
				} else if ("fail".equalsIgnoreCase(result.trim())) {
					ToastUtil.show(mContext, "付款失败", true);
					if (!TextUtils.isEmpty(charge)) {
						finish();
					}
				} else if ("invalid".equalsIgnoreCase(result.trim())&&"upacp".equalsIgnoreCase(payType)) {
					showDialog();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				ToastUtil.show(mContext, "取消付款", true);
			}
		}

	}

	/**
	 * Radio clicks only record the channel; the confirm button starts the order.
	 */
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
		default:
			break;
		}
	}

	@Override
	public Object onHandleErrorMessage(Object object) {
		dismissDialogFragment();
		if (object == null) {
			return null;
		} else if (object instanceof ErrorInfo) {
			return null;
		}
		return object;
	}

	@Override
	public void onErrorResponse(VolleyError error) {

		super.onErrorResponse(error);
	}

	/**
	 * Divides string2 by 100 and appends it in red between string1 and string3, for example "1990"
	 * becomes "￥19.9" and "2000" becomes "￥20"; a non-numeric string2 throws
	 * NumberFormatException.
	 */
	private void addForeColorSpan(String string1, String string2,
			String string3, RadioButton rb) {
		if (!TextUtils.isEmpty(string2)) {
			String str = string2;
			float price_f = Float.parseFloat(str);
			price_f = (float) (price_f / 100.0);

			DecimalFormat df2 = new DecimalFormat("#.##");
			String price_str = "￥" + df2.format(price_f);
			rb.setText(string1);
			SpannableString spanString = new SpannableString(price_str);
			ForegroundColorSpan span = new ForegroundColorSpan(
					Color.parseColor("#F60018"));
			// ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
			spanString.setSpan(span, 0, price_str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			rb.append(spanString);
			rb.append(string3);
		}
	}

	/**
	 * The group endpoint is used whenever groupInfo is present, even if doctorInfo is present too.
	 */
	private void getProductID() {
		showDialogFragment("");
		String url = "";
		if (groupInfo != null) {// 来自健康组
			url = "http://203.0.113.10/query/product/familydoctor/group/" + groupInfo.uuid;
		} else if (doctorInfo != null) {
			url = "http://203.0.113.10/query/product/familydoctor/" + doctorInfo.uuid;
		}
		Message message = handler.obtainMessage();
		message.what = product_flag;
		requestData(Method.GET, url, null, message);
	}
	
	// 没安装银联的显示的提示对话框
	private void showDialog() {
		dialog = new CurstomAlertDiaLog(mContext,R.style.MyDialog,
				"未安装银联手机支付服务，是否下载安装？", 
				new OnClickListener() {// 确定按钮的监听事件
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);    
						Uri content_url = Uri.parse("http://mobile.unionpay.com/getclient?platform=android&type=securepayplugin");
						intent.setData(content_url);
					    startActivity(intent);
					}
				}, 
				new OnClickListener() {// 取消按钮的监听事件
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

}
