/*
 * Lists doctor answers for one category. It reads the category and tab titles from the "bundle"
 * extra and puts "最新提问" first in the titles. A ViewPager holds a single AskDoctorListFragment for
 * that category, and its tab indicator is attached but hidden. The right header button opens
 * GeneralDoctorListActivity for the same category.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;
import com.pelbetia.adapter.ListFragmentAdapter;
import com.pelbetia.fragment.AskDoctorListFragment;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 医生解答列表
 */
public class AskDoctorReplyListActivity extends BaseActivity implements OnClickListener {

	private TextView tv_title;
	private ImageView iv_back;
	private ViewPager pager;
	private TabPageIndicator indicator;
	private List<Fragment> listData = new ArrayList<Fragment>();
	private ListFragmentAdapter adapter;
	private List<String> list_title;
	private Bundle bundle;
	private String category;
	private Button bt_right;
	private List<String> categoryList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Requires the "bundle" extra; without it the next line throws.
		bundle = getIntent().getBundleExtra("bundle");
		category = bundle.getString("category");
		categoryList = (List<String>) bundle.getSerializable("categoryList");
		list_title = (List<String>) bundle.getSerializable("classfication");
		// Changes the list taken from the bundle in place, e.g. ["A","B"] becomes
		// ["最新提问","A","B"].
		list_title.add(0, "最新提问");

		// Inflated here so later lookups can go through this view before and after it replaces the
		// base layout.
		View view = getLayoutInflater().inflate(R.layout.activity_ask_doctor_list, null);
		setContentView(view);

		ImageView iv_home = (ImageView) this.findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				screenManager.backMainActivity();
			}
		});
		iv_back = (ImageView) this.findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(category);
		bt_right = (Button) view.findViewById(R.id.bt_right);
		bt_right.setVisibility(View.VISIBLE);
		bt_right.setText("医生列表");
		bt_right.setOnClickListener(this);
		pager = (ViewPager) view.findViewById(R.id.pager);
		// Built with the current category and null as its second argument.
		AskDoctorListFragment fragment = new AskDoctorListFragment(category, null);
		listData.add(fragment);
		// The adapter receives one fragment together with the full title list.
		adapter = new ListFragmentAdapter(getSupportFragmentManager(), listData, list_title);
		pager.setAdapter(adapter);
		indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// Hidden after binding, so the single page shows without tabs.
		indicator.setVisibility(View.GONE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent can time the visit.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_right:
			Intent intent = new Intent(this, GeneralDoctorListActivity.class);
			// Forwards the same category to the doctor list.
			intent.putExtra("category", category);
			startActivity(intent);

			break;

		default:
			break;
		}

	}
}
