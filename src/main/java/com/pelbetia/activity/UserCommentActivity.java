package com.pelbetia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.pelbetia.info.UserCommentInfo;
import com.pelbetia.parse.ParserManager;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 全部评价：一个医生（did）或一个科室（gid）的所有用户评价
 */
public class UserCommentActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

	private static final int comment_flag = 1;
	private ImageView iv_back;
	private TextView tv_title;
	private LinearLayout ll_public_no_data, ll_public_error_data;
	private PullToRefreshListView mPullRefreshListView;
	private ListView listview;
	private MyAdapter adapter;
	private List<UserCommentInfo> list = new ArrayList<UserCommentInfo>();
	private String did = "";
	private String gid = "";
	/** 下一页的起点（已加载的最后一条的 updatetime），空表示第一页 */
	private String before = "";

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			mPullRefreshListView.onRefreshComplete();
			String json = msg.obj.toString();
			switch (msg.what) {
			case comment_flag:
				Object object = null;
				// 科室的评价和医生的评价字段不同
				if (!TextUtils.isEmpty(gid)) {
					object = onHandleErrorMessage(ParserManager.getFreeGroupParser(json));
				} else {
					object = onHandleErrorMessage(ParserManager.getFreeDoctorParser(json));
				}
				if (object == null) {
					showPanel(ll_public_error_data);
				} else {
					if (TextUtils.isEmpty(before)) {
						list.clear();
					}
					list.addAll((List<UserCommentInfo>) object);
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
		did = getIntent().getStringExtra("did");
		gid = getIntent().getStringExtra("gid");
		setContentView(R.layout.activity_user_comment);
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
		tv_title.setText("全部评价");

		ll_public_no_data = (LinearLayout) findViewById(R.id.ll_public_no_data);
		ll_public_no_data.setOnClickListener(this);
		ll_public_error_data = (LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(Mode.BOTH);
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

	private void getComments() {
		Message message = handler.obtainMessage();
		message.what = comment_flag;
		String page = TextUtils.isEmpty(before) ? "" : "/" + before;
		if (!TextUtils.isEmpty(gid)) {
			requestData(Method.GET, "http://203.0.113.10/query/groupmessages/bygid/" + gid + page, null, message);
		} else {
			requestData(Method.GET, "http://203.0.113.10/query/messages/bydid/" + did + page, null, message);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		before = "";
		getComments();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// 加载下一页；没有数据时只收起
		if (list.size() == 0) {
			mPullRefreshListView.onRefreshComplete();
			return;
		}
		before = list.get(list.size() - 1).updatetime;
		getComments();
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
				convertView = getLayoutInflater().inflate(R.layout.activity_user_comment_item, parent, false);
			}
			TextView tv_comment_name = (TextView) convertView.findViewById(R.id.tv_comment_name);
			TextView tv_comment_value = (TextView) convertView.findViewById(R.id.tv_comment_value);
			TextView tv_question_value = (TextView) convertView.findViewById(R.id.tv_question_value);
			UserCommentInfo info = list.get(position);
			// 手机号只显示前三位和后三位，同私人中医页面的最新评价
			String value = info.pn == null ? "" : info.pn;
			if (value.length() >= 3) {
				tv_comment_name.setText(value.substring(0, 3) + "******" + value.substring(value.length() - 3));
			} else {
				tv_comment_name.setText("");
			}
			tv_comment_value.setText(info.ratecontent);
			tv_question_value.setText(info.question);
			return convertView;
		}
	}
}
