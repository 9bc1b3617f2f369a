/*
 * Shows the user's list of report analyses and lets them upload a new report. getData asks one of
 * two endpoints for the current uuid, chosen by whether the service_type extra is empty. The
 * handler parses the reply with ParserManager and onHandleErrorMessage and switches between the
 * list, the no-data panel and the error panel, and onErrorResponse also shows the error panel.
 * Tapping a row opens ReportAnalyzeDetailsActivity with that item, and the upload button opens
 * PathographyActivity, after whose result the list can be fetched again.
 */
package com.pelbetia.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.adapter.ReportAnalyzeAdapter;
import com.pelbetia.info.ReportAnalyzeInfo;
import com.pelbetia.parse.ParserManager;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

public class ReportAnalyzeActivity extends BaseActivity
		implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {

	private ListView lv;
	private TextView tv_title;
	private ImageView iv_back;
	private Button bt_right;
	private ReportAnalyzeAdapter adapter;
	private PullToRefreshListView mPullRefreshListView;
	private LinearLayout ll_public_error_data, ll_public_no_data;
	/**
	 * Holds the rows last received; item clicks index into it, so it has to match what the adapter
	 * was given.
	 */
	private List<ReportAnalyzeInfo> list = new ArrayList<ReportAnalyzeInfo>();
	/**
	 * Empty or absent selects the vipservice endpoint and anything else the familyservice one; it
	 * is also passed on to the upload screen.
	 */
	private String service_type;
	private FrameLayout fl_bj;
	private ImageView iv_shuxian;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service_type = getIntent().getStringExtra("service_type");
		setContentView(R.layout.activity_person_health_record);
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home shortcut is shown only for these activityCount values from the base class, and
		// it returns to the main screen.
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("报告分析");
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		bt_right = (Button) findViewById(R.id.bt_right);
		bt_right.setText("上传报告");
		bt_right.setOnClickListener(this);
		bt_right.setVisibility(View.VISIBLE);
		ll_public_error_data = (LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		ll_public_no_data = (LinearLayout) findViewById(R.id.ll_public_no_data);
		ll_public_no_data.setOnClickListener(this);
		fl_bj = (FrameLayout) findViewById(R.id.fl_bj);
		iv_shuxian = (ImageView) findViewById(R.id.iv_shuxian);
		iv_shuxian.setVisibility(View.GONE);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// With pulling disabled, the list only refreshes through getData, and the last-item and
		// refresh callbacks below do nothing.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		lv = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
			}
		});
		mPullRefreshListView.setOnRefreshListener(this);
		adapter = new ReportAnalyzeAdapter(mContext);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, ReportAnalyzeDetailsActivity.class);
				// position is shifted by one for the pull-to-refresh header
				intent.putExtra("info", list.get(position - 1));
				startActivity(intent);
			}
		});
		// Loads once on creation; later loads come from tapping a panel or from the upload result.
		getData();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				dismissDialogFragment();
				String json = msg.obj.toString();
				switch (msg.what) {
				case 1:
					// A null result from onHandleErrorMessage is treated as a failed load;
					// anything else is cast to the report list and replaces the field.
					Object object = onHandleErrorMessage(ParserManager.getReportAnalyzeList(json));
					if (object != null) {
						list = (List<ReportAnalyzeInfo>) object;
						adapter.setData(list);
						// An empty list shows the no-data panel and hides the list, the background
						// frame and the divider image.
						if (list.size() == 0) {
							ll_public_no_data.setVisibility(View.VISIBLE);
							fl_bj.setVisibility(View.GONE);
							mPullRefreshListView.setVisibility(View.GONE);
							iv_shuxian.setVisibility(View.GONE);
							list.clear();
						} else {
							// A non-empty list hides both panels and shows the list and divider;
							// fl_bj's visibility is not changed here.
							ll_public_no_data.setVisibility(View.GONE);
							ll_public_error_data.setVisibility(View.GONE);
							mPullRefreshListView.setVisibility(View.VISIBLE);
							iv_shuxian.setVisibility(View.VISIBLE);
						}
					} else {
						ll_public_error_data.setVisibility(View.VISIBLE);
						fl_bj.setVisibility(View.GONE);
						mPullRefreshListView.setVisibility(View.GONE);
						iv_shuxian.setVisibility(View.GONE);
						list.clear();
						adapter.setData(list);
					}
					break;

				default:
					break;
				}
			}

		}
	};

	private void getData() {
		showDialogFragment("");
		Message message = handler.obtainMessage();
		message.what = 1;
		if (TextUtils.isEmpty(service_type)) {
			requestData(Request.Method.GET, "http://203.0.113.10/query/vipservice/baogao/" + uuid, null, message);
		} else {
			requestData(Request.Method.GET, "http://203.0.113.10/query/familyservice/baogao/" + uuid, null, message);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// onRefreshComplete is posted 100 ms later rather than called at once, and then the same
		// error view as a null parse result is shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshListView.onRefreshComplete();
			}
		}, 100);
		// The base class handles the error first, before the panels are switched.
		super.onErrorResponse(error);
		ll_public_error_data.setVisibility(View.VISIBLE);
		fl_bj.setVisibility(View.GONE);
		mPullRefreshListView.setVisibility(View.GONE);
		iv_shuxian.setVisibility(View.GONE);
		list.clear();
		adapter.setData(list);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_public_error_data:
			// Retrying shows the list area at once, before the reply arrives and the handler
			// decides which view stays.
			getData();
			ll_public_error_data.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			iv_shuxian.setVisibility(View.VISIBLE);
			break;
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.bt_right:
			Intent intent = new Intent(mContext, PathographyActivity.class);
			intent.putExtra("service_type", service_type);
			// Request code 20 links the upload screen's reply to the check in onActivityResult.
			startActivityForResult(intent, 20);
			break;
		case R.id.ll_public_no_data:
			getData();
			ll_public_no_data.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			iv_shuxian.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 100 for request 20 triggers a reload, delayed 400 ms; any other result
		// leaves the list as it is.
		if (requestCode == 20 && resultCode == 100) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getData();
				}
			}, 400);
		}
	}
}
