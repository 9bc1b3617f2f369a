/*
 * Lets the user rate a doctor's answer with a star score and a required text comment, then posts
 * both to the server. The isGroup extra chooses between a group id and a doctor id, and between
 * two rating endpoints. The handler reads the parsed response. On "true" it sets result 100 and
 * closes; otherwise it shows a failure toast and the user can try again.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import zjtr.client.android.R;

public class CommentActivity extends BaseActivity implements View.OnClickListener {

    private AskDoctorMessageInfo info = null;
    private EditText et_comment;
    private ImageView iv_back;
    private TextView tv_title;
    private RatingBar rg_bar;
    private TextView tv_bar;
    private Button bt_comment;
    /**
     * Read from the intent with a default of false. It decides both the id key sent, gid or did,
     * and the URL.
     */
    private boolean isGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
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
        info = (AskDoctorMessageInfo) getIntent().getSerializableExtra("info");
        isGroup = getIntent().getBooleanExtra("isGroup", false);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("给医生评价");
        rg_bar = (RatingBar) findViewById(R.id.rg_bar);
        tv_bar = (TextView) findViewById(R.id.tv_bar);
        et_comment = (EditText) findViewById(R.id.et_comment);
        bt_comment = (Button) findViewById(R.id.bt_comment);
        bt_comment.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(CommentActivity.class.getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(CommentActivity.class.getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_comment:
                submitData();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the rating first and then the text, so an empty form shows only the rating prompt. A
     * progress of 0 means no stars were chosen. If both checks pass, it shows a dialog and posts
     * uid, msgid, the content and the progress value as rate.
     */
    public void submitData() {
        int bar = rg_bar.getProgress();
        String comment = et_comment.getText().toString();
        if (bar == 0) {
            ToastUtil.show(mContext, "请选择评分", true);
        } else if (TextUtils.isEmpty(comment)) {
            ToastUtil.show(mContext, "评价内容不能为空", true);
        } else {
            showDialogFragment("");
            Map<String, String> map = new HashMap<String, String>();
            map.put("uid", uuid);
            // info must be non-null here, because both branches and msgid read its fields.
            if (isGroup) {
                map.put("gid", info.gid);
            } else {
                map.put("did", info.did);
            }
            map.put("msgid", info.msgid);
            map.put("content", comment);
            map.put("rate", String.valueOf(bar));
            Message msg = handler.obtainMessage();
            // The handler does not branch on msg.what, so this value is not checked when the
            // response arrives.
            msg.what = 1;
            String url = "";
            if (isGroup) {
                url = "http://203.0.113.10/group/post_rating";
            } else {
                url = "http://203.0.113.10/post_rating";
            }
            requestData(Request.Method.POST, url, map, msg);
        }
    }

    private Handler handler = new Handler() {

        // Skips the response once the activity is finishing. The result is compared with "true"
        // ignoring case, and a null result from onHandleErrorMessage leads to no toast here.
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                dismissDialogFragment();
                String json = msg.obj.toString();
                Object result = onHandleErrorMessage(ParserManager.getHealthPlanMeasurrParser(json));
                if (result != null) {
                    if ("true".equalsIgnoreCase(result.toString())) {
                        ToastUtil.show(mContext, "评价提交成功", true);
                        // Gives the calling activity result code 100, which it can check to learn
                        // that the rating was saved.
                        setResult(100);
                        finish();
                    } else {
                        ToastUtil.show(mContext, "评价提交失败", true);
                    }
                }
            }
        }
    };

    @Override
    public void onErrorResponse(VolleyError error) {
        // The dialog and toast are views, so this error path moves to the UI thread before
        // touching them.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissDialogFragment();
                ToastUtil.show(mContext, "提交评价失败", true);
            }
        });
    }

}
