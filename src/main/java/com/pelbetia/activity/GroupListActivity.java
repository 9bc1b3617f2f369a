/*
 * Shows a filterable, paged list of groups fetched from the server, in one of two modes chosen by
 * whether the intent title equals "重点科室"; the mode switches the area source, the category choices,
 * the request paths and the detail screen. The area map for the mode is loaded once into a static
 * cache by getProvince and onResponse, and then a list refresh is started. Pulling down reloads
 * from the start, and pulling up continues from the last item's updatetime. The area and category
 * popups only set the province, city and grade fields and restart the refresh, and getData builds
 * each request from those fields. The handler and onHandleErrorMessage share flag to decide
 * whether results replace or extend list, and they switch between the list and the no-data view.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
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
import com.pelbetia.adapter.GroupListAdapter;
import com.pelbetia.application.MyStringRequest;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.popupwindow.ExpertPopupWindow;
import com.pelbetia.popupwindow.GroupPopupWindow3;
import com.pelbetia.utils.ToastUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 推荐名医，重点科室
 *
 */
public class GroupListActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener,Response.Listener<String> {
	/**
	 * Tag put on each list request's Message, so both the handler and onErrorResponse can
	 * recognise the list request.
	 */
	private static final int request_flag=2;
	private ImageView iv_back, iv_home;
	private TextView tv_title;
	/**点击地区**/
	private LinearLayout ll_areas;
	private TextView tv_areas;

	/**点击类型**/
	private LinearLayout ll_grade;
	private TextView tv_grade;
	
	
	private LinearLayout ll_public_no_data;

	private ListView listview;
	private PullToRefreshListView mPullRefreshListView;
	
	private String title;
	/**
	 * Int extra "tag", 0 when absent; when it is 1, detail screens are started for a result so
	 * that result code 10 can also close this screen.
	 */
	private int tag;
	
	private List<String> gradeList = new ArrayList<String>();
	private List<GroupExpertInfo> list = new ArrayList<GroupExpertInfo>();
	private GroupListAdapter adapter=null;
	
	private GroupPopupWindow3 areasPopupWindow;//展示地区pop
	/**
	 * Static so fetched areas outlive this instance; initData skips the area request when the map
	 * for the current mode is non-empty.
	 */
	private static Map<String, List<String>> map_vip = new LinkedHashMap<String, List<String>>();//所有的重点科室地区
	private static Map<String, List<String>> map_group = new LinkedHashMap<String, List<String>>();//所有的非重点科室地区
	private ExpertPopupWindow gradePopupWindow;
	
	/**
	 * Filter values default to "all", which is also what the popups write for their "all" choices;
	 * getData URL-encodes each one as a path segment.
	 */
	private String province="all";
	private String city="all";
	private String grade="all";
	
