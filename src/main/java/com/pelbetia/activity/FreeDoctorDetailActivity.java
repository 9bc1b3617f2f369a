/*
 * Shows a group's profile from the groupInfo extra and, once the user is logged in, opens
 * AskGroupSubmitActivity to ask the group a free question.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.utils.ImageLoaderUtils;

import zjtr.client.android.R;

/**
 * 义诊科室详情，可向其免费提问。extra groupInfo (GroupExpertInfo)
 */
public class FreeDoctorDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read once in onCreate; every field shown and sent comes from it.
	 */
	private GroupExpertInfo groupInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_doctor_detail);
		groupInfo = (GroupExpertInfo) getIntent().getSerializableExtra("groupInfo");
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home icon shows only when activityCount is at least 3 or exactly -1.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(this);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(groupInfo.orgnization);
		// The image URL carries updatetime as a query, so a changed updatetime gives a different
		// URL; pic_nomal is the default drawable passed to the loader.
		ImageLoaderUtils.displayImage("http://images.example/" + groupInfo.uuid + "?" + groupInfo.updatetime,
				(ImageView) findViewById(R.id.iv_image), R.drawable.pic_nomal);
		((TextView) findViewById(R.id.tv_name)).setText(groupInfo.orgnization);
		((TextView) findViewById(R.id.tv_area)).setText(groupInfo.area);
		((TextView) findViewById(R.id.tv_skill)).setText(groupInfo.skill);
		((TextView) findViewById(R.id.tv_brief)).setText(groupInfo.brief);
		findViewById(R.id.bt_question).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_home:
			screenManager.backMainActivity();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_question:
			// A false result from isStartLogin(true) means the user may go on; otherwise nothing
			// opens here.
			if (!isStartLogin(true)) {
				Intent intent = new Intent(mContext, AskGroupSubmitActivity.class);
				intent.putExtra("title", groupInfo.orgnization);
				// flag 1 with no payid, the free-question case of the submit form.
				intent.putExtra("flag", 1);
				intent.putExtra("groupid", groupInfo.uuid);
				// Started with startActivity, so the msgId that AskGroupSubmitActivity sets as its
				// result is not received here.
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
}
