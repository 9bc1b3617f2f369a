/*
 * Lists doctors for a department, reloading from the first page on pull-down and appending the
 * next page on pull-up, with a department picker and a two-option sort picker above the list. The
 * department names come from the inherited indicatorInfo or, when that is absent, from a category
 * request; either way setData then wires the pickers and starts the first load. getData turns the
 * picker texts into a request URL, and onResponse either replaces or extends the shared list
 * depending on flag. A timer polls online doctors every minute and hands them to the adapter
 * through the handler.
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

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.adapter.AskDoctorExpertAdapter;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.AskDoctorIndicatorInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.popupwindow.ExpertPopupWindow;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zjtr.client.android.R;

/**
 * 医生列表界面
 */
public class GeneralDoctorListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, Response.Listener<String>{
	
	private LinearLayout ll_public_error_data;
	private LinearLayout ll_public_no_data;
	private ImageView iv_back;
	private PullToRefreshListView mPullRefreshListView;
	private ListView listview;
	/**
	 * Department names shown by expertPopup; filled from the indicator map keys, after which
	 * setData puts the "全部科室" entry at index 0.
	 */
	private List<String> categoryList = new ArrayList<String>();
	/**
	 * Sort option labels; getData only checks whether the chosen label contains "用户评价" to pick the
	 * request path.
	 */
	private List<String> sortList = new ArrayList<String>();
	/**
	 * Doctors currently shown; the adapter is given this same list, and the last item's updatetime
	 * is the paging cursor for pull-up.
	 */
	private List<AskDoctorExpertInfo> list = new ArrayList<AskDoctorExpertInfo>();
	private TextView tv_title, tv_expert, tv_sort;
	private AskDoctorExpertAdapter adapter;
	private String category;
	private StringRequest request;
	/**
	 * 0 means the next response replaces the list (pull-down or retry), 1 means it is appended
	 * (pull-up); set just before each getData call.
	 */
	private int flag = 0;