	/**
	 * 0 means a refresh that replaces list and 1 means a load-more that appends; getData sets it
	 * before each request and the handler reads it when the reply arrives.
	 */
	private int flag=0;
	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				mPullRefreshListView.onRefreshComplete();
				// The reply is parsed and passed through onHandleErrorMessage, which returns null
				// for an error or a null parse after showing the no-data view.
				Object object=onHandleErrorMessage(ParserManager.getGroupExpertParser(msg.obj.toString()));
				if (object!=null) {
					List<GroupExpertInfo> data=(List<GroupExpertInfo>) object;
					switch (msg.what) {
					default:
						// A refresh drops the current items, while a load-more keeps them and
						// appends, so the next pull-up continues from the new last item.
						if (flag==0) {
							list.clear();
						}
						list.addAll(data);
						adapter.setData(list);
						break;
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title=getIntent().getStringExtra("title");
		tag=getIntent().getIntExtra("tag",0);
		setContentView(R.layout.activity_group);
		initView();
		initData();
	}

	private void initView() {
		iv_home=(ImageView) findViewById(R.id.iv_home);
		iv_home.setOnClickListener(this);
		if (activityCount>=3||activityCount==-1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(title);
		
		ll_areas=(LinearLayout) findViewById(R.id.ll_areas);
		ll_areas.setOnClickListener(this);
		tv_areas=(TextView) findViewById(R.id.tv_areas);
		
		ll_grade=(LinearLayout) findViewById(R.id.ll_grade);
		ll_grade.setOnClickListener(this);
		tv_grade=(TextView) findViewById(R.id.tv_grade);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables the pull-down (reload) and pull-up (continue) callbacks below.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		listview=mPullRefreshListView.getRefreshableView();
		adapter=new GroupListAdapter(mContext, list);
		listview.setAdapter(adapter);

		ll_public_no_data=(LinearLayout) findViewById(R.id.ll_public_no_data);
		ll_public_no_data.setOnClickListener(this);
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
		mPullRefreshListView.setOnRefreshListener(this);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				if ("重点科室".equals(title)) {
					intent.setClass(mContext, GroupDetailActivity2.class);
				}else{
					intent.setClass(mContext, GroupDetailActivity.class);
					intent.putExtra("tag", tag);
				}
				// Item positions are one higher than indexes in list, so one is subtracted before
				// looking up the clicked item.
				intent.putExtra("info", list.get(position-1));//传递对象
				intent.putExtra("title", title);
				intent.putExtra("gid", list.get(position-1).uuid);//传递医院ID
				// A result is expected only in tag 1 mode; onActivityResult relays result code 10
				// from the detail screen.
				if (tag==1) {
					startActivityForResult(intent,0);
				}else{
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 10 is passed on to this screen's caller and the screen closes, so a stack of
		// screens can close together.
		if (resultCode==10) {
			setResult(10);
			finish();
		}
	}

	private void initData() {
		// Category choices depend on the mode; this first entry contains "全部", which the listener
		// below turns into grade "all".
		gradeList.add("全部类别");
		if ("重点科室".equals(title)) {
			gradeList.add("重点专科");
			gradeList.add("名医工作室");
		}else{
			gradeList.add("中医院");
			gradeList.add("诊所");
			gradeList.add("医馆");
		}
		
		areasPopupWindow=new GroupPopupWindow3(mContext, tv_areas);
		areasPopupWindow.setOnClickPopupWindowListener(new ExpertPopupWindow.OnClickPopupWindowListener() {
			@Override
			public void onClickPopupWindow(Object value) {
				// Values have the form province-city: "P-C" gives province "P" and city "C", while
				// "P-全部" gives city "all"; a value with neither "全部地区" nor "-" leaves both fields
				// unchanged.
				if (value.toString().contains("全部地区")) {
					province="all";
					city="all";
				}else{
					String mValue=value.toString();
					if (mValue.contains("-")) {
						province=mValue.substring(0,mValue.indexOf("-"));
						city=mValue.substring(mValue.indexOf("-")+1);
						if (city.contains("全部")) {
							city="all";
						}
					}
				}
				
				mPullRefreshListView.onRefreshingStart();
			}
		});
		
		gradePopupWindow=new ExpertPopupWindow(mContext,tv_grade, gradeList);
		gradePopupWindow.setOnClickPopupWindowListener(new ExpertPopupWindow.OnClickPopupWindowListener() {
			@Override
			public void onClickPopupWindow(Object value) {
				if (value.toString().contains("全部")) {
					grade="all";
				}else{
					grade=value.toString();
				}
				mPullRefreshListView.onRefreshingStart();
			}
		});
		
		/**判断是否请求过了**/
		if ("重点科室".equals(title)) {
			// A filled cache means an earlier instance already loaded the areas, so the list
			// refresh starts directly; otherwise getProvince loads them first, and its onResponse
			// starts the refresh.
			if (map_vip.size()!=0) {
				startGetData();
			}else{
				getProvince();
			}
		}else{
			if (map_group.size()!=0) {
				startGetData();
			}else{
				getProvince();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_areas:
			if (areasPopupWindow!=null) {
				if ("重点科室".equals(title)) {
					// The popup gets the cached area map for the current mode, which stays empty
					// until the area request succeeds.
					areasPopupWindow.showAsDropDown(ll_areas, map_vip);
				}else{
					areasPopupWindow.showAsDropDown(ll_areas, map_group);
				}
			}
			break;

		case R.id.ll_grade://类别点击事件
			if (gradePopupWindow!=null) {
				gradePopupWindow.showAsDropDown(ll_grade);
			}
			break;
		case R.id.iv_home:
			screenManager.backMainActivity();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.ll_public_no_data:
			// Tapping the no-data view retries by starting a refresh.
			mPullRefreshListView.onRefreshingStart();
			break;
		}
	}
	
	@Override
	public Object onHandleErrorMessage(Object object) {
		dismissDialogFragment();
		if (object!=null) {
			if(object instanceof ErrorInfo){
				ll_public_no_data.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
				list.clear();
				adapter.setData(list);
				object=null;
			}else if(object instanceof List){
				if (flag==0) {//刷新
					List datalist=(List)object;
					if (datalist.size()==0) {
						ll_public_no_data.setVisibility(View.VISIBLE);
						mPullRefreshListView.setVisibility(View.GONE);
					}
				}
			}
		}else{
			ll_public_no_data.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.GONE);
			list.clear();
			adapter.setData(list);
		}
		
		return object;
	}
	
	/**开始自动刷新**/
	public void startGetData() {
		// Posts the refresh start 400 ms later on the calling thread's looper instead of starting
		// it at once.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshListView.onRefreshingStart();
			}
		}, 400);
	}

