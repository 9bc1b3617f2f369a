/*
 * Shows the signed-in user's orders in a pull-to-refresh list and opens a detail screen for a
 * tapped order. A pull down calls getData with an empty time, which requests the whole list. A
 * pull up passes the updatetime of the last loaded order, which requests the next page. Both
 * replies come back through handler, tagged by message code. handler replaces or appends to
 * orderList, rebinds the adapter and swaps between the list and the empty/error panel. A network
 * error clears the list and shows a panel; tapping that panel starts a refresh again.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.adapter.OrderPayListAdapter;
import com.pelbetia.info.OrderListInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.SelectorUtils;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

public class MyOrderPayListActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {

	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Message codes that tell handler whether a reply replaces the list (1) or extends it (2).
	 */
	private static final int refresh_flag = 1;
	private static final int moredata_flag = 2;

	private ImageView iv_back, iv_home;
	private TextView tv_title;
	private RadioGroup rg;
	private ListView listview;
	private OrderPayListAdapter adapter;
	/**
	 * The backing list that the adapter, the click handler and the paging code all share. handler
	 * and onErrorResponse change it only on the UI thread.
	 */
	private List<OrderListInfo> orderList = new ArrayList<OrderListInfo>();
	private LinearLayout ll_public_error_data;
	private TextView tv_data_state;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay_list);

		initView();
	}

	public void initView() {
		iv_home = (ImageView) findViewById(R.id.iv_home);
		iv_home.setOnClickListener(this);
		// activityCount comes from BaseActivity; the home shortcut appears only at 3 or more, or
		// at -1.
		if(activityCount >= 3 || activityCount == -1){
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("我的订单");
		RadioButton rb_2 = (RadioButton) findViewById(R.id.rb_2);
		rb_2.setBackgroundDrawable(SelectorUtils.setSelectorDrawable(new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(
				Color.parseColor("#3eb859"))));
		
		rg = (RadioGroup) findViewById(R.id.rg);
		((RadioButton)rg.getChildAt(0)).setChecked(true);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Mode.BOTH turns on both gestures: pull down calls onPullDownToRefresh and pull up calls
		// onPullUpToRefresh.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		listview = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
			}

		});
		ll_public_error_data = (LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		tv_data_state = (TextView) findViewById(R.id.tv_data_state);
		mPullRefreshListView.setOnRefreshListener(this);
		adapter = new OrderPayListAdapter(mContext, orderList);
		listview.setAdapter(adapter);
		if (orderList.size() == 0) {
			startData();
		}
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are offset by one from orderList, so the first order sits at position
				// 1 and the subtraction maps it back.
				OrderListInfo mOrderInfo = orderList.get(position -1);
				Intent intent = new Intent(mContext, MyOrderPayDetailActivity.class);
				// Any category other than call/gcall keeps the default target,
				// MyOrderPayDetailActivity.
				if("call".equalsIgnoreCase(mOrderInfo.category) || "gcall".equalsIgnoreCase(mOrderInfo.category)){ //语音问诊详情
					intent.setClass(mContext, MyOrderPayPhoneDetailActivity.class);
				}else if("question".equalsIgnoreCase(mOrderInfo.category) || "gquestion".equalsIgnoreCase(mOrderInfo.category)){
					intent.setClass(mContext, MyOrderPayDetailActivity.class);
				}else if("gfamilydoctor".equalsIgnoreCase(mOrderInfo.category) || "familydoctor".equalsIgnoreCase(mOrderInfo.category)){//家庭医生
					intent.setClass(mContext, MyOrderPayDetailActivity.class);
				}
				intent.putExtra("info", mOrderInfo);
				startActivity(intent);	
			}
		});
	}

	/**
	 * 开始加载数据
	 */
	private void startData() {
		// The list's refreshing state starts after a 300 ms delay on the main thread rather than
		// inside onCreate.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullRefreshListView.onRefreshingStart();
			}
		}, 300);
	}



	public void replaceFragment(Fragment fragment) {
		fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.ll_fragment, fragment, fragment.getClass().getSimpleName());
		// commitAllowingStateLoss lets the replace go through even after the activity's state has
		// been saved, at the risk of losing it on restore.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_home:
			screenManager.backMainActivity();
			break;
		case R.id.ll_public_error_data:	
			// Tapping the empty/error panel hides it and starts a fresh refresh.
			ll_public_error_data.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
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
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		getData("");
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// With nothing loaded there is no cursor to page from, so the spinner is just stopped.
		if(orderList.size() == 0){
			mPullRefreshListView.onRefreshComplete();
		}else{
			// Paging is keyed by the updatetime of the last order shown. The server is asked for
			// entries after that value, and the reply is appended in handler.
			String time = orderList.get(orderList.size()-1).updatetime;
			getData(time);
		}
	}

	private void getData(String time) {
		Message message = handler.obtainMessage();
		String url = "http://203.0.113.10/order/list/all/";
		// An empty time means a full reload: the base URL plus uuid. Otherwise "/" and the cursor
		// are appended, and the reply is tagged moredata_flag.
		if(TextUtils.isEmpty(time)){
			message.what = refresh_flag;
			requestData(Request.Method.GET, url+uuid, null, message);
		}else{
			message.what = moredata_flag;
			requestData(Request.Method.GET, url+uuid+"/"+time, null, message);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the activity is finishing are dropped, so views are not
			// touched.
			if (!isFinishing()) {
				mPullRefreshListView.onRefreshComplete();
				String json = msg.obj.toString();
				switch (msg.what) {
				case refresh_flag:
					// 刷新
					Object object = onHandleErrorMessage(ParserManager.getOrderListParser(json));
					// A null result from onHandleErrorMessage leaves orderList as it was, so a
					// failed refresh keeps the old rows.
					if (null != object) {
						List<OrderListInfo> mOrderList = (List<OrderListInfo>) object;
						orderList.clear();
						orderList.addAll(mOrderList);
					}

					break;
				case moredata_flag:
					// 加载更多
					Object obj = onHandleErrorMessage(ParserManager.getOrderListParser(json));
					if (null != obj) {
						List<OrderListInfo> mOrderList = (List<OrderListInfo>) obj;
						orderList.addAll(mOrderList);
					}

					break;

				default:
					break;
				}
				// This runs for both codes. An empty list after a reply swaps the list view for
				// the panel with the no-data text.
				adapter.setData(orderList);
				if(orderList.size()==0){
					ll_public_error_data.setVisibility(View.VISIBLE);
					tv_data_state.setText("暂无数据");
					mPullRefreshListView.setVisibility(View.GONE);
				}else{
					ll_public_error_data.setVisibility(View.GONE);
					mPullRefreshListView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	public Object onHandleErrorMessage(Object object) {
		return super.onHandleErrorMessage(object);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mPullRefreshListView.onRefreshComplete();
				ll_public_error_data.setVisibility(View.VISIBLE);
				tv_data_state.setText("点击屏幕 重新加载");
				mPullRefreshListView.setVisibility(View.GONE);
				// The list is cleared after an error, so the next pull up sees size 0 and only
				// stops the spinner.
				orderList.clear();
				adapter.notifyDataSetChanged();
			}
		});

	}
}