	private Timer timer = null;
	private ExpertPopupWindow expertPopup = null;
	private ExpertPopupWindow sortPopup = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before setData, which uses it as both the title and the initially selected
		// department.
		category = getIntent().getStringExtra("category");
		setContentView(R.layout.activity_ask_expert);
		initView();
		initData();
	}
	
	private void initView() {
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {// 大于三级界面显示回到第一个页面的按钮
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		
		ll_public_error_data = (LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		
		ll_public_no_data = (LinearLayout) findViewById(R.id.ll_public_no_data);
		ll_public_no_data.setOnClickListener(this);
		
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
    	// BOTH enables pull-down (reload the first page) and pull-up (load the next page), handled
    	// by the two OnRefreshListener2 callbacks.
    	mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    	listview = mPullRefreshListView.getRefreshableView();
    	mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
			}
		});
    	mPullRefreshListView.setOnRefreshListener(this);
    	
    	tv_expert = (TextView) findViewById(R.id.tv_expert);
    	tv_sort = (TextView) findViewById(R.id.tv_sort);
	}
	
	private void initData() {
		// The popups receive the list objects themselves, which are still empty here and are
		// filled just afterwards.
		expertPopup = new ExpertPopupWindow(mContext, tv_expert, categoryList);
		sortPopup = new ExpertPopupWindow(mContext, tv_sort, sortList);
		
		// 每分钟刷新一次在线医生
		timer = new Timer();
		// First tick after 1 s, then every 60 s; the work is moved to the UI thread because a
		// TimerTask runs on the timer's own thread. Cancelled in onDestroy.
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
		}, 1000, 60 * 1000);
		
		
		// With cached indicator info the departments are filled at once; otherwise getKeshiData
		// fetches them and calls setData from its response.
		if (indicatorInfo != null) {
			categoryList.clear();
			for (String key : indicatorInfo.getMap().keySet()) {
				categoryList.add(key);
			}
			setData();
		}else {
			getKeshiData();
		}
	}
	
	public void setData(){
		tv_title.setText(category);
		// Inserted first so the all-departments choice is at the top; getData maps this label to
		// "all".
		categoryList.add(0, "全部科室");
		sortList.add("用户评价最高");
		sortList.add("购买人数最多");
		tv_expert.setText(category);
		tv_expert.setOnClickListener(this);
		// The first sort option is the default, so the first load sorts by user rating.
		tv_sort.setText(sortList.get(0));
		tv_sort.setOnClickListener(this);
		// The adapter holds the same list instance, so later clear/addAll on list followed by
		// adapter.setData update what is shown.
		adapter = new AskDoctorExpertAdapter(mContext, list, category);
		listview.setAdapter(adapter);
		
		// Starts the first load 400 ms later through the list's refreshing state rather than by
		// calling getData directly.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mPullRefreshListView.onRefreshingStart();
			}
		}, 400);
		
		// The picked department is kept only as tv_expert's text, which getData reads on every
		// refresh, so setting the text before refreshing is what changes the query.
		expertPopup.setOnClickPopupWindowListener(new ExpertPopupWindow.OnClickPopupWindowListener() {
			
			@Override
			public void onClickPopupWindow(Object value) {
				tv_title.setText(value.toString());
				tv_expert.setText(value.toString());
				mPullRefreshListView.onRefreshingStart();
			}
		});
		sortPopup.setOnClickPopupWindowListener(new ExpertPopupWindow.OnClickPopupWindowListener() {
			
			@Override
			public void onClickPopupWindow(Object value) {
				tv_sort.setText(value.toString());
				mPullRefreshListView.onRefreshingStart();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(GeneralDoctorListActivity.class.getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(GeneralDoctorListActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		// An empty time requests the first page; flag 0 makes onResponse replace the list.
		flag = 0;
		getData(tv_expert.getText().toString(), tv_sort.getText().toString(), "");
	}

	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		// With nothing loaded there is no cursor, so the refresh is simply ended.
		if (list.size() != 0) {
			flag = 1;
			getData(tv_expert.getText().toString(), tv_sort.getText().toString(), list.get(list.size() - 1).updatetime);
		} else {
			mPullRefreshListView.onRefreshComplete();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the online-doctor polling so no further requests are queued after the screen is
		// destroyed.
		timer.cancel();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:// 后退
			finish();
			break;	
		case R.id.tv_expert:// 选择科室
			if (expertPopup != null) {
				expertPopup.showAsDropDown(tv_expert);
			}
			break;	
		case R.id.tv_sort:// 选择排序
			if (sortPopup != null) {
				sortPopup.showAsDropDown(tv_sort);
			}
			break;	
		case R.id.ll_public_error_data:
			// Tapping the error or empty panel retries as a first-page load and shows the list
			// again.
			flag = 0;
			getData(tv_expert.getText().toString(), tv_sort.getText().toString(), "");
			ll_public_error_data.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			break;
		case R.id.ll_public_no_data:
			flag = 0;
			getData(tv_expert.getText().toString(), tv_sort.getText().toString(), "");
			ll_public_no_data.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取数据
	 * @param departments
	 * @param sort
	 * @param time
	 */
	public void getData(String departments, String sort, String time){
		// Builds the doctor-list URL from the picker texts: the all-departments label becomes
		// "all", a sort label containing "用户评价" selects the rating path and any other label
		// selects the bybought path, the department is URL-encoded as UTF-8, and a non-empty time
		// is appended as one more path segment. For example "全部科室", "购买人数最多", "" gives
		// query/doctors/category/bybought/all. Any exception is printed and no request is queued;
		// the response arrives in onResponse.
		try {
			String url = "http://203.0.113.10/";
			if ("全部科室".equals(departments)) {
				departments = "all";
			}
			if (sort.contains("用户评价")) {
				url += "query/doctors/category/" + URLEncoder.encode(departments, "utf-8");
			}else {
				url += "query/doctors/category/bybought/" + URLEncoder.encode(departments, "utf-8");
			}
			if (!TextUtils.isEmpty(time)) {
				url += "/"+time;
			}
			request = getStringRequest(Method.GET, url, this, null);
			RequestManager.addRequest(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResponse(String response) {
		// Responses arriving after finish() are dropped.
		if (!isFinishing()) {
			mPullRefreshListView.onRefreshComplete();
			// onHandleErrorMessage yields null for error results, which leads to the error panel
			// below.
			Object object = onHandleErrorMessage(ParserManager.getAskDoctorExpertParser(response));
			if (object != null) {
				List<AskDoctorExpertInfo> data = (List<AskDoctorExpertInfo>) object;
				// flag 0 replaces the list; flag 1 appends the next page after the existing items.
				if (flag == 0) {
					list.clear();
				}
				list.addAll(data);
				adapter.setData(list, tv_expert.getText().toString());
				// An empty result after replacing shows the no-data panel instead of the list.
				if (list.size() == 0) {
					ll_public_no_data.setVisibility(View.VISIBLE);
					mPullRefreshListView.setVisibility(View.GONE);
					list.clear();
				}else {
					ll_public_no_data.setVisibility(View.GONE);
					ll_public_error_data.setVisibility(View.GONE);
					mPullRefreshListView.setVisibility(View.VISIBLE);
				}
			}else {
				ll_public_error_data.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
				list.clear();
				adapter.setData(list, tv_expert.getText().toString());
			}
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mPullRefreshListView.onRefreshComplete();
			}
		});
		// Shows the error panel and empties the list; adapter is checked because it only exists
		// once setData has run.
		ll_public_error_data.setVisibility(View.VISIBLE);
		mPullRefreshListView.setVisibility(View.GONE);
		list.clear();
		if (adapter != null) {
			adapter.setData(list, tv_expert.getText().toString());
		}
	}
	
	/**
	 * Receives the online-doctor result posted by requestData with what 1; adapter can still be
	 * null when the timer fires before the departments are loaded.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				switch (msg.what) {
				case 1:
					Object object = onHandleErrorMessage(ParserManager.getDoctorOnlineParser(msg.obj.toString()));
					if (object != null && adapter != null) {
						List<String> onlineList = (List<String>) object;
						adapter.setStringData(onlineList);
					}
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * 获取在线医生
	 */
	public void getOnlineDoctor() {
		// what 1 routes the result to the handler's online-doctor case; uuid is an inherited
		// field.
		Message message = handler.obtainMessage();
		message.what = 1;
		requestData(Method.GET, "http://203.0.113.10/" + "online/" + uuid, null, message);
	}
	
	/**
	 * 获取科室列表类型
	 */
	public void getKeshiData(){
		// Fetches the department map behind a loading dialog; on success stores it in the
		// inherited indicatorInfo, copies its keys into categoryList and runs setData, the same
		// path initData takes with cached data.
		showDialogFragment("");
		String url = "http://203.0.113.10/" + "categories/question";
		StringRequest request = getStringRequest(Method.GET, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if (!isFinishing()) {
					dismissDialogFragment();
					Object object = onHandleErrorMessage(ParserManager.getAskDoctorMainParser(response));
					if (object != null) {
						indicatorInfo = (AskDoctorIndicatorInfo) object;
						categoryList.clear();
						for (String key : indicatorInfo.getMap().keySet()) {
							categoryList.add(key);
						}
						setData();
					}
				}
			}
		}, null);
		RequestManager.addRequest(request);
	}
	
}
