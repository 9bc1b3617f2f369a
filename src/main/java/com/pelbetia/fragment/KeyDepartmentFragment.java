/*
 * Shows a pull-to-refresh list of GroupExpertInfo fetched over HTTP. Pull-down requests the first
 * page as message what 0, which replaces the list. Pull-up requests items after the last item's
 * updatetime as what 1, which appends them. Replies reach handler, which parses them, drops errors
 * through onHandleErrorMessage, and switches between the list, the error layout and the no-data
 * layout. The list object is the same one handed to GroupListAdapter, so handler changes it in
 * place and then calls setData.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.activity.FreeDoctorDetailActivity;
import com.pelbetia.adapter.GroupListAdapter;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.parse.ParserManager;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

public class KeyDepartmentFragment extends BaseFragment implements
		PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {

	private LinearLayout ll_public_error_data, ll_public_no_data;
	private PullToRefreshListView mPullRefreshListView;
	private ListView listview;
	/**
	 * Passed to the adapter in initView. It is changed in place by handler, and by the item click
	 * handler's reads, rather than being replaced.
	 */
	private List<GroupExpertInfo> list = new ArrayList<GroupExpertInfo>();
	private GroupListAdapter adapter = null;

	private FrameLayout fl_expert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new instance starts empty and so loads. A kept instance that already holds items skips
		// the reload.
		if (list.size() == 0) {
			startGetData();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_freecliniccoctor,
				container, false);
		initView(v);
		return v;

	}

	private void initView(View view) {

		ll_public_error_data = (LinearLayout) view
				.findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		ll_public_no_data = (LinearLayout) view
				.findViewById(R.id.ll_public_no_data);
		ll_public_no_data.setOnClickListener(this);

		fl_expert = (FrameLayout) view.findViewById(R.id.fl_expert);
		fl_expert.setVisibility(View.GONE);

		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		// BOTH turns on both gestures, routed to onPullDownToRefresh (reload) and
		// onPullUpToRefresh (next page).
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		listview = mPullRefreshListView.getRefreshableView();
		adapter = new GroupListAdapter(getActivity(), list);
		listview.setAdapter(adapter);
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
					}
				});
		mPullRefreshListView.setOnRefreshListener(this);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						FreeDoctorDetailActivity.class);
				// Click positions are one ahead of list indices, so position 1 opens list.get(0).
				intent.putExtra("groupInfo", list.get(position - 1));
				startActivity(intent);
			}
		});
	}

	public void startGetData() {
		// mPullRefreshListView is only assigned in initView, which runs after onCreate. The call
		// is therefore deferred by 400 ms instead of made directly.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshListView.onRefreshingStart();
			}
		}, 400);
	}

	private void getData(String updateTime, int message_what) {
		String url = "";
		// An empty updateTime asks for the first page. Otherwise the last item's updatetime is
		// appended as a path segment to fetch what comes after it.
		if (TextUtils.isEmpty(updateTime)) {
			url = "http://203.0.113.10/query/groups/free";
		} else {
			url = "http://203.0.113.10/query/groups/free/" + updateTime;
		}

		// message_what 0 or 1 travels with the request and tells handler whether to replace or
		// append. The handler reads the response text from msg.obj.
		Message message = handler.obtainMessage();
		message.what = message_what;
		requestData(Request.Method.GET, url, null, message);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the fragment is detached or its activity is finishing, the reply is dropped so
			// no views are touched.
			if (getActivity() == null || getActivity().isFinishing()
					|| !isAdded()) {
				return;
			}
			mPullRefreshListView.onRefreshComplete();
			Object object = onHandleErrorMessage(ParserManager
					.getGroupExpertParser(msg.obj.toString()));
			// A null result means a failed parse or an ErrorInfo. The list is emptied and only the
			// error layout remains in view.
			if (object == null) {
				ll_public_error_data.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
				list.clear();
				adapter.setData(list);
				return;
			}
			List<GroupExpertInfo> templist = (List<GroupExpertInfo>) object;

			switch (msg.what) {
			// Pull-down replaces the list; pull-up appends to it. For example, 10 items plus a
			// page of 5 gives 15.
			case 0:
				list.clear();
				list.addAll(templist);
				break;
			case 1:
				list.addAll(templist);
				break;
			}

			// An empty result after the merge shows the no-data layout. Otherwise both placeholder
			// layouts are hidden and the list is shown.
			if (list.size() == 0) {
				ll_public_no_data.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
			} else {
				ll_public_no_data.setVisibility(View.GONE);
				ll_public_error_data.setVisibility(View.GONE);
				mPullRefreshListView.setVisibility(View.VISIBLE);
			}
			adapter.setData(list);
		}
	};

	@Override
	public Object onHandleErrorMessage(Object obj) {
		dismissDialogFragment();
		if (obj == null) {
			return null;
		}
		if (obj instanceof ErrorInfo) {
			return null;
		}
		return obj;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Stops the refresh spinner on a network failure before the base class handles the error.
		mPullRefreshListView.onRefreshComplete();
		super.onErrorResponse(error);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getData("", 0);

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// An empty list has no updatetime to page from, so the spinner is only stopped.
		if (list.size() != 0) {
			String updateTime = list.get(list.size() - 1).updatetime;
			getData(updateTime, 1);
		} else {
			mPullRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onClick(View v) {
	}

}
