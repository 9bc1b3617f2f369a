/*
 * Lists the doctors of one group with pull-to-refresh and polls their online status every minute.
 * About 400 ms after creation a refresh starts; onRefresh calls getquerygroupdoctor with the
 * group's uuid, and the handler either swaps the new list into the adapter or shows the no-data
 * panel. A Timer fires after one second and then every 60 seconds, and getOnlineDoctor hands the
 * online ids to the adapter. The timer is cancelled in onDestroy so polling stops with the screen.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.adapter.AskDoctorExpertAdapter;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.parse.ParserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zjtr.client.android.R;

public class GroupZhuanjiaDetailActivity extends BaseActivity implements
		OnClickListener, OnRefreshListener {

	private ImageView iv_back;
	private TextView tv_title;

	/**
	 * Replaced on each successful response; item clicks read doctors from it, so it must stay in
	 * step with the adapter's data.
	 */
	private List<AskDoctorExpertInfo> list = new ArrayList<AskDoctorExpertInfo>();
	private String title = "";
	private GroupExpertInfo info;
	private LinearLayout ll_public_no_data;
	private PullToRefreshListView mPullRefreshListView;
	private ListView listview;
	private AskDoctorExpertAdapter adapter;

	private Timer timer = null;
	private static final int online_flag = 1;
	private static final int request_flag = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getIntent().getStringExtra("title");
		info = (GroupExpertInfo) getIntent().getSerializableExtra("info");
		setContentView(R.layout.activity_group_zhuanjia_detail);

		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				screenManager.backMainActivity();// 返回最开始的第一页
			}
		});
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(title);

		ll_public_no_data = (LinearLayout) findViewById(R.id.ll_public_no_data);
		ll_public_no_data.setOnClickListener(this);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only pull-down refresh is enabled, and the last-item listener is empty, so the list is
		// always loaded in full rather than page by page.
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
		listview = mPullRefreshListView.getRefreshableView();

		adapter = new AskDoctorExpertAdapter(mContext, list, "");
		listview.setAdapter(adapter);

		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
					}
				});
		mPullRefreshListView.setOnRefreshListener(this);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(mContext,
						DoctorExpertDetailActivity.class);
				// Subtracts one for the header row the refreshable list holds at position 0, so
				// tapping position 1 opens list.get(0).
				intent.putExtra("uuid", list.get(position - 1).uuid);
				startActivity(intent);
			}
		});
		// The delayed start shows the refresh header and leads to onRefresh, which loads the list.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mPullRefreshListView.onRefreshingStart();// 启动刷新功能
			}
		}, 400);

		timer = new Timer();
		// The TimerTask runs on a background thread, so the request is posted to the UI thread; it
		// fires first after 1000 ms and then every 60000 ms.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getOnlineDoctor();
					}
				});
			}
		}, 1000, 1000 * 60);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both response types end the refresh animation, even though only request_flag comes
			// from a pull.
			if (isFinishing())
				return;
			mPullRefreshListView.onRefreshComplete();
			Object object = null;
			String json = msg.obj.toString();
			switch (msg.what) {
			case online_flag:
				object = onHandleErrorMessage(ParserManager
						.getDoctorOnlineParser(msg.obj.toString()));
				if (object != null) {
					List<String> onlineList = (List<String>) object;
					adapter.setStringData(onlineList);
				}
				break;
			case request_flag:
				object = onHandleErrorMessage(ParserManager
						.getAskDoctorExpertParser(json));
				if (object != null) {
					ll_public_no_data.setVisibility(View.GONE);
					mPullRefreshListView.setVisibility(View.VISIBLE);
					list = (List<AskDoctorExpertInfo>) object;
					adapter.setData(list, "");
				} else {
					ll_public_no_data.setVisibility(View.VISIBLE);
					mPullRefreshListView.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further polling; without it the timer would keep sending requests for a destroyed
		// screen.
		timer.cancel();
	}

	public void getOnlineDoctor() {
		Message message = handler.obtainMessage();
		message.what = online_flag;
		// The uuid appended here is the inherited field, not the group's uuid.
		requestData(Method.GET, "http://203.0.113.10/online/"
				+ uuid, null, message);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Tapping the empty panel shows the list again and starts a new refresh, which reloads
		// through onRefresh.
		case R.id.ll_public_no_data:// 重新加载数据
			mPullRefreshListView.setVisibility(View.VISIBLE);
			ll_public_no_data.setVisibility(View.GONE);
			mPullRefreshListView.onRefreshingStart();
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void getquerygroupdoctor(String id) {
		// Skips the request while finishing so no response arrives for a closing screen.
		if (isFinishing())
			return;
		Message message = handler.obtainMessage();
		message.what = request_flag;
		requestData(Method.GET, "http://203.0.113.10"
				+ "/query/groupdoctor/" + id, null, message);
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
		// Stops the refresh animation before the base class handles the error, so a failed load
		// does not spin forever.
		if (isFinishing())
			return;
		mPullRefreshListView.onRefreshComplete();
		super.onErrorResponse(error);
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Requires info to be non-null, since every refresh reloads by its uuid.
		getquerygroupdoctor(info.uuid);
	}

}
