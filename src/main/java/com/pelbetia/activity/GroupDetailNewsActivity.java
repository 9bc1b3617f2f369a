package com.pelbetia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.info.GroupDetailNewsInfo;
import com.pelbetia.parse.ParserManager;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 最新动态：tag 0 为中医街（诊所）的动态，tag 1 为重点科室（工作室）的动态
 */
public class GroupDetailNewsActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener {

	private static final int news_flag = 1;
	private ImageView iv_back;
	private TextView tv_title;
	private LinearLayout ll_public_no_data, ll_public_error_data;
	private PullToRefreshListView mPullRefreshListView;
	private ListView listview;
	private MyAdapter adapter;
	private List<GroupDetailNewsInfo> list = new ArrayList<GroupDetailNewsInfo>();
	private String gid = "";
	private int tag = 0;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			mPullRefreshListView.onRefreshComplete();
			switch (msg.what) {
			case news_flag:
				Object object = onHandleErrorMessage(ParserManager.getNewsInfoData(msg.obj.toString()));
				if (object == null) {
					showPanel(ll_public_error_data);
				} else {
					list = (List<GroupDetailNewsInfo>) object;
					adapter.notifyDataSetChanged();
					showPanel(list.size() == 0 ? ll_public_no_data : null);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gid = getIntent().getStringExtra("gid");
		tag = getIntent().getIntExtra("tag", 0);
		setContentView(R.layout.activity_group_detail_news);
		initView();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mPullRefreshListView.onRefreshingStart();
			}
		}, 400);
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
		tv_title.setText("最新动态");

		ll_public_no_data = (LinearLayout) findViewById(R.id.ll_public_no_data);
		ll_public_no_data.setOnClickListener(this);
		ll_public_error_data = (LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(this);
		listview = mPullRefreshListView.getRefreshableView();
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
	}

	/** 显示列表或某个提示面板（null 表示显示列表） */
	private void showPanel(View panel) {
		ll_public_no_data.setVisibility(panel == ll_public_no_data ? View.VISIBLE : View.GONE);
		ll_public_error_data.setVisibility(panel == ll_public_error_data ? View.VISIBLE : View.GONE);
		mPullRefreshListView.setVisibility(panel == null ? View.VISIBLE : View.GONE);
	}

	private void getNewsData() {
		String url;
		if (tag == 1) {
			url = "http://203.0.113.10/query/groups/news/studio/" + gid;
		} else {
			url = "http://203.0.113.10/query/groups/news/street/" + gid;
		}
		Message message = handler.obtainMessage();
		message.what = news_flag;
		requestData(Method.GET, url, null, message);
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		getNewsData();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (isFinishing()) {
			return;
		}
		mPullRefreshListView.onRefreshComplete();
		showPanel(ll_public_error_data);
		super.onErrorResponse(error);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.ll_public_no_data:
		case R.id.ll_public_error_data:// 重新加载
			showPanel(null);
			mPullRefreshListView.onRefreshingStart();
			break;
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_group_detail_news_item, parent, false);
			}
			TextView tv_news = (TextView) convertView.findViewById(R.id.tv_news);
			tv_news.setText(list.get(position).title);
			return convertView;
		}
	}
}