	public void getData(String time,int loadType) {
		// Recorded before the request so that the handler knows, when the reply comes, whether to
		// replace or append.
		flag=loadType;
		// Each request first brings the list back; onHandleErrorMessage hides it again if the
		// result is an error or empty.
		mPullRefreshListView.setVisibility(View.VISIBLE);
		ll_public_no_data.setVisibility(View.GONE);
		
		try {
			String url = "";
			if ("重点科室".equals(title)) {
				// An empty time requests from the start. A non-empty time (the last item's
				// updatetime from pull-up) is added as a fourth path segment after province, city
				// and grade, for example all/all/<encoded grade>/<time>.
				if (TextUtils.isEmpty(time)) {
					url = "http://203.0.113.10//query/list/vipgroups/"+URLEncoder.encode(province)
							+"/"+URLEncoder.encode(city)
							+"/"+URLEncoder.encode(grade);
				}else{
					url = "http://203.0.113.10//query/list/vipgroups/"+URLEncoder.encode(province)
							+"/"+URLEncoder.encode(city)
							+"/"+URLEncoder.encode(grade)
							+"/"+time;
				}
			}else{
				if (TextUtils.isEmpty(time)) {
					url = "http://203.0.113.10//query/list/groups/"+URLEncoder.encode(province)
							+"/"+URLEncoder.encode(city)
							+"/"+URLEncoder.encode(grade);
				}else{
					url = "http://203.0.113.10//query/list/groups/"+URLEncoder.encode(province)
							+"/"+URLEncoder.encode(city)
							+"/"+URLEncoder.encode(grade)
							+"/"+time;
				}
			}
			Message msg=handler.obtainMessage();
			msg.what=request_flag;
			requestData(Method.GET,url,null, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		// Only a failure of the list request is handled here; completing the refresh stops the
		// list from staying in its refreshing state.
		if (!isFinishing()&&MyStringRequest.msgOf(error)!=null) {
			switch (MyStringRequest.msgOf(error).what) {
			case request_flag:
				mPullRefreshListView.onRefreshComplete();
				break;
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getData("",0);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// An empty list has no last updatetime to continue from, so the pull-up just completes.
		if (list.size()!=0) {
			getData(list.get(list.size()-1).updatetime,1);
		}else{
			mPullRefreshListView.onRefreshComplete();
		}
	}
	
	public void getProvince() {
		// Shows a progress dialog, which onResponse dismisses.
		showDialogFragment("");
		StringRequest request;
		if ("重点科室".equals(title)) {
			// This activity is the response listener, so the reply arrives in onResponse.
			request=getStringRequest(Method.GET, "http://203.0.113.10/query/vipgroupareas", this,null);
		}else{
			request=getStringRequest(Method.GET, "http://203.0.113.10/query/groupareas", this,null);
		}
		RequestManager.addRequest(request);
	}

	@Override
	public void onResponse(String response) {
		if (!isFinishing()) {
			dismissDialogFragment();
			// The area reply is parsed and checked the same way as list replies; if it fails, the
			// no-data view is already shown, and a toast is added below.
			Object object=onHandleErrorMessage(ParserManager.getDoctorAreas(response));
			if (object!=null) {
				if ("重点科室".equals(title)) {
					map_vip.clear();
					// The parsed map takes the place of the static cache for this mode, so later
					// instances skip this request; the list refresh then starts.
					map_vip=(LinkedHashMap<String, List<String>>)object;
				}else{
					map_group.clear();
					map_group=(LinkedHashMap<String, List<String>>)object;
				}
				startGetData();
			}else{
				ToastUtil.show(mContext, "获取数据失败", true);
			}
		}
	}
}
