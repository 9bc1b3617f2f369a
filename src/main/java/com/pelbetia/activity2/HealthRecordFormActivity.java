/*
 * Template for one page of the health-record form. Subclasses supply the layout, title, field
 * lookup, filling and validation; this class builds the header, loads the latest record and saves
 * it. onCreate runs setContentView, then initView (which calls initFields), then getInfoData, so
 * subclass fields exist before fill can run. Both requests go through requestData with a Message
 * whose what tag routes the reply in the shared handler. health_type chooses the VIP or
 * family-service endpoint when loading and is sent with every save, and a successful save sets
 * result code 100 and closes the screen.
 */
package com.pelbetia.activity2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.info.SaveHealthRecordInfo;
import com.pelbetia.info.VipPersonalInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ToastUtil;

import java.util.List;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 健康档案的一页表单 (基本信息、体征共用)。
 * 传入 health_type (空或不传为 VIP 服务, 否则为家庭医生服务)。先读出最新的档案填入, 保存成功后返回结果码 100。
 * 子类给出布局、标题和表单的字段。
 */
public abstract class HealthRecordFormActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message tags that tell the handler whether a reply belongs to the load request or the save
	 * request.
	 */
	private static final int get_info = 1;
	private static final int save_info = 2;

	/**
	 * Null or empty selects the VIP endpoint when loading; a null value is sent as "" when saving.
	 */
	private String health_type;

	protected abstract int getLayoutId();

	protected abstract String getTitleText();

	/** 找到表单的输入框 */
	protected abstract void initFields();

	/** 填入最新的档案 */
	protected abstract void fill(VipPersonalInfo info);

	/** 检查输入, 可以保存时以表单的字段调用 save */
	protected abstract void submit();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initView and getInfoData because the load request depends on it.
		health_type = getIntent().getStringExtra("health_type");
		setContentView(getLayoutId());
		initView();
		getInfoData();
	}

	private void initView() {
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(this);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(getTitleText());

		// Subclass fields are looked up before the submit button is wired, so no click can reach
		// submit with unset fields.
		initFields();
		Button bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
	}

	private void getInfoData() {
		// The reply is handled by handler under this what tag, and handleMessage reads msg.obj as
		// text.
		Message message = handler.obtainMessage();
		message.what = get_info;
		// Example: a null or "" health_type uses the vipservice path, and any other value uses the
		// familyservice path; either way the user's uuid is appended.
		if (TextUtils.isEmpty(health_type)) {
			requestData(Request.Method.GET, "http://203.0.113.10/query/vipservice/latest_health/" + uuid, null, message);
		} else {
			requestData(Request.Method.GET, "http://203.0.113.10/query/familyservice/latest_health/" + uuid, null, message);
		}
	}

	/** 保存表单的字段 (加上 uid、health_type) */
	protected void save(Map<String, String> map) {
		// The progress dialog shown here is dismissed in the save branch of the handler. uid and
		// health_type overwrite any keys of the same name that the subclass put in the map.
		showDialogFragment("");
		map.put("uid", uuid);
		map.put("health_type", health_type == null ? "" : health_type);
		Message message = handler.obtainMessage();
		message.what = save_info;
		requestData(Request.Method.POST, "http://203.0.113.10/save_healthinfo", map, message);
	}

	/**
	 * Created with the no-argument constructor while the activity is being built, so it is bound
	 * to the main thread's looper.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the activity has started finishing are dropped, so no
			// views, toasts or results are touched on a closing screen.
			if (isFinishing()) {
				return;
			}
			String json = msg.obj.toString();
			switch (msg.what) {
			case get_info:
				// The parsed result goes through onHandleErrorMessage. A null or empty list leaves
				// the form blank, and only the first record is used for filling.
				Object obj = onHandleErrorMessage(ParserManager.getPrivateDoctorHealthInfo(json));
				if (obj != null && ((List<VipPersonalInfo>) obj).size() > 0) {
					fill(((List<VipPersonalInfo>) obj).get(0));
				}
				break;
			case save_info:
				dismissDialogFragment();
				Object result = ParserManager.saveHealthrecord(json);
				// Success is judged only by a non-empty _id in the parsed reply; any other reply
				// shows the failure toast and keeps the form open for another try.
				if (result != null && !TextUtils.isEmpty(((SaveHealthRecordInfo) result)._id)) {
					ToastUtil.show(mContext, "保存成功", true);
					setResult(100);
					finish();
				} else {
					ToastUtil.show(mContext, "保存失败", true);
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_submit:
			submit();
			break;
		case R.id.iv_home:
			screenManager.backMainActivity();
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
