/*
 * Books a paid phone consultation with a doctor or a group expert. onCreate fetches the expert by
 * the "did" or "gid" extra; when neither is given, it shows the serialized doctorInfo or groupInfo
 * passed in instead. initData renders whichever of the two is set, checking the doctor first. The
 * user picks a time slot and a payment method in child screens, whose results arrive in
 * onActivityResult and fill date, time, price and pay_type. bt_sure then runs callYuyue, which
 * validates these values and posts the booking. Each request carries a handler message whose what
 * code selects how handleMessage parses the reply.
 */
package com.pelbetia.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.pelbetia.activity2.PrivateDoctorSubscribeTimeActivity;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.info.PhoneYuyueInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.CurstomAlertDiaLog;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.OthersUtils;
import com.pelbetia.utils.ToastUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import zjtr.client.android.R;

/**
 * 付费电话咨询
 */
public class TelephonyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Codes placed in Message.what so that handleMessage knows which request a reply belongs to.
	 */
	private static final int phone_consult = 1;
	private static final int call_yuyue = 2;
	private static final int doctor_flag = 3;
	private static final int group_flag = 4;
	/**
	 * Request codes for the time picker, the payment-method picker and the payment screen, matched
	 * in onActivityResult.
	 */
	private static final int result_1 = 101;
	private static final int result_2 = 102;
	private static final int result_3 = 103;

	private ImageView iv_back;

	private LinearLayout ll_pay, ll_subscribe, ll;
	private TextView tv_pay, tv_title, tv_name, tv_hospital, tv_doctorType,
			tv_money, tv_content, tv_buy_count, tv_rate;
	private TextView tv_subscribe, tv_phone;
	private ImageView iv_image;
	private Button bt_sure;

	private int collectFlag = 1;

	/**
	 * pay_type holds the channel code posted as "channel". pay_value holds the label last picked,
	 * and it is passed back to the picker.
	 */
	private String pay_type = "";
	private String pay_value = "";
	/**
	 * Parallel arrays: the label at index i maps to the channel code at the same index, so the
	 * third label gives "alipay".
	 */
	private String arr[] = { "微信", "银联支付", "支付宝" };
	private String arr_type[] = { "wx", "upacp", "alipay" };
	private RatingBar rg_bar;
	private String did = "", gid = "", date, time;
	private AskDoctorExpertInfo doctorInfo;
	private GroupExpertInfo groupInfo;
	private String price;

	private CurstomAlertDiaLog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		did = getIntent().getStringExtra("did");
		gid = getIntent().getStringExtra("gid");
		doctorInfo = (AskDoctorExpertInfo) getIntent().getSerializableExtra(
				"doctorInfo");
		groupInfo = (GroupExpertInfo) getIntent().getSerializableExtra(
				"groupInfo");
		setContentView(R.layout.activity_private_doctor_details);
		initView();
		// Ids win over serialized objects. With a did or gid the expert is fetched, and initData
		// runs from the handler once the reply is parsed.
		if (!TextUtils.isEmpty(did) || !TextUtils.isEmpty(gid)) {
			getData();
		} else {
			initData();
		}
	}

	private void initView() {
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
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		ll_pay = (LinearLayout) findViewById(R.id.ll_pay);
		ll_pay.setOnClickListener(this);
		tv_pay = (TextView) findViewById(R.id.tv_pay);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_hospital = (TextView) findViewById(R.id.tv_hospital);
		tv_doctorType = (TextView) findViewById(R.id.tv_doctorType);
		tv_money = (TextView) findViewById(R.id.tv_money);
		tv_content = (TextView) findViewById(R.id.tv_content);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		tv_buy_count = (TextView) findViewById(R.id.tv_buy_count);

		rg_bar = (RatingBar) findViewById(R.id.rg_bar);
		tv_rate = (TextView) findViewById(R.id.tv_rate);

		ll = (LinearLayout) findViewById(R.id.ll);
		ll.setOnClickListener(this);

		tv_subscribe = (TextView) findViewById(R.id.tv_subscribe);
		ll_subscribe = (LinearLayout) findViewById(R.id.ll_subscribe);
		ll_subscribe.setOnClickListener(this);

		bt_sure = (Button) findViewById(R.id.bt_sure);
		bt_sure.setOnClickListener(this);

		tv_phone = (TextView) findViewById(R.id.tv_phone);
	}

	private void initData() {
		if (doctorInfo != null) {// 话题专家
			tv_title.setText(doctorInfo.name);
			tv_name.setText(doctorInfo.name);
			tv_hospital.setText(doctorInfo.orgnization);
			if (TextUtils.isEmpty(doctorInfo.title)) {
				tv_doctorType.setVisibility(View.GONE);
			} else {
				tv_doctorType.setText(doctorInfo.title);
			}

			tv_content.setText(doctorInfo.skill);
			tv_buy_count.setText(doctorInfo.bought);

			ImageLoaderUtils.displayImage(
					"http://portal-images.example/"
							+ doctorInfo.uuid + "?" + doctorInfo.updatetime,
					iv_image, R.drawable.pic_nomal);

			// 设置评分
			float rate_value = 0;
			String value = "0";
			if (!TextUtils.isEmpty(doctorInfo.rated)
					&& !TextUtils.isEmpty(doctorInfo.rate)) {
				// rate divided by rated, formatted with "#.#": "9" and "2" give 4.5 and "4.5",
				// while "8" and "2" give 4 and "4". An empty or zero rated leaves 0 and "0".
				if (Integer.parseInt(doctorInfo.rated) != 0) {
					rate_value = Integer.parseInt(doctorInfo.rate)
							/ Float.parseFloat(doctorInfo.rated);
					value = new DecimalFormat("#.#").format(rate_value);
				}
			}
			tv_rate.setText(value);
			rg_bar.setRating(rate_value);
		} else if (groupInfo != null) {// 团队专家
			// The ll click opens DoctorExpertInfoActivity with doctorInfo, which is null in this
			// branch, so the click is removed for groups.
			ll.setOnClickListener(null);

			tv_title.setText("电话咨询");
			tv_name.setText(groupInfo.orgnization);
			tv_hospital.setText(groupInfo.area);
			tv_doctorType.setVisibility(View.GONE);

			tv_content.setVisibility(View.GONE);
			tv_buy_count.setText(groupInfo.bought);

			ImageLoaderUtils.displayImage(
					"http://portal-images.example/"
							+ groupInfo.uuid + "?" + groupInfo.updatetime,
					iv_image, R.drawable.pic_nomal);

			// 设置评分
			float rate_value = 0;
			String value = "0";
			if (!TextUtils.isEmpty(groupInfo.rated)
					&& !TextUtils.isEmpty(groupInfo.rate)) {
				if (Integer.parseInt(groupInfo.rated) != 0) {
					rate_value = Integer.parseInt(groupInfo.rate)
							/ Float.parseFloat(groupInfo.rated);
					value = new DecimalFormat("#.#").format(rate_value);
				}
			}
			tv_rate.setText(value);
			rg_bar.setRating(rate_value);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies arriving after finish has begun are ignored, so nothing is shown or started
			// from a closing activity.
			if (!isFinishing()) {
				String str = msg.obj.toString();
				dismissDialogFragment();
				switch (msg.what) {
				case group_flag:
					Object object = onHandleErrorMessage(ParserManager
							.getGroupExpertDetailParser(str));
					if (object != null) {
						// The parsed object is stored before initData is called, because initData
						// renders only from the groupInfo and doctorInfo fields.
						groupInfo = (GroupExpertInfo) object;
						initData();
					}
					break;
				case doctor_flag:
					Object obj_doctor = onHandleErrorMessage(ParserManager
							.getAskDoctorInfoExpertParser(str));
					if (obj_doctor != null) {
						doctorInfo = (AskDoctorExpertInfo) obj_doctor;
						initData();
					}
					break;
				case phone_consult:
					try {
						JSONObject jsonObject = new JSONObject(str);
						String type = jsonObject.optString("type");
						// Only a reply of type "CallYuyue" sets the price. It is divided by 100
						// and shown with at most two decimals, so "12345" gives "￥123.45" and
						// "5000" gives "￥50". A missing or non-numeric price throws and clears the
						// amount.
						if (type.equalsIgnoreCase("CallYuyue")) {// 电话咨询的价格
							price = jsonObject.optString("price");
							float price_value = (float) (Float
									.parseFloat(price) / 100.0);
							tv_money.setText("￥"
									+ new DecimalFormat("#.##")
											.format(price_value));
						}
					} catch (Exception e) {
						tv_money.setText("");
					}
					break;
				case call_yuyue:
					Object object1 = onHandleErrorMessage(ParserManager
							.submitPhoneYuyue(str));
					if (object1 != null) {
						PhoneYuyueInfo info = (PhoneYuyueInfo) object1;
						// A booking with no charge shows the success dialog at once. Otherwise the
						// charge goes to PaymentListActivity with f_type 4 and the chosen
						// pay_type, and a group booking also passes the displayed price text.
						if (TextUtils.isEmpty(info.charge)) {
							showCurstomDialog();
						} else {
							Intent intent = new Intent(mContext,
									PaymentListActivity.class);
							intent.putExtra("charge", info.charge);
							intent.putExtra("f_type", 4);
							intent.putExtra("payType", pay_type);
							if (doctorInfo != null) {
								intent.putExtra("did", doctorInfo.uuid);
							} else if (groupInfo != null) {
								intent.putExtra("gid", groupInfo.uuid);
								intent.putExtra("group_price", tv_money
										.getText().toString());
							}
							startActivityForResult(intent, result_3);
						}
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
		case R.id.ll:// 专家资料
			Intent intent_detail = new Intent(this,
					DoctorExpertInfoActivity.class);
			intent_detail.putExtra("info", doctorInfo);
			startActivity(intent_detail);
			break;
		case R.id.iv_back:// 返回
			// A "collect" result is set for the caller only when collectFlag is 2; with its
			// starting value of 1, back simply finishes.
			if (collectFlag == 2) {
				Intent intent = new Intent();
				intent.putExtra("collect", "collect");
				setResult(1, intent);
			}
			finish();
			break;
		case R.id.ll_pay:// 付款方式
			Intent intent2 = new Intent(mContext, StringDialogActivity.class);
			intent2.putExtra("title", "付款方式");
			// The current label is sent so the picker can show it; the picked label returns under
			// "value" for result_2.
			intent2.putExtra("value", pay_value);
			intent2.putExtra("arr", arr);
			startActivityForResult(intent2, result_2);
			break;
		case R.id.ll_subscribe:// 预约
			Intent intent1 = new Intent(this,
					PrivateDoctorSubscribeTimeActivity.class);

			if (doctorInfo != null) {
				intent1.putExtra("did", doctorInfo.uuid);
			} else if (groupInfo != null) {
				intent1.putExtra("gid", groupInfo.uuid);
			}
			startActivityForResult(intent1, result_1);

			break;
		case R.id.bt_sure:// 确定
			callYuyue();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取专家信息，话题专家传did，团队专家传gid
	 */
	private void getData() {
		// getData is called only when did or gid is non-empty, so one branch always sends a
		// request, and did takes precedence.
		showDialogFragment("");

		if (!TextUtils.isEmpty(did)) {// 话题专家
			Message message = handler.obtainMessage();
			message.what = doctor_flag;
			requestData(Request.Method.GET, "http://203.0.113.10/doctor/getinfo/" + did, null, message);
		} else if (!TextUtils.isEmpty(gid)) {// 团队专家
			Message message = handler.obtainMessage();
			message.what = group_flag;
			requestData(Request.Method.GET, "http://203.0.113.10/group/getinfo/" + gid, null, message);
		}
	}

	/**
	 * 电话咨询
	 */
	private void callYuyue() {
		// Nothing happens unless the inherited uuid is set; it is sent as "uid". The checks run in
		// order: phone present, phone format, date and time chosen, payment method chosen. The
		// first failure shows a toast and stops.
		if (!TextUtils.isEmpty(uuid)) {
			String phone = tv_phone.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				ToastUtil.show(mContext, "接听电话不能为空", true);
			} else if (!isMobileNO(phone)) {
				ToastUtil.show(mContext, "接听电话有误", true);
			} else if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
				if (TextUtils.isEmpty(pay_type)) {
					ToastUtil.show(mContext, "请选择付款方式", true);
				} else {
					showDialogFragment("");
					Map<String, String> map = new HashMap<String, String>();
					map.put("uid", uuid);
					// doctorInfo wins over groupInfo, the same precedence used for the time picker
					// and the payment list.
					if (doctorInfo != null) {
						map.put("did", doctorInfo.uuid);
					} else if (groupInfo != null) {
						map.put("gid", groupInfo.uuid);
					}
					map.put("date", date);
					map.put("time", time);
					map.put("phone", phone);
					map.put("channel", pay_type);
					Message message = handler.obtainMessage();
					message.what = call_yuyue;
					requestData(Request.Method.POST, "http://203.0.113.10/call_yuyue", map, message);
				}
			} else {
				ToastUtil.show(mContext, "预约时间不能为空", true);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker returns the date and time posted with the booking, a display label and a
		// price. A null or non-numeric price is caught and leaves the previous amount text in
		// place.
		if (requestCode == result_1 && data != null) {// 预约
			date = data.getStringExtra("date");
			time = data.getStringExtra("time");
			tv_subscribe.setText(data.getStringExtra("data"));
			price = data.getStringExtra("price");
			try {
				float price_value = (float) (Float.parseFloat(price) / 100.0);
				tv_money.setText("￥"
						+ new DecimalFormat("#.##").format(price_value));
			} catch (Exception e) {
			}
		} else if (requestCode == result_2 && data != null) {// 付费方式
			pay_value = data.getStringExtra("value");
			// The returned label is matched case-insensitively against arr to pick the channel at
			// the same index. With no match, pay_type and tv_pay keep their previous values.
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].equalsIgnoreCase(pay_value)) {
					pay_type = arr_type[i];
					tv_pay.setText(pay_value);
					return;
				}
			}
		} else if (requestCode == result_3 && data != null) {// 完成付款方式
			// Any non-null data returned from the payment screen shows the success dialog; a null
			// data shows nothing.
			showCurstomDialog();
		}
	}

	@Override
	public Object onHandleErrorMessage(Object object) {
		// Closes the loading dialog. Any ErrorInfo yields null so callers skip their update, and
		// error code "E010003A" also opens the dialog pointing to the order list. Any other
		// non-null object passes through unchanged.
		Object obj = null;
		dismissDialogFragment();
		if (object instanceof ErrorInfo) {
			String str = ((ErrorInfo) object).code;
			if ("E010003A".equalsIgnoreCase(str)) {
				showYuyueFailDialog();
			}
		} else if (object != null) {
			obj = object;
		}
		return obj;
	}

	public boolean isMobileNO(String mobiles) {
		return OthersUtils.isMobileNO(mobiles);
	}

	public void showCurstomDialog() {
		// Each call replaces the dialog field. Its single button dismisses the dialog and finishes
		// the activity.
		dialog = new CurstomAlertDiaLog(mContext, R.style.MyDialog, "电话预约成功",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});

		dialog.show();
	}

	/**
	 * 预约失败
	 */
	public void showYuyueFailDialog() {
		// The first listener opens MyOrderPayListActivity and then dismisses the dialog. The
		// second only dismisses it, leaving the user on this screen.
		dialog = new CurstomAlertDiaLog(mContext, R.style.MyDialog,
				"您的电话预约订单已提交，请到  我的订单-电话服务  里支付",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								MyOrderPayListActivity.class);
						startActivity(intent);
						dialog.dismiss();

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
