/*
 * Shows a doctor's replies to one question as a read-only thread that the user can page through.
 * If the intent carries the question object, setData prepares the adapter, header and title and
 * loads the replies at once. Otherwise getQuestionData fetches the question by msgId, and the
 * handler stores it and runs setData again. Every request returns through the one Handler, which
 * branches on msg.what to replace the list, prepend a page or set the doctor name. The list field
 * is shared with NoChatAdapter, so each change to it is followed by adapter.setData.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.adapter.NoChatAdapter;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.info.ChatInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ToastUtil;
import com.pelbetia.view.EllipsizeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zjtr.client.android.R;

public class ChatNoSendActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener,
        View.OnClickListener {

    private PullToRefreshListView mPullRefreshListView;
    private ListView listview;
    /**
     * Holds the replies shown in the thread, sorted ascending by createtime. The request_data
     * branch replaces the whole list, and the refresh branch inserts new items at index 0.
     */
    private List<ChatInfo> list = new ArrayList<>();
    private NoChatAdapter adapter;
    /**
     * Request codes carried in msg.what. Each request stores one of these on its Message so that
     * handleMessage can choose the parser and branch for the response.
     */
    private static final int refresh = 1;
    private static final int request_data = 0;
    private static final int get_doctor_info = 5;
    private static final int doctor_message_data = -1;
    private AskDoctorMessageInfo info;
    private Button bt_send;
    private LinearLayout ll_chat;
    private EllipsizeTextView tv_top;
    private TextView tv_title;
    private ImageView iv_back;
    private String tizhi;
    private String category = "";
    private String msgId = "";

    /**
     * Set to 2 in setData and then passed unchanged to the adapter.
     */
    private int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat2);
        ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
        // The home shortcut is shown only when activityCount is at least 3 or equals -1; otherwise
        // it keeps its layout default.
        if (activityCount >= 3 || activityCount == -1) {
            iv_home.setVisibility(View.VISIBLE);
        }
        iv_home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                screenManager.backMainActivity();
            }
        });
        ll_chat = (LinearLayout) findViewById(R.id.ll_chat);
        ll_chat.setVisibility(View.GONE);

        // This may be null when the caller passes only msgId. In that case setData takes the
        // getQuestionData path.
        info = (AskDoctorMessageInfo) getIntent().getSerializableExtra("info");
        tizhi = getIntent().getStringExtra("tizhi");
        msgId = getIntent().getStringExtra("msgId");
        bt_send = (Button) findViewById(R.id.bt_send);
        bt_send.setOnClickListener(this);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("聊天详情");
        tv_top = (EllipsizeTextView) findViewById(R.id.tv_top);
        tv_top.setOnClickListener(this);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Only pulling from the top triggers onRefresh, which loads items in front of the current
        // first item.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listview = mPullRefreshListView.getRefreshableView();
        mPullRefreshListView.setOnRefreshListener(this);
        setData();

    }

    /**
     * Needs info before the adapter can be built, so with no info it only starts the question
     * fetch. The handler then calls this method again once info is set.
     */
    private void setData() {
        if (info != null) {
            category = info.category;
            flag = 2;

            adapter = new NoChatAdapter(mContext, list, info, tizhi, category, flag);
            sqliteManager.deleteReply(info.msgid);// 新回复已读
            listview.setAdapter(adapter);
            sqliteManager.getDoctorInfoByUid(info.did);
            // When tizhi is present it goes on a line of its own above the question. The second
            // argument is true only when the question has attached files.
            if (!TextUtils.isEmpty(info.tizhi)) {
                tv_top.setContent(info.tizhi + "\n" + info.question, info.files.size() != 0);
            } else {
                tv_top.setContent(info.question, info.files.size() != 0);
            }
            // Uses the doctor name from the local database when a record exists. Otherwise
            // getDoctorData may request it, and the get_doctor_info branch sets the title later.
            if (!TextUtils.isEmpty(info.did) && sqliteManager.getDoctorInfoByUid(info.did) != null) {
                tv_title.setText(sqliteManager.getDoctorInfoByUid(info.did).name);

            } else {
                getDoctorData(info.did);
            }
            getData();
        } else {
            getQuestionData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(ChatNoSendActivity.class.getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ChatNoSendActivity.class.getSimpleName());
        MobclickAgent.onPause(this);
    }

    private Handler handler = new Handler() {
        // Sorts by the natural order of createtime, so the oldest reply comes first and the newest
        // is at the bottom of the list.
        public Comparator<ChatInfo> comparator = new Comparator<ChatInfo>() {

            @Override
            public int compare(ChatInfo p1, ChatInfo p2) {
                return p1.createtime.compareTo(p2.createtime);
            }
        };

        public void handleMessage(Message msg) {
            // Skips all view work once the activity is finishing. Otherwise, the dialog and the
            // refresh spinner are cleared for every response code, whichever branch runs.
            if (!isFinishing()) {
                dismissDialogFragment();
                mPullRefreshListView.onRefreshComplete();
                String json = msg.obj.toString();
                switch (msg.what) {
                    case doctor_message_data:
                        Object object_message_data = onHandleErrorMessage(ParserManager.getAskDoctorSingleParser(json));
                        if (object_message_data != null) {
                            // Takes only the first parsed element as the question. Calling setData
                            // again now builds the adapter and requests the replies.
                            info = ((List<AskDoctorMessageInfo>) object_message_data).get(0);

                            setData();


                        }
                        break;
                    case request_data:
                        Object object = onHandleErrorMessage(ParserManager.getChatDataParser(json));
                        if (object != null) {
                            List<ChatInfo> mList = (List<ChatInfo>) object;

                            Collections.sort(mList, comparator);

                            // A full load replaces any items already in the list instead of adding
                            // to them.
                            list.clear();
                            list.addAll(mList);
                            adapter.setData(list, info);
                            // Selecting a position at list.size() scrolls to the end, so the
                            // newest reply is visible.
                            listview.setSelection(list.size());
                        }
                        break;
                    case refresh:
                        Object object2 = onHandleErrorMessage(ParserManager.getChatDataParser(json));
                        if (object2 != null) {
                            List<ChatInfo> mList = (List<ChatInfo>) object2;

                            Collections.sort(mList, comparator);
                            // The fetched page goes in front of the current items. For example,
                            // with 10 items shown and 4 fetched, the list holds 14 and the former
                            // first item moves to index 4.
                            list.addAll(0, mList);
                            adapter.setData(list, info);
                            // Selecting index mList.size(), which is 4 in the example above, keeps
                            // the former first item in view after the insert.
                            listview.setSelection(mList.size());
                        }
                        break;
                    case get_doctor_info:
                        Object obj_doctor = onHandleErrorMessage(ParserManager.getAskDoctorInfoExpertParser(json));
                        if (obj_doctor != null) {
                            AskDoctorExpertInfo doctorInfo = (AskDoctorExpertInfo) obj_doctor;
                            sqliteManager.insert_doctor(doctorInfo);
                            tv_title.setText(doctorInfo.name);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {

            case R.id.tv_top:
                intent = new Intent();
                intent.putExtra("info", info);
                intent.setClass(mContext, ChatProblemActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the path from the user's uuid and the msgId extra, then marks the response
     * doctor_message_data.
     */
    public void getQuestionData() {
        showDialogFragment("");
        Message msg = handler.obtainMessage();
        msg.what = doctor_message_data;
        String url = "http://203.0.113.10/message/";

        requestData(Request.Method.GET, url + uuid + "/" + msgId, null, msg);
    }

    public void getData() {
        if (!isFinishing()) {
            showDialogFragment("");
            Message msg = handler.obtainMessage();
            msg.what = request_data;

            requestData(Request.Method.GET, "http://203.0.113.10/comments/" + info.msgid, null,
                    msg);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // With no items there is no createtime to page from, so the spinner is simply stopped.
        if (list.size() != 0) {
            Message msg = handler.obtainMessage();
            msg.what = refresh;

            // Passes the createtime of the current first item, which is the earliest one once the
            // list has been sorted ascending.
            requestData(Request.Method.GET, "http://203.0.113.10/comments/" + info.msgid + "/" + list.get(0).createtime, null, msg);
        } else {
            mPullRefreshListView.onRefreshComplete();
        }
    }

    /**
     * Returns the cached photo, or "" when finishing, when not logged in or when uid is empty. The
     * doctor's info is requested only when no photo is cached, and the response then stores the
     * doctor and sets the title.
     */
    public String getDoctorData(String uid) {
        if (isFinishing()) {
            return "";
        }
        String photo = "";
        if (!TextUtils.isEmpty(uid) && isLogin) {
            photo = sqliteManager.get_doctor_photo(uid);

            if (TextUtils.isEmpty(photo)) {
                Message message = handler.obtainMessage();
                message.what = get_doctor_info;
                requestData(Request.Method.GET, "http://203.0.113.10/doctor/getinfo/" + uid, null, message);
            }
        }
        return photo;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Runs on the UI thread because it touches views: it clears the dialog and spinner, then
        // shows a failure toast.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissDialogFragment();
                mPullRefreshListView.onRefreshComplete();
                ToastUtil.show(mContext, "获取数据失败", true);
            }
        });
    }
}
