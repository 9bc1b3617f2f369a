/*
 * Lists doctors in a pull-to-refresh list filtered by province, city and keshi, each defaulting to
 * "all". Department names come from an AskDoctorIndicatorInfo, either already held in
 * indicatorInfo or fetched by getKeshiData; setListData then builds the area and department popups
 * and starts a refresh. Pull-down calls getData with no timestamp and flag 0, pull-up passes the
 * last loaded item's updatetime with flag 1; replies reach handler as request_flag and either
 * replace or extend list and list2. A Timer separately requests the online doctors one second
 * after start and then every minute, and passes the returned strings to the adapter.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.adapter.AskDoctorExpertAdapter;
import com.pelbetia.application.MyStringRequest;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.AskDoctorIndicatorInfo;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.popupwindow.ExpertPopupWindow;
import com.pelbetia.popupwindow.GroupPopupWindow2;
import com.pelbetia.utils.ToastUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zjtr.client.android.R;

public class FamousDoctorActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read before initView, which gives category to the adapter, and before
        // initData, which branches on both.
        title = getIntent().getStringExtra("title");
        category = getIntent().getStringExtra("category");
        setContentView(R.layout.activity_famous_doctor);
        // initView must come first because initData writes to tv_title and tv_expert and hides
        // ll_top.
        initView();
        initData();
    }

    /**
     * These what values tell handler and onErrorResponse which request a reply or failure belongs
     * to.
     */
    private static final int online_flag = 1;
    private static final int request_flag = 2;

    private ImageView iv_back;
    private TextView tv_title;

    private PullToRefreshListView mPullRefreshListView;
    private ListView listview;

    private AskDoctorExpertAdapter adapter;

    private LinearLayout ll_public_no_data;

    private LinearLayout ll_top, ll_areas, ll_expert;
    private TextView tv_areas, tv_expert;

    private String category;

    private void initView() {
        final ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
        if (activityCount >= 3 || activityCount == -1) {
            iv_home.setVisibility(View.VISIBLE);
        }
        iv_home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                screenManager.backMainActivity();
            }
        });

        ll_public_no_data = (LinearLayout) findViewById(R.id.ll_public_no_data);
        ll_public_no_data.setOnClickListener(this);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

        // BOTH enables pull-down and pull-up, delivered to onPullDownToRefresh and
        // onPullUpToRefresh through the listener registered below.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        listview = mPullRefreshListView.getRefreshableView();
        mPullRefreshListView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                    @Override
                    public void onLastItemVisible() {

                    }
                });
        mPullRefreshListView.setOnRefreshListener(this);

        // list is assigned at its field declaration, which runs at construction, so it is non-null
        // here; the adapter receives the same list object that handler later fills.
        adapter = new AskDoctorExpertAdapter(mContext, list, category);
        listview.setAdapter(adapter);

        ll_top = (LinearLayout) findViewById(R.id.ll_top);
        ll_areas = (LinearLayout) findViewById(R.id.ll_areas);
        tv_areas = (TextView) findViewById(R.id.tv_areas);
        ll_expert = (LinearLayout) findViewById(R.id.ll_expert);
        tv_expert = (TextView) findViewById(R.id.tv_expert);
    }

    private List<String> categoryList = new ArrayList<String>();
    private List<AskDoctorExpertInfo> list = new ArrayList<AskDoctorExpertInfo>();
    /**
     * Holds the same items as list; onPullUpToRefresh reads its last element's updatetime as the
     * paging cursor.
     */
    private List<AskDoctorExpertInfo> list2 = new ArrayList<AskDoctorExpertInfo>();
    /**
     * Written by getData and read by handler and onHandleErrorMessage to choose between replacing
     * and appending.
     */
    private int flag = 0; // 0:刷新、1、加载下一页
    private Timer timer = null;

    private String title;
    /**
     * "all" is the no-filter value placed in the request path.
     */
    private String province = "all", city = "all", keshi = "all";

    private void initData() {
        // An empty title or 名医堂 keeps the filter bar. Any other title hides ll_top and fixes keshi
        // to 养生保健, so the department popup cannot be reached.
        if (TextUtils.isEmpty(title) || "名医堂".equalsIgnoreCase(title)) {
            tv_title.setText("名医堂");
        } else {
            tv_title.setText(title);
            ll_top.setVisibility(View.GONE);
            keshi = "养生保健";
        }
        // A non-empty category forces the same keshi and shows it on tv_expert, whose text is
        // passed to the adapter on every setData.
        if (!TextUtils.isEmpty(category)) {
            keshi = "养生保健";
            tv_expert.setText(keshi);
        }
        // Created only once. The first run is after 1000 ms, then every 60000 ms. The TimerTask
        // runs on the timer's thread, so runOnUiThread moves the request onto the main thread.
        if (timer == null) {
            timer = new Timer();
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
            }, 1000, 1000 * 60);
        }
        // With cached indicatorInfo the department names are rebuilt from its map keys and no
        // network call is made; otherwise getKeshiData fetches them and calls setListData itself
        // on success.
        if (indicatorInfo != null) {
            categoryList.clear();
            for (String key : indicatorInfo.getMap().keySet()) {
                categoryList.add(key);
            }
            setListData();
        } else {
            getKeshiData();
        }
        // Only a notice; the doctor list still loads.
        if (!isLogin) {
            ToastUtil.show(mContext, "您需要登录以后才能查看在线医生", true);
        }
    }

    private ExpertPopupWindow expertPopupWindow;
    private GroupPopupWindow2 areasPopupWindow;

    /**
     * The filter bars get click listeners only here, so their popups cannot be opened before
     * departments are known. Both shown callers clear categoryList before filling it, so "全部科室" is
     * inserted at index 0 exactly once per call.
     */
    public void setListData() {
        ll_areas.setOnClickListener(this);
        ll_expert.setOnClickListener(this);
        categoryList.add(0, "全部科室");
        expertPopupWindow = new ExpertPopupWindow(mContext, tv_expert, categoryList);
        expertPopupWindow.setOnClickPopupWindowListener(new ExpertPopupWindow.OnClickPopupWindowListener() {

            @Override
            public void onClickPopupWindow(Object value) {
                // Choosing the all-departments entry resets keshi to "all"; any other entry's text
                // becomes keshi directly. The list is then asked to start refreshing with the new
                // filter.
                if (value.toString().contains("全部科室")) {
                    keshi = "all";
                } else {
                    keshi = value.toString();
                }
                mPullRefreshListView.onRefreshingStart();
            }
        });
        areasPopupWindow = new GroupPopupWindow2(mContext, tv_areas);
        areasPopupWindow.setOnClickPopupWindowListener(new ExpertPopupWindow.OnClickPopupWindowListener() {

            @Override
            public void onClickPopupWindow(Object value) {
                // The all-areas entry clears both province and city.
                if (value.toString().contains("全部地区")) {
                    province = "all";
                    city = "all";
                } else {
                    // A value "P-C" is split at the first '-' into province "P" and city "C", and
                    // a city containing 全部 becomes "all". Example: "P-全部" gives province "P", city
                    // "all". A value without '-' leaves both unchanged.
                    String value2 = value.toString();
                    if (value2.contains("-")) {
                        province = value2.substring(0, value2.indexOf("-"));
                        city = value2.substring(value2.indexOf("-") + 1);
                        if (city.contains("全部")) {
                            city = "all";
                        }
                    }
                }
                mPullRefreshListView.onRefreshingStart();
            }
        });

        // Refresh is started at once and again after 300 ms through a Handler on the current
        // thread's looper.
        mPullRefreshListView.onRefreshingStart();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mPullRefreshListView.onRefreshingStart();
            }
        }, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(FamousDoctorActivity.class.getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(FamousDoctorActivity.class.getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onPullDownToRefresh(
            PullToRefreshBase<ListView> refreshView) {
        // An empty timestamp adds no cursor segment to the path, and flag 0 makes handler replace
        // the lists.
        getData("", 0);
    }

    @Override
    public void onPullUpToRefresh(
            PullToRefreshBase<ListView> refreshView) {
        // With nothing loaded yet there is no cursor, so the refresh indicator is stopped without
        // a request.
        if (list2.size() != 0) {
            getData(list2.get(list2.size() - 1).updatetime, 1);
        } else {
            mPullRefreshListView.onRefreshComplete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic online-doctor requests once the screen is destroyed.
        timer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_areas:
                if (areasPopupWindow != null) {
                    areasPopupWindow.showAsDropDown(ll_areas);
                }
                break;
            case R.id.ll_expert:
                if (expertPopupWindow != null) {
                    expertPopupWindow.showAsDropDown(ll_expert);
                }
                break;
            case R.id.iv_back:
                finish();
                break;

            case R.id.ll_public_no_data:
                // Tapping the empty-state view retries the load.
                mPullRefreshListView.onRefreshingStart();
                break;

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Ignored while finishing. Only failures whose Message has what equal to request_flag stop
        // the refresh indicator; a failed online-doctor request changes nothing on screen.
        if (isFinishing()) {
            return;
        }
        dismissDialogFragment();
        if (MyStringRequest.msgOf(error) != null) {
            switch (MyStringRequest.msgOf(error).what) {
                case request_flag:
                    mPullRefreshListView.onRefreshComplete();
                    break;
            }
        }
    }

    /**
     * For null or ErrorInfo, the empty view replaces the list and the adapter gets an empty list.
     * An empty first page (flag 0) also shows the empty view but is still returned, so handler
     * clears both lists; an empty next page (flag 1) leaves the list visible.
     */
    public Object onHandleErrorMessage(Object object, String type) {
        dismissDialogFragment();
        if (object == null) {
            ll_public_no_data.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.GONE);
            list.clear();
            adapter.setData(list, tv_expert.getText().toString());
            return null;
        }
        if (object instanceof ErrorInfo) {
            ll_public_no_data.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.GONE);
            list.clear();
            adapter.setData(list, tv_expert.getText().toString());
            return null;
        }
        if (object instanceof List) {
            // 专家列表
            if (flag == 0) {
                List<?> experts = (List<?>) object;
                if (experts.size() == 0) {
                    ll_public_no_data.setVisibility(View.VISIBLE);
                    mPullRefreshListView.setVisibility(View.GONE);
                }
            }
        }
        return object;
    }

    /**
     * Created during field initialization, so it is bound to the looper of the thread constructing
     * the activity.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case online_flag:
                    //获取在线医生列表
                    Object onlinedoc = onHandleErrorMessage(ParserManager
                            .getDoctorOnlineParser(msg.obj.toString()));
                    if (onlinedoc != null) {
                        List<String> onlinedocList = (List<String>) onlinedoc;
                        adapter.setStringData(onlinedocList);
                    }
                    break;

                case request_flag:
                    // The indicator is stopped before parsing, so it also ends when the result is
                    // null.
                    mPullRefreshListView.onRefreshComplete();
                    Object object = onHandleErrorMessage(ParserManager
                            .getAskDoctorExpertParser(msg.obj.toString()), "1");
                    if (object != null) {
                        List<AskDoctorExpertInfo> page = (List<AskDoctorExpertInfo>) object;
                        // Example: a pull-down (flag 0) returning 10 doctors leaves 10 in both
                        // lists; a following pull-up (flag 1) returning 10 more makes 20, and
                        // list2's last item gives the next cursor.
                        if (flag == 0) {
                            // 下拉刷新
                            list.clear();
                            list2.clear();
                        }
                        list.addAll(page);
                        list2.addAll(page);
                        adapter.setData(list, tv_expert.getText()
                                .toString());
                    }
                    break;
            }
        }
    };

    /**
     * The parameter shadows the field and is copied into it, so handler sees the mode of the most
     * recent request. The list is shown and the empty view hidden before the reply arrives.
     */
    public void getData(String updatatime, int flag) {
        this.flag = flag;
        mPullRefreshListView.setVisibility(View.VISIBLE);
        ll_public_no_data.setVisibility(View.GONE);
        try {
            // province, city and keshi are URL-encoded as path segments with the one-argument
            // URLEncoder.encode, which uses the platform default charset. Example with no filters:
            // ".../all/all/all", plus "/<updatetime>" when paging. Any exception while building or
            // sending is only printed.
            String url_path = "http://203.0.113.10/query/list/doctors/"
                    + URLEncoder.encode(province) + "/"
                    + URLEncoder.encode(city) + "/" + URLEncoder.encode(keshi);
            if (!TextUtils.isEmpty(updatatime)) {
                url_path += "/" + updatatime;
            }
            // obtainMessage binds the Message to handler; its what value selects the branch that
            // parses the reply.
            Message message = handler.obtainMessage();
            message.what = request_flag;
            requestData(Request.Method.GET, url_path, null, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The online list is requested by appending uuid to the path and is answered through handler
     * as online_flag.
     */
    public void getOnlineDoctor() {
        //根据用户ID查询在线医生
        Message message = handler.obtainMessage();
        message.what = online_flag;
        requestData(Request.Method.GET, "http://203.0.113.10/online/"
                + uuid, null, message);
    }

    /**
     * Unlike getData, this builds a StringRequest directly with its own listener and passes null
     * as the error listener. It shows a progress dialog first, which the listener dismisses.
     */
    public void getKeshiData() {
        showDialogFragment("");
        final String url = "http://203.0.113.10/categories/question";
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Returns before touching views if the activity is already finishing.
                if (isFinishing()) {
                    return;
                }
                dismissDialogFragment();
                Object object = onHandleErrorMessage(ParserManager
                        .getAskDoctorMainParser(response));
                // A null result leaves the filter bars without listeners and no doctor list is
                // requested.
                if (object == null) {
                    return;
                }

                // Cached in indicatorInfo, and categoryList is rebuilt from the map's keys in the
                // map's iteration order before setListData adds the all-departments entry and
                // starts the first refresh.
                indicatorInfo = (AskDoctorIndicatorInfo) object;
                categoryList.clear();
                for (String key : indicatorInfo.getMap().keySet()) {
                    categoryList.add(key);
                }
                setListData();
            }
        };
        StringRequest request = getStringRequest(Request.Method.GET, url, listener, null);
        RequestManager.addRequest(request);
    }

}
