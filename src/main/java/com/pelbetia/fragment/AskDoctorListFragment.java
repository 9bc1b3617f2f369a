/*
 * Shows a pull-to-refresh list of answered questions: pulling down or tapping an empty or error
 * panel reloads the first page, and pulling up asks for the page after the last row by appending
 * its updatetime to the URL. Replies come back through requestData to the handler, which replaces
 * or extends the shared list according to msg.what, then shows either the list or one of two
 * panels. getUrl, parse and openQuestion are protected, so a subclass can change the source, the
 * parser and what a tap opens.
 */
package com.pelbetia.fragment;

import android.annotation.SuppressLint;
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
 * 医生解答列表：某分类（classfication 为 null 时为整个分类）已解答的提问。
 * 上拉以最后一条的时间分页，点开为只读的聊天详情
 */
@SuppressLint("ValidFragment")
public class AskDoctorListFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
		View.OnClickListener {

	private String category;
	private String classfication;
	public PullToRefreshListView mPullRefreshListView;
	private View ll_public_error_data, ll_public_no_data;
	/**
	 * The same list object is handed to the adapter and changed in place by the handler.
	 */
	private List<AskDoctorMessageInfo> list = new ArrayList<AskDoctorMessageInfo>();
	private AskDoctorListAdapter adapter;

	public AskDoctorListFragment(String category, String classfication) {
		this.category = category;
		this.classfication = classfication;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_list, container, false);
		ll_public_error_data = view.findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		ll_public_no_data = view.findViewById(R.id.ll_public_no_data);
		ll_public_no_data.setOnClickListener(this);
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down for a reload and pull-up for the next page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(this);
		ListView listview = mPullRefreshListView.getRefreshableView();
		adapter = new AskDoctorListAdapter(getActivity(), list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表有一行头部
				openQuestion(list.get(position - 1));
			}
		});
		mPullRefreshListView.onRefreshingStart();
		return view;
	}

	protected String getUrl() {
		if (TextUtils.isEmpty(classfication)) {
			return "http://203.0.113.10/query/messages/category/" + URLEncoder.encode(category);
		}
		return "http://203.0.113.10/query/messages/classfication/" + URLEncoder.encode(category) + "/"
				+ URLEncoder.encode(classfication);
	}

	protected Object parse(String json) {
		return ParserManager.getAskDoctorListParser(json);
	}

	protected void openQuestion(AskDoctorMessageInfo info) {
		Intent intent = new Intent(getActivity(), ChatNoSendActivity.class);
		intent.putExtra("info", info);
		startActivity(intent);
	}

	/** 重新加载第一页 */
	public void refresh() {
		getData("", 0);
	}

	/** what 0 替换列表，1 追加 */
	private void getData(String updatetime, int what) {
		String url = getUrl();
		if (!TextUtils.isEmpty(updatetime)) {
			// For a last row with updatetime T the request goes to the same URL plus "/T"; an
			// empty value requests the first page.
			url += "/" + updatetime;
		}
		Message msg = handler.obtainMessage();
		msg.what = what;
		requestData(Request.Method.GET, url, null, msg);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply may arrive after the fragment has left its activity or before its view
			// exists, and is dropped then.
			if (!isAdded() || mPullRefreshListView == null) {
				return;
			}
			// The refresh indicator is stopped on every reply, successful or not.
			mPullRefreshListView.onRefreshComplete();
			Object object = onHandleErrorMessage(parse(msg.obj.toString()));
			if (object == null) {
				// On an error result the existing rows stay visible; the error panel appears only
				// when there is nothing to show.
				showPanel(list.size() == 0 ? ll_public_error_data : null);
				return;
			}
			if (msg.what == 0) {
				// A first-page reload clears old rows; a next-page reply (what 1) is appended
				// after them.
				list.clear();
			}
			list.addAll((List<AskDoctorMessageInfo>) object);
			showPanel(list.size() == 0 ? ll_public_no_data : null);
			adapter.setData(list);
		}
	};

	/** 显示空或错误提示（panel 为 null 时显示列表） */
	private void showPanel(View panel) {
		ll_public_error_data.setVisibility(panel == ll_public_error_data ? View.VISIBLE : View.GONE);
		ll_public_no_data.setVisibility(panel == ll_public_no_data ? View.VISIBLE : View.GONE);
		mPullRefreshListView.setVisibility(panel == null ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (mPullRefreshListView != null) {
			mPullRefreshListView.onRefreshComplete();
			// As with error results, a network failure shows the error panel only over an empty
			// list, and the base class still closes the dialog and shows the toast.
			if (list.size() == 0) {
				showPanel(ll_public_error_data);
			}
		}
		super.onErrorResponse(error);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getData("", 0);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// With no rows there is no last updatetime to page from, so the pull just ends without a
		// request.
		if (list.size() != 0) {
			getData(list.get(list.size() - 1).updatetime, 1);
		} else {
			mPullRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onClick(View v) {
		// 点提示重新加载
		refresh();
	}
}
