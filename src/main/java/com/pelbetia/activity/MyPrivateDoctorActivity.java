/*
 * Lists the user's private doctors in a pull-to-refresh list and pages to older entries using each
 * entry's expire value. getData builds the request URL, with or without a trailing time segment.
 * It tags the message with flag_refresh_data or flag_more_data so that handler knows whether to
 * replace or append. The parsed result goes into the shared list, which is then given to the
 * adapter. An empty list or a network error swaps the list for the status panel with a matching
 * message, and tapping that panel hides it and restarts the refreshing state.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.adapter.MyPrivateDoctorAdapter;
import com.pelbetia.info.FamilyDoctorInfo;
import com.pelbetia.parse.ParserManager;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * Description:我的私人中医
 */
public class MyPrivateDoctorActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {
	private ListView listview;
	private TextView tv_title, tv_data_state;
	private ImageView iv_back;
	private MyPrivateDoctorAdapter adapter;
	public PullToRefreshListView mPullRefreshListView;
	/**
	 * Shared by handler, the pull-up pager and the error path; it holds every page loaded since
	 * the last pull-down.
	 */
	private List<FamilyDoctorInfo> list = new ArrayList<FamilyDoctorInfo>();
	private LinearLayout ll_public_error_data;
	/**
	 * Message tags: 1 replaces the list with a fresh first page, and 2 appends an older page.
	 */
	private static final int flag_refresh_data = 1;
	private static final int flag_more_data = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_private_doctor_list);
		initView();
		initData();
	}

	private void initView() {
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home button is shown only when activityCount is at least 3 or equals -1.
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

		// 创建下拉listview
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down for a reload and pull-up for paging.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		listview = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {

			}
		});

		mPullRefreshListView.setOnRefreshListener(this);

		adapter = new MyPrivateDoctorAdapter(mContext);
		listview.setAdapter(adapter);

		// The same panel serves as both the error view and the empty view; the text in
		// tv_data_state tells them apart.
		ll_public_error_data = (LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		tv_data_state = (TextView) findViewById(R.id.tv_data_state);
	}

	private void initData() {
		tv_title.setText("我的私人中医");
		// No request is sent here; 400 ms later the list's refreshing state is started on the main
		// thread, after initView has assigned mPullRefreshListView.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullRefreshListView.onRefreshingStart();
			}
		}, 400);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_public_error_data:
				ll_public_error_data.setVisibility(View.GONE);
				mPullRefreshListView.setVisibility(View.VISIBLE);
				// Unlike onCreate, this restarts the refreshing state at once, with no delay.
				mPullRefreshListView.onRefreshingStart();
				break;
			case R.id.iv_back:
				finish();
				break;
			default:
				break;
		}

	}

	@Override
	public Object onHandleErrorMessage(Object obj) {
		return super.onHandleErrorMessage(obj);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Skipped once the screen is finishing, so views are not touched while it closes.
		if (!isFinishing()) {
			super.onErrorResponse(error);
			mPullRefreshListView.onRefreshComplete();
			ll_public_error_data.setVisibility(View.VISIBLE);
			tv_data_state.setText("点击屏幕 重新加载");
			mPullRefreshListView.setVisibility(View.GONE);
			list.clear();
			// Only notifyDataSetChanged is called here, not setData, so the list is not handed to
			// the adapter again.
			adapter.notifyDataSetChanged();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				mPullRefreshListView.onRefreshComplete();
				// msg.obj is read as the response text, parsed into doctor entries and filtered by
				// onHandleErrorMessage.
				Object obj = onHandleErrorMessage(ParserManager.getFamilyDoctorData(msg.obj.toString()));
				if (obj == null) {
					// On a null result the list, adapter and panel stay as they were, although the
					// spinner has already stopped.
					return;
				}
				List<FamilyDoctorInfo> mList = (List<FamilyDoctorInfo>) obj;
				switch (msg.what) {
					case flag_refresh_data:
						list.clear();
						list.addAll(mList);
						break;
					case flag_more_data:
						list.addAll(mList);
						break;
				}
				adapter.setData(list);
				// The no-data text appears only when the whole list is empty; an empty page
				// appended to a non-empty list changes nothing on screen.
				if (list.size() == 0) {
					ll_public_error_data.setVisibility(View.VISIBLE);
					tv_data_state.setText("暂无数据");
					mPullRefreshListView.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * 获取网络数据
	 *
	 * @param gettime 获取某个时间段前的数据
	 * @param flag    当前请求标识码
	 */
	private void getData(String gettime, int flag) {
		String url;
		// An empty or null gettime requests the first page; otherwise gettime is appended as a
		// final path segment after uuid.
		if (TextUtils.isEmpty(gettime)) {
			url = "http://203.0.113.10/query/familydoctors/" + uuid;
		} else {
			url = "http://203.0.113.10/query/familydoctors/" + uuid + "/" + gettime;
		}
		Message message = handler.obtainMessage();
		message.what = flag;
		requestData(Request.Method.GET, url, null, message);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		getData("", flag_refresh_data);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// When nothing is loaded there is no expire value to page from, so the pull-up just ends.
		if (list.size() == 0) {
			mPullRefreshListView.onRefreshComplete();
		} else {
			// The last entry's expire value is the cursor, so each pull-up asks for the entries
			// before that value.
			getData(list.get(list.size() - 1).expire, flag_more_data);
		}
	}

}
