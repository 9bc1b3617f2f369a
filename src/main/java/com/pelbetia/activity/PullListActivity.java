/*
 * Generic pull-to-refresh list page. Subclasses supply the layout, title, address, parser and row
 * view. Loading happens only in the two pull callbacks, the only callers of getData. Pulling down
 * clears before and requests page one, and pulling up requests the page that follows the last
 * item's key. Every reply goes through one Handler, which replaces the list when before is empty
 * and appends to it otherwise. It then shows the list, the no-data panel or the error panel.
 */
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

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 下拉刷新的列表页（最新动态、全部评价共用）：进入后自动加载，出错或无数据时显示提示面板，点面板重新加载。
 * 布局含标题栏、pull_refresh_list、ll_public_no_data、ll_public_error_data。
 * getMode() 为 BOTH 时上拉以最后一条的 getPageKey() 加载下一页。
 */
public abstract class PullListActivity<T> extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

	private ImageView iv_back;
	private TextView tv_title;
	private LinearLayout ll_public_no_data, ll_public_error_data;
	private PullToRefreshListView mPullRefreshListView;
	private ListView listview;
	private MyAdapter adapter;
	/**
	 * Protected so that a subclass's getItemView can read rows by position.
	 */
	protected List<T> list = new ArrayList<T>();
	/** 下一页的起点（已加载的最后一条的 getPageKey），空表示第一页 */
	private String before = "";

	protected abstract int getLayoutId();

	protected abstract String getTitleText();

	/** before 为空时是第一页的地址 */
	protected abstract String getUrl(String before);

	/** 用 ParserManager 解析出 List<T>（或错误） */
	protected abstract Object parse(String json);

	/** 第 position 行的视图 */
	protected abstract View getItemView(int position, View convertView, ViewGroup parent);

	/** PULL_FROM_START 只能下拉刷新，BOTH 还可上拉加载下一页 */
	protected Mode getMode() {
		return Mode.PULL_FROM_START;
	}

	/** 下一页的起点，只在可上拉时用到 */
	protected String getPageKey(T last) {
		return "";
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			// The spinner is stopped before parsing, so it also ends when the reply fails.
			mPullRefreshListView.onRefreshComplete();
			Object object = onHandleErrorMessage(parse(msg.obj.toString()));
			if (object == null) {
				showPanel(ll_public_error_data);
			} else {
				// before is read when the reply arrives, not when the request was sent. For
				// example, a reply after a pull-down with empty before replaces the list, and a
				// reply with before K appends to it.
				if (TextUtils.isEmpty(before)) {
					list.clear();
				}
				list.addAll((List<T>) object);
				adapter.notifyDataSetChanged();
				// Passing null shows the list itself. The no-data panel appears only when nothing
				// at all is loaded.
				showPanel(list.size() == 0 ? ll_public_no_data : null);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initView();
		// The first load starts 400 ms after creation. By then a subclass's onCreate code after
		// super.onCreate, such as reading extras, has already run.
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
		tv_title.setText(getTitleText());

		ll_public_no_data = (LinearLayout) findViewById(R.id.ll_public_no_data);
		// Both panels are clickable, and a click reloads through onClick.
		ll_public_no_data.setOnClickListener(this);
		ll_public_error_data = (LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// getMode is called during super.onCreate. A subclass's getMode therefore cannot rely on
		// fields that its own onCreate sets afterwards.
		mPullRefreshListView.setMode(getMode());
		mPullRefreshListView.setOnRefreshListener(this);
		listview = mPullRefreshListView.getRefreshableView();
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
	}

	/** 显示列表或某个提示面板（null 表示显示列表） */
	private void showPanel(View panel) {
		ll_public_no_data.setVisibility(panel == ll_public_no_data ? View.VISIBLE : View.GONE);
		ll_public_error_data.setVisibility(panel == ll_public_error_data ? View.VISIBLE : View.GONE);
		// Only one of the list and the two panels is visible at a time.
		mPullRefreshListView.setVisibility(panel == null ? View.VISIBLE : View.GONE);
	}

	private void getData() {
		requestData(Method.GET, getUrl(before), null, handler.obtainMessage());
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clearing before makes the reply replace the list instead of appending to it.
		before = "";
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// 加载下一页；没有数据时只收起
		if (list.size() == 0) {
			mPullRefreshListView.onRefreshComplete();
			return;
		}
		// The key of the last loaded item becomes the start of the next page. With the default
		// empty key, the reply replaces the list.
		before = getPageKey(list.get(list.size() - 1));
		getData();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (isFinishing()) {
			return;
		}
		mPullRefreshListView.onRefreshComplete();
		// The error panel appears even when items are already loaded, and hides them until a
		// reload.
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
			// Shows the list again and restarts the same refresh that onCreate starts.
			showPanel(null);
			mPullRefreshListView.onRefreshingStart();
			break;
		}
	}

	/**
	 * Passes each row to getItemView, so subclasses only have to build the row view.
	 */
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
			return getItemView(position, convertView, parent);
		}
	}
}
