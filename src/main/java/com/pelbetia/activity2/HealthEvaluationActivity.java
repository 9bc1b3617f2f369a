/*
 * Lists the user's health evaluation records in a pull-to-refresh list that pages by timestamp.
 * getHealthrecord chooses one of four GET URLs, based on whether a health_type extra was passed
 * and whether a time cursor is given. The shared handler parses every reply as an evaluation list.
 * The flag field tells the handler whether to replace the list (0, for the first load, pull-down
 * or retry) or to append to it (1, for pull-up), and pull-up sends the updatetime of the last
 * loaded item as the cursor. Empty results and failures swap the list for tappable no-data or
 * error panels, which reload from scratch.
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

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.adapter.HealthEvaluationAdapter;
import com.pelbetia.info.HealthEvaluationInfo;
import com.pelbetia.parse.ParserManager;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

public class HealthEvaluationActivity extends BaseActivity implements View.OnClickListener ,PullToRefreshBase.OnRefreshListener2<ListView>{

	private ImageView iv_back;
	private TextView tv_title;
	private Button bt_right;
	private HealthEvaluationAdapter adapter;
	/**
	 * Backs the adapter and item clicks; its last element's updatetime is the cursor for the next
	 * page.
	 */
	private List<HealthEvaluationInfo> list=new ArrayList<HealthEvaluationInfo>();
	private PullToRefreshListView mPullRefreshListView;
	private ListView lv;
	private LinearLayout ll_public_error_data;
	private LinearLayout ll_public_no_data;
	private FrameLayout fl_bj;
	private ImageView iv_shuxian;
	/**
	 * When null or empty, the vipservice URLs are used; any other value selects the familyservice
	 * URLs and is forwarded to the basic-info screen.
	 */
	private String health_type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		health_type = getIntent().getStringExtra("health_type");
		setContentView(R.layout.activity_person_health_record);
		//主页
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount>=3 || activityCount==-1) {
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
		tv_title.setText("健康评估");
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		bt_right=(Button) findViewById(R.id.bt_right);
		bt_right.setText("基本信息");
		bt_right.setOnClickListener(this);
		bt_right.setVisibility(View.VISIBLE);
		
		ll_public_error_data=(LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		ll_public_no_data=(LinearLayout) findViewById(R.id.ll_public_no_data);
		ll_public_no_data.setOnClickListener(this);
		fl_bj=(FrameLayout) findViewById(R.id.fl_bj);
		iv_shuxian=(ImageView) findViewById(R.id.iv_shuxian);
		iv_shuxian.setVisibility(View.GONE);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down reload and pull-up load-more, which are routed to the two
		// OnRefreshListener2 callbacks.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		lv = mPullRefreshListView.getRefreshableView();
		// 滑动到页尾时自动会调
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			public void onLastItemVisible() {
			}
		});
		mPullRefreshListView.setOnRefreshListener(this);
		adapter=new HealthEvaluationAdapter(mContext);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=new Intent(mContext, HealthEvaluationInfomationActivity.class);
				// Position minus one skips the pull-to-refresh header row.
				intent.putExtra("info", list.get(position-1));
				startActivity(intent);
			}
		});
		
		getHealthrecord("");
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_public_error_data:
			// The retry resets flag so the reply replaces the list instead of appending to it.
			flag=0;
			getHealthrecord("");
			ll_public_error_data.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			iv_shuxian.setVisibility(View.VISIBLE);
			break;
		case R.id.iv_back:
			onBackPressed();
			break;
			
		case R.id.bt_right:
			Intent intent=new Intent(mContext, HealthRecordPersonaldataActivity.class);
			intent.putExtra("health_type", health_type);
			startActivityForResult(intent, 10);
			break;
		case R.id.ll_public_no_data:
			flag=0;
			getHealthrecord("");
			ll_public_no_data.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			iv_shuxian.setVisibility(View.VISIBLE);
			break;
		}
	}
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(!isFinishing()){
				dismissDialogFragment();
				mPullRefreshListView.onRefreshComplete();
				String response = msg.obj.toString();
				// Parsed before the switch, because every request from this screen uses what == 1
				// and returns the same list format.
				Object obj = onHandleErrorMessage(ParserManager.getHealthEvaluationList(response));
				switch (msg.what) {
					case 1:
						if (obj != null) {
							List<HealthEvaluationInfo> mlist = (List<HealthEvaluationInfo>) obj;
							// For example, with 10 items loaded, a pull-up that returns 5 gives
							// 15, while a reload that returns 5 gives exactly 5.
							if(flag==0){
								list.clear();
								list.addAll(mlist);
							}else if(flag==1){
								list.addAll(mlist);
							}
							adapter.setData(list);
							// Checks the merged list, so an empty page on pull-up keeps the
							// existing items visible; only an empty total shows the no-data panel.
							if(list.size() == 0){
								ll_public_no_data.setVisibility(View.VISIBLE);
								fl_bj.setVisibility(View.GONE);
								mPullRefreshListView.setVisibility(View.GONE);
								iv_shuxian.setVisibility(View.GONE);
								list.clear();
							}else{
								ll_public_no_data.setVisibility(View.GONE);
								ll_public_error_data.setVisibility(View.GONE);
								mPullRefreshListView.setVisibility(View.VISIBLE);
								iv_shuxian.setVisibility(View.VISIBLE);
							}
						}else{
							// A null result, from an ErrorInfo or an unparsable reply, shows the
							// error panel and empties the adapter.
							ll_public_error_data.setVisibility(View.VISIBLE);
							fl_bj.setVisibility(View.GONE);
							mPullRefreshListView.setVisibility(View.GONE);
							iv_shuxian.setVisibility(View.GONE);
							list.clear();
							adapter.setData(list);
						}
						break;
				}
			}
		}
	};
	@Override
	public void onErrorResponse(VolleyError error) {
		// The refresh indicator is stopped 100 ms later rather than at once; the error panel and
		// the emptied list are applied straight away.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshListView.onRefreshComplete();
			}
		}, 100);
		super.onErrorResponse(error);
		ll_public_error_data.setVisibility(View.VISIBLE);
		fl_bj.setVisibility(View.GONE);
		mPullRefreshListView.setVisibility(View.GONE);
		iv_shuxian.setVisibility(View.GONE);
		list.clear();
		adapter.setData(list);
	}
	public void getHealthrecord(String time) {
		showDialogFragment("");
		Message msg = handler.obtainMessage();
		msg.what = 1;
		// An empty time selects the first-page URL, so a cursor "T" with no health_type gives
		// .../vipservice/health/<uuid>/T.
		if(TextUtils.isEmpty(time)){
			if(TextUtils.isEmpty(health_type)){
				requestData(Method.GET, "http://203.0.113.10/query/vipservice/health/" + uuid, null, msg);
			}else{
				requestData(Method.GET, "http://203.0.113.10/query/familyservice/health/" + uuid, null, msg);
			}
		}else{
			if(TextUtils.isEmpty(health_type)){
				requestData(Method.GET, "http://203.0.113.10/query/vipservice/health/" + uuid+"/"+time, null, msg);
			}else{
				requestData(Method.GET, "http://203.0.113.10/query/familyservice/health/" + uuid+"/"+time, null, msg);
			}
		}
	}

	/**
	 * 0 means replace the list on the next reply, 1 means append; it is read only in the handler.
	 */
	private int flag=0;//0重新加载 1加载更多
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The list is emptied before the request is sent, and flag 0 makes the reply replace it.
		list.clear();
		flag=0;
		getHealthrecord("");
	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// With nothing loaded there is no cursor, so no request is made and the indicator is only
		// closed after 100 ms.
		if (list.size()>0) {
			flag=1;
			getHealthrecord(list.get(list.size()-1).updatetime);
		}else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullRefreshListView.onRefreshComplete();
				}
			}, 100);
		}
	}
}
