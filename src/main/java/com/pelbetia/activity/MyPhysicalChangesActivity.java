/*
 * Shows the signed-in user's constitution test records in a pull-to-refresh list, and opens a plan
 * screen for a tapped record. Pulling down sends a request tagged 1 that replaces the list.
 * Pulling up sends a request tagged 2 whose URL ends in the createtime of the last loaded record,
 * and its results are appended. Both responses arrive in handler, which parses the text, filters
 * it through onHandleErrorMessage and gives the shared list to the adapter. A network error hides
 * the list, clears it and shows a panel that reloads from the start when tapped.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.adapter.MyPhysicalChangesAdapter;
import com.pelbetia.info.PhysicalChangesInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

public class MyPhysicalChangesActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {
	private ListView listview;
	private PullToRefreshListView mPullRefreshListView;
	private MyPhysicalChangesAdapter adapter;
	private LinearLayout ll_public_error_data, ll_public_no_data;
	private String uuid = "";
	private TextView tv_title;
	private ImageView iv_back;

	/**
	 * Backing list shared by the handler, the item click listener, pull-up paging and the empty
	 * check; the adapter is given this same list after every update.
	 */
	private List<PhysicalChangesInfo> list = new ArrayList<PhysicalChangesInfo>();

	/**
	 * Handles responses for both request kinds, reading msg.obj as the response text; what 1
	 * replaces the list and what 2 appends to it. A null result from onHandleErrorMessage leaves
	 * the list as it was, but the empty check and the adapter update still run.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				// The refresh spinner is stopped before parsing, so it ends even when the result
				// is null or the tag is neither 1 nor 2.
				mPullRefreshListView.onRefreshComplete();
				String str = msg.obj.toString();
				List<PhysicalChangesInfo> mlist = null;
				Object obj = ParserManager.getPhysicalParser(str);
				obj = onHandleErrorMessage(obj);
				switch (msg.what) {
				case 1:
					if (obj != null) {
						mlist = (List<PhysicalChangesInfo>) obj;
						list.clear();
						list.addAll(mlist);
					}
					break;
				case 2:
					if (obj != null) {
						mlist = (List<PhysicalChangesInfo>) obj;
						list.addAll(mlist);
					}
					break;
				}

				ifShowNullDataView();
				adapter.setData(list);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myphysicalchanges);
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home button is shown only when activityCount is at least 3 or equals -1; otherwise
		// it keeps the visibility set in the layout.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});

		initView();
		// onCreate sends no request itself; 350 ms later it puts the list into its refreshing
		// state on the main thread, after initView has assigned mPullRefreshListView.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshListView.onRefreshingStart();
			}
		}, 350);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(MyPhysicalChangesActivity.class.getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(MyPhysicalChangesActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}

	private void initView() {
		// uuid is read once here; an empty stored value leaves "" as the last path segment of both
		// request URLs.
		uuid = prefrences.getString("login_uuid", "");
		ll_public_error_data = (LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		ll_public_no_data = (LinearLayout) findViewById(R.id.ll_public_no_data);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("体质变化");
		tv_title.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down for a full reload and pull-up for the next page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		listview = mPullRefreshListView.getRefreshableView();
		adapter = new MyPhysicalChangesAdapter(mContext);
		listview.setAdapter(adapter);
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {

			}
		});
		mPullRefreshListView.setOnRefreshListener(this);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The code treats position 1 as list index 0, so the row at position n maps to
				// list entry n - 1.
				String tizhi = list.get(position - 1).tizhi;
				// value stays 0 when none of the nine stored constitution names occurs in tizhi;
				// otherwise it is the first matching id. For example, if tizhi contains the names
				// for ids 4 and 7, the loop stops at 4 and flag is 4.
				int value = 0;
				for (int i = 1; i <= 9; i++) {
					if (tizhi.contains(sqliteManager.getTizhiValueById(i))) {
						value = i;
						break;
					}
				}
				Intent intent = new Intent();
				intent.putExtra("flag", value);
				// createtime goes through TimeUtils.millisToDate, so it is handled as a
				// millisecond timestamp.
				intent.putExtra("time", TimeUtils.millisToDate(list.get(position - 1).createtime));
				intent.setClass(mContext, ConstitutionPlanActivity.class);
				startActivity(intent);
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_public_error_data:
				ll_public_error_data.setVisibility(View.GONE);
				mPullRefreshListView.setVisibility(View.VISIBLE);
				// Retry calls the pull-down handler directly, so the list is replaced rather than
				// appended to.
				onPullDownToRefresh(mPullRefreshListView);
				break;
			case R.id.iv_back:
				finish();
				break;
			default:
				break;
		}

	}

	/**
	 * Shows the no-data panel and hides the list when nothing is loaded; this method never hides
	 * the panel again once data arrives.
	 */
	public void ifShowNullDataView() {
		if (list.size() == 0) {
			ll_public_no_data.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.GONE);
			list.clear();
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		Message message = handler.obtainMessage();
		message.what = 1;
		requestData(Request.Method.GET, "http://203.0.113.10/testrecords/" + uuid, null, message);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// With nothing loaded there is no last createtime to page from, so the pull-up just ends.
		if (list.size() == 0) {
			mPullRefreshListView.onRefreshComplete();
		} else {
			Message message = handler.obtainMessage();
			message.what = 2;
			// The last record's createtime is the paging cursor, and the handler appends whatever
			// comes back under tag 2.
			requestData(Request.Method.GET, "http://203.0.113.10/testrecords/" + uuid + "/" + list.get(list.size() - 1).createtime, null, message);
		}

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		mPullRefreshListView.onRefreshComplete();
		ll_public_error_data.setVisibility(View.VISIBLE);
		mPullRefreshListView.setVisibility(View.GONE);
		list.clear();
		adapter.setData(list);
	}

}
