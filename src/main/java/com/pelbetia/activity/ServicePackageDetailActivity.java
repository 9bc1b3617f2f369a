/*
 * Shows one service package passed in through the Intent: its image, name and yearly price, and a
 * list of body items parsed from the package's info text. Buying first asks the server whether
 * this package is still available for the chosen doctor or department. The request is sent with a
 * Message whose what value routes the reply to the Handler. Depending on that reply, the Handler
 * either opens the payment screen or shows an already-purchased notice. A doctor or a group is
 * expected from the Intent, and the request URL and the pay-page extra are chosen from whichever
 * is present.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.DoctorPackageInfo;
import com.pelbetia.info.DoctorPackageInfoBody;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.info.ServicePackageInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

public class ServicePackageDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView tv_title, tv_service_name, tv_service_price;
	/**
	 * This must arrive in the "info" extra. initData reads its name, price and info without a null
	 * check.
	 */
	private DoctorPackageInfo info = null;
	private ImageView iv_back, iv_img_left;
	private String img_id = "";
	private Button bt_sure;
	private ListView lv;
	private AskDoctorExpertInfo doctorInfo;
	private GroupExpertInfo groupInfo;
	private String uuid = "";
	private List<ServicePackageInfo> list = new ArrayList<ServicePackageInfo>();
	private List<DoctorPackageInfoBody> bodies = new ArrayList<DoctorPackageInfoBody>();

	/**
	 * When index is 0 the buy button is hidden. The pay screen receives index - 1.
	 */
	private int index;

	/**
	 * This Message what value is the only case the handler acts on.
	 */
	private static final int usable_familydoctor = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		info = (DoctorPackageInfo) getIntent().getSerializableExtra("info");
		img_id = getIntent().getStringExtra("img_id");
		index = getIntent().getIntExtra("index", 0);
		// The logged-in user's uuid becomes the first path segment of the availability query.
		uuid = prefrences.getString("login_uuid", "");
		doctorInfo = (AskDoctorExpertInfo) getIntent().getSerializableExtra(
				"doctorInfo");
		groupInfo = (GroupExpertInfo) getIntent().getSerializableExtra(
				"groupInfo");
		setContentView(R.layout.activity_service_package_detail);
		initView();
		initData();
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
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		iv_img_left = (ImageView) findViewById(R.id.iv_img_left);
		tv_service_name = (TextView) findViewById(R.id.tv_service_name);
		tv_service_price = (TextView) findViewById(R.id.tv_service_price);
		lv = (ListView) findViewById(R.id.lv);
		bt_sure = (Button) findViewById(R.id.bt_sure);
		bt_sure.setOnClickListener(this);
		if (index == 0) {
			bt_sure.setVisibility(View.GONE);
		}
	}

	private void initData() {
		tv_title.setText("私人中医");
		ImageLoaderUtils.displayImage(img_id, iv_img_left,
				getResources().getDrawable(R.drawable.pic_nomal));
		tv_service_name.setText(info.name);
		try {
			// The price is divided by 100 and formatted with "#.##". For example, 12345 gives
			// "123.45元/年" and 10000 gives "100元/年", because the pattern drops trailing zeros.
			float money = (float) (info.price / 100.0);
			DecimalFormat df = new DecimalFormat("#.##");
			tv_service_price.setText(df.format(money) + "元/年");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The list rows come from parsing the package's info text, not from a separate request.
		bodies = (List<DoctorPackageInfoBody>) ParserManager.getDoctorPackageBody(info.info);
		lv.setAdapter(new MyAdapter());
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null parse result gives an empty list instead of an exception.
			return bodies != null ? bodies.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; only their image and text are rebound for the new
			// position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.activity_service_package_detail_item, null);
			}
			ImageView iv_img = (ImageView) convertView
					.findViewById(R.id.iv_img);
			TextView tv_name = (TextView) convertView
					.findViewById(R.id.tv_service_name);
			TextView tv_content = (TextView) convertView
					.findViewById(R.id.tv_service_content);
			ImageLoaderUtils.displayImage(bodies.get(position).image, iv_img,
					getResources().getDrawable(R.drawable.pic_nomal));
			tv_name.setText(bodies.get(position).title);
			tv_content.setText(bodies.get(position).content);
			return convertView;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies arriving after the activity starts finishing are ignored, and the dialog is
			// left to the closing activity.
			if (!isFinishing()) {
				dismissDialogFragment();
				// msg.obj must carry the response text, because toString is called on it without a
				// check.
				String data = msg.obj.toString();
				switch (msg.what) {
				case usable_familydoctor:
					Object orderObject = onHandleErrorMessage(ParserManager
							.getUsableFamilydoctor(data));
					// An empty-string result leads to payment, and "complete" shows the
					// already-bought toast. Any other value, or an error, does nothing more after
					// the dialog closes.
					if (orderObject != null && ((String) orderObject).equals("")) {
						toPayPage();
					} else if ("complete".equals(orderObject)){
                        ToastUtil.show(mContext, "您已经购买过该服务包", true);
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
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_sure://购买
			// The handler dismisses this dialog when the availability reply arrives.
			showDialogFragment("请稍候...");
			Message message = handler.obtainMessage();
			message.what = usable_familydoctor;
			
			// A doctor takes precedence over a group, and each uses its own query path. The
			// request is sent only when one of them is present.
			if (doctorInfo != null) {
				String newurl1 = "http://203.0.113.10/query/order/usable/familydoctor/sub_category/"
						+ uuid + "/" + doctorInfo.uuid + "/" + info.alias;
				requestData(StringRequest.Method.GET, newurl1, null,
						message);
			} else if (groupInfo != null) {
				String newurl1 = "http://203.0.113.10/query/order/usable/gfamilydoctor/sub_category/"
						+ uuid + "/" + groupInfo.uuid + "/" + info.alias;
				requestData(StringRequest.Method.GET, newurl1, null,
						message);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 跳转支付页面
	 */
	private void toPayPage() {
		if (doctorInfo != null) {
			// At least one of the week, month or year prices must be non-empty before the pay
			// screen opens.
			if (TextUtils.isEmpty(doctorInfo.family_weekprice)
					&& TextUtils.isEmpty(doctorInfo.family_monthprice)
					&& TextUtils.isEmpty(doctorInfo.family_yearprice)) {
				ToastUtil.show(mContext, "该医生未设置价格", true);
				return;
			}
		}else if(groupInfo != null){
			if (TextUtils.isEmpty(groupInfo.family_weekprice)
					&& TextUtils.isEmpty(groupInfo.family_monthprice)
					&& TextUtils.isEmpty(groupInfo.family_yearprice)) {
				ToastUtil.show(mContext, "该科室未设置价格", true);
				return;
			}
		}
		Intent intent = new Intent(mContext, GroupPrivateServicePayActivity.class);
		// If both a doctor and a group are present, only the group extra is sent, which is the
		// reverse of the precedence used in the checks above.
		if (groupInfo != null) {
			intent.putExtra("groupInfo", groupInfo);
		} else if (doctorInfo != null) {
			intent.putExtra("doctorInfo", doctorInfo);
		}
		try {
			// The price uses the same division and pattern as the detail view, but without the
			// per-year suffix.
			float money = (float) (info.price / 100.0);
			DecimalFormat df = new DecimalFormat("#.##");
			String string = df.format(money) + "元";
			intent.putExtra("price", string);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This line runs only after a bt_sure click, and bt_sure is hidden when index is 0. So
		// from here the pay screen never receives -1 for an index of 0.
		intent.putExtra("index", index - 1);
		startActivity(intent);
	}
}
