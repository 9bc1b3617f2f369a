/*
 * Shows the detail page of one expert, either a single doctor or a group, looked up by the "did"
 * or "gid" string extra read in onCreate. onCreate binds the views, then initData starts one GET
 * request whose reply comes back through the handler. The handler parses the reply with the parser
 * that matches whichever id was set, and passes the parsed object to setViewData, which fills the
 * views according to its runtime type. did is checked before gid both in initData and in the
 * handler, so the request sent and the parser used always agree. The only click handled here is
 * back, which finishes the activity.
 */
package com.pelbetia.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;

import java.text.DecimalFormat;

import zjtr.client.android.R;

/**
 * 电话咨询详情
 */
public class TelephoneDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_title, tv_name, tv_hospital, tv_doctorType, tv_content,
			tv_buy_count, tv_rate, tv_time;

	private ImageView iv_image;

	private RatingBar rg_bar;

	private String did;
	private String gid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Either extra may be null; initData and the handler treat null and empty alike through
		// TextUtils.isEmpty.
		did = getIntent().getStringExtra("did");
		gid = getIntent().getStringExtra("gid");
		setContentView(R.layout.activity_telephone_detail);
		initView();
		initData();
	}

	private void initView() {
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home button keeps the visibility set by the layout unless activityCount is at least
		// 3 or exactly -1.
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

		iv_image = (ImageView) findViewById(R.id.iv_image);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_hospital = (TextView) findViewById(R.id.tv_hospital);
		tv_doctorType = (TextView) findViewById(R.id.tv_doctorType);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_buy_count = (TextView) findViewById(R.id.tv_buy_count);
		tv_rate = (TextView) findViewById(R.id.tv_rate);
		tv_time = (TextView) findViewById(R.id.tv_time);

		rg_bar = (RatingBar) findViewById(R.id.rg_bar);
	}

	private void initData() {
		// did is tested first, so with both extras set only the doctor request is sent; with
		// neither, no request is made and the views keep their layout defaults.
		if (!TextUtils.isEmpty(did)) {
			getData();
		} else if (!TextUtils.isEmpty(gid)) {
			getUnitData();
		}
	}

	private void setViewData(Object object) {
		// Branches on the runtime type of the parsed object: a group fills the name and title from
		// orgnization and hides the doctor type, while a doctor uses name, orgnization and title.
		if (object instanceof GroupExpertInfo) {
			GroupExpertInfo info = (GroupExpertInfo) object;
			tv_title.setText(info.orgnization);
			ImageLoaderUtils.displayImage(
					"http://portal-images.example/"
							+ info.uuid + "?" + info.updatetime, iv_image,
					R.drawable.pic_nomal);
			tv_name.setText(info.orgnization);
			tv_hospital.setText(info.area);
			tv_doctorType.setVisibility(View.GONE);
			tv_content.setText(info.skill);
			// An empty purchase count is written back into info as "0" before display, so the
			// count view is never blank.
			if (TextUtils.isEmpty(info.bought)) {
				info.bought = "0";
			}
			tv_buy_count.setText(info.bought);
			tv_time.setText(info.family_start + "-" + info.family_end);
			float rate_value = 0;
			String value = "0";
			try {
				// The average rating is rate divided by rated: rate "9" and rated "2" give 4.5,
				// shown as "4.5". An empty or zero rated leaves 0 and "0". A non-numeric value
				// throws into the catch below, which skips setRating while tv_rate still shows
				// "0".
				if (!TextUtils.isEmpty(info.rated) && !TextUtils.isEmpty(info.rate)) {
					if (Float.parseFloat(info.rated) != 0) {
						rate_value = Integer.parseInt(info.rate)
								/ Float.parseFloat(info.rated);
						value = new DecimalFormat("#.0").format(rate_value);
					}
				}
				rg_bar.setRating(rate_value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			tv_rate.setText(value);
		} else if (object instanceof AskDoctorExpertInfo) {
			AskDoctorExpertInfo info = (AskDoctorExpertInfo) object;
			tv_title.setText(info.name);
			ImageLoaderUtils.displayImage(
					"http://portal-images.example/"
							+ info.uuid + "?" + info.updatetime, iv_image,
					R.drawable.pic_nomal);
			tv_name.setText(info.name);
			tv_hospital.setText(info.orgnization);
			tv_doctorType.setText(info.title);
			tv_content.setText(info.skill);
			if (TextUtils.isEmpty(info.bought)) {
				info.bought = "0";
			}
			tv_buy_count.setText(info.bought);
			tv_time.setText(info.family_start + "-" + info.family_end);
			float rate_value = 0;
			String value = "0";
			try {
				// Same rating rule as the group branch: rate over rated, kept at 0 and "0" when
				// rated is empty or zero.
				if (!TextUtils.isEmpty(info.rated) && !TextUtils.isEmpty(info.rate)) {
					if (Float.parseFloat(info.rated) != 0) {
						rate_value = Integer.parseInt(info.rate)
								/ Float.parseFloat(info.rated);
						value = new DecimalFormat("#.0").format(rate_value);
					}
				}
				rg_bar.setRating(rate_value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			tv_rate.setText(value);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after finish has begun are dropped, so no views of a closing
			// activity are touched.
			if (!isFinishing()) {
				dismissDialogFragment();
				// msg.obj must be non-null here, because toString is called on it directly.
				String str = msg.obj.toString();
				if (!TextUtils.isEmpty(did)) {// 话题专家
					Object object = onHandleErrorMessage(ParserManager
							.getAskDoctorInfoExpertParser(str));
					// A null result leaves every view unchanged.
					if (object != null) {
						setViewData(object);
					}
				} else if (!TextUtils.isEmpty(gid)) {// 团队专家

					Object object = onHandleErrorMessage(ParserManager
							.getGroupExpertDetailParser(str));
					if (object != null) {
						setViewData(object);
					}
				}

			}
		}
	};

	/**
	 * 话题专家
	 */
	public void getData() {
		if (!isFinishing()) {
			showDialogFragment("");
			// The message is taken from this activity's handler so the reply can reach
			// handleMessage. No what code is set, because the handler branches on did and gid
			// instead.
			Message message = handler.obtainMessage();
			requestData(Request.Method.GET, "http://203.0.113.10/doctor/getinfo/" + did, null, message);
		}
	}

	/**
	 * 团队专家
	 */
	public String getUnitData() {
		if (!isFinishing()) {
			showDialogFragment("");
			Message message = handler.obtainMessage();
			requestData(Request.Method.GET, "http://203.0.113.10/group/getinfo/" + gid, null, message);
		}
		return "";
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}
}
