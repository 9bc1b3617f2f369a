/*
 * Shows a clinic's private-service page: the clinic image, name, area and service hours at the
 * top, then its service packages in a list. The clinic data either arrives as a serialized extra
 * or, when that extra is absent, is fetched by gid. In both cases initData fills the header,
 * builds the adapter and then requests the packages. Both server replies come back on one Handler
 * and are told apart by message.what. The package branch uses the adapter, so it depends on
 * initData having run first, and getPackages is only called from initData.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.pelbetia.adapter.ServicePackageAdapter;
import com.pelbetia.info.DoctorPackageInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 诊所的私人服务（VIP用户）：诊所信息、服务时间和服务套餐，点套餐进入套餐详情购买
 */
public class GroupDetailPrivateServiceActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Message codes that route the two server replies inside handleMessage.
	 */
	private static final int group_flag = 1;
	private static final int packages_flag = 2;
	private ImageView iv_back, iv_image;
	private TextView tv_title, tv_orgnization, tv_area, tv_zuozhen_time;
	private LinearLayout ll_public_no_data;
	private MyListView mlv;
	private ServicePackageAdapter adapter;
	private List<DoctorPackageInfo> doclist = new ArrayList<DoctorPackageInfo>();
	private GroupExpertInfo info = null;
	private String gid = "";

	/**
	 * Returns early once the activity is finishing, so no views are updated after the page closes.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			String json = msg.obj.toString();
			switch (msg.what) {
			case group_flag:// 诊所信息
				// When this yields null, the header stays empty and packages are never requested,
				// because getPackages is only reached through initData.
				Object group = onHandleErrorMessage(ParserManager.getGroupExpertDetailParser(json));
				if (group != null) {
					info = (GroupExpertInfo) group;
					initData();
				}
				break;
			case packages_flag:// 服务套餐
				Object object = onHandleErrorMessage(ParserManager.getDoctorPackage(json));
				if (object != null) {
					// On a failed reply, doclist keeps its earlier contents, so the empty panel
					// reflects the last good list, which starts out empty.
					doclist = (List<DoctorPackageInfo>) object;
					adapter.setData(doclist);
				}
				ll_public_no_data.setVisibility(doclist.size() == 0 ? View.VISIBLE : View.GONE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gid = getIntent().getStringExtra("gid");
		// initData later overwrites gid with info.uuid. So when the info extra is present, the gid
		// extra is never used for requests.
		info = (GroupExpertInfo) getIntent().getSerializableExtra("info");
		setContentView(R.layout.activity_group_detail_private_service);
		initView();
		if (info != null) {
			initData();
		} else {
			getGroupData();
		}
	}

	private void initView() {
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home shortcut appears only when activityCount is at least 3 or exactly -1. It leads
		// back to the main activity through screenManager.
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
		tv_title.setText("私人服务");

		iv_image = (ImageView) findViewById(R.id.iv_image);
		tv_orgnization = (TextView) findViewById(R.id.tv_orgnization);
		tv_area = (TextView) findViewById(R.id.tv_area);
		tv_zuozhen_time = (TextView) findViewById(R.id.tv_zuozhen_time);
		ll_public_no_data = (LinearLayout) findViewById(R.id.ll_public_no_data);
		mlv = (MyListView) findViewById(R.id.mlv);
	}

	private void initData() {
		// From here on, requests use the clinic's own uuid as gid.
		gid = info.uuid;
		// updatetime is appended as a query, so the image address changes whenever the clinic's
		// updatetime changes.
		ImageLoaderUtils.displayImage("http://images.example/" + info.uuid + "?" + info.updatetime, iv_image,
				R.drawable.pic_nomal);
		tv_orgnization.setText(info.orgnization);
		tv_area.setText(info.area);
		// The hours are blank only when both ends are empty. Otherwise they show as start-end.
		if (TextUtils.isEmpty(info.family_start) && TextUtils.isEmpty(info.family_end)) {
			tv_zuozhen_time.setText("");
		} else {
			tv_zuozhen_time.setText(info.family_start + "-" + info.family_end);
		}
		// 套餐点开后以 groupInfo 进入套餐详情
		adapter = new ServicePackageAdapter(mContext, info, doclist);
		mlv.setAdapter(adapter);
		getPackages();
	}

	private void getGroupData() {
		// Without a gid, nothing is requested, no dialog is shown, and the page stays empty.
		if (TextUtils.isEmpty(gid)) {
			return;
		}
		showDialogFragment("");
		Message message = handler.obtainMessage();
		message.what = group_flag;
		requestData(Method.GET, "http://203.0.113.10/group/getinfo/" + gid, null, message);
	}

	private void getPackages() {
		showDialogFragment("");
		Message message = handler.obtainMessage();
		message.what = packages_flag;
		requestData(Method.GET, "http://203.0.113.10/users/group/packs/" + gid, null, message);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
