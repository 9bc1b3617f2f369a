/*
 * Fetches the doctors' answers for one constitution from the server's search/messages/tizhi path
 * and shows them in a pull-to-refresh list that can be pulled from both ends. Pulling down calls
 * getData with an empty cursor and mode 0, and pulling up passes the last row's updatetime with
 * mode 1. The mode travels in the Message's what field to the handler, which parses the reply,
 * then replaces or extends the shared list. showView keeps exactly one of three views visible:
 * error, empty or list. Tapping a row opens ChatNoSendActivity with that message and the
 * constitution name.
 */
package com.pelbetia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.activity.ChatNoSendActivity;
import com.pelbetia.adapter.AskDoctorListAdapter;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.parse.ParserManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 医生页：医生对这一体质的提问所作的解答（search/messages/tizhi），点开看解答详情。
 * 参数 tizhi 为体质名（ConstitutionPlanActivity 的标题）。
 */
public class HealthPlanFragment2 extends BaseFragment implements PullToRefreshBase.OnRefreshListener2,
		View.OnClickListener {

	/**
	 * Constitution name from the "tizhi" argument; it is URL-encoded into the request path and
	 * passed on to the detail screen.
	 */
	private String tizhi;
	private PullToRefreshListView mPullRefreshListView;
	private View ll_public_error_data, ll_public_no_data;
	private AskDoctorListAdapter adapter;
	/**
	 * The adapter and the click handler both index into this list, so it is only changed on the
	 * main thread through the handler.
	 */
	private List<AskDoctorMessageInfo> list = new ArrayList<AskDoctorMessageInfo>();

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply can arrive after the fragment is detached or before its views exist, so it
			// is dropped in that case.
			if (!isAdded() || mPullRefreshListView == null) {
				return;
			}
			mPullRefreshListView.onRefreshComplete();
			// A null parse result is treated as a failed request, and the error view appears only
			// if there are no rows to keep showing.
			Object obj = onHandleErrorMessage(ParserManager.getAskDoctorListParser(msg.obj.toString()));
			if (obj == null) {
				if (list.size() == 0) {
					showView(ll_public_error_data);
				}
				return;
			}
			// Mode 0 (pull-down or retry) replaces the rows and mode 1 (pull-up) appends to them.
			if (msg.what == 0) {
				list.clear();
			}
			list.addAll((List<AskDoctorMessageInfo>) obj);
			adapter.setData(list);
			showView(list.size() == 0 ? ll_public_no_data : mPullRefreshListView);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tizhi = getArguments().getString("tizhi");
		View v = inflater.inflate(R.layout.fragment_health_plan2, container, false);
		ll_public_error_data = v.findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		ll_public_no_data = v.findViewById(R.id.ll_public_no_data);
		mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(this);
		ListView listview = mPullRefreshListView.getRefreshableView();
		adapter = new AskDoctorListAdapter(getActivity(), list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表有一行头部
				Intent intent = new Intent(getActivity(), ChatNoSendActivity.class);
				intent.putExtra("info", list.get(position - 1));
				intent.putExtra("tizhi", tizhi);
				startActivity(intent);
			}
		});
		// The first load goes through the refresh view instead of a direct getData call.
		mPullRefreshListView.onRefreshingStart();
		return v;
	}

	/** what 0 替换列表，1 追加 */
	private void getData(String updatetime, int what) {
		// With updatetime "123" the path ends in the encoded name followed by "/123"; an empty
		// cursor leaves the name as the last segment.
		String url = "http://203.0.113.10/search/messages/tizhi/" + URLEncoder.encode(tizhi);
		if (!TextUtils.isEmpty(updatetime)) {
			url += "/" + updatetime;
		}
		// The Message comes from this handler, so the reply is delivered to handleMessage with the
		// mode still in what.
		Message message = handler.obtainMessage();
		message.what = what;
		requestData(Request.Method.GET, url, null, message);
	}

	private void showView(View view) {
		ll_public_error_data.setVisibility(view == ll_public_error_data ? View.VISIBLE : View.GONE);
		ll_public_no_data.setVisibility(view == ll_public_no_data ? View.VISIBLE : View.GONE);
		mPullRefreshListView.setVisibility(view == mPullRefreshListView ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Existing rows stay visible after a failed page load; only an empty list switches to the
		// error view.
		if (mPullRefreshListView != null) {
			mPullRefreshListView.onRefreshComplete();
			if (list.size() == 0) {
				showView(ll_public_error_data);
			}
		}
		super.onErrorResponse(error);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		getData("", 0);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// An empty list has no updatetime to page from, so the pull-up spinner is just stopped.
		if (list.size() != 0) {
			getData(list.get(list.size() - 1).updatetime, 1);
		} else {
			mPullRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onClick(View v) {
		// 点出错提示重新加载
		showView(mPullRefreshListView);
		// The error view is the only view given this click listener here, so this always reloads
		// from the start.
		getData("", 0);
	}
}
