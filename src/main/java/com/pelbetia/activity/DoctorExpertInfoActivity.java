/*
 * Displays one doctor's profile taken from an AskDoctorExpertInfo passed as the serializable extra
 * "info", without fetching anything. onCreate reads it, fills the title bar and the doctor-type
 * label, then hands it to setData for photo, name, organization with subjects, skill and brief.
 * onHandleErrorMessage only closes the progress dialog and turns null or ErrorInfo results into
 * null.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.utils.ImageLoaderUtils;

import zjtr.client.android.R;

public class DoctorExpertInfoActivity extends BaseActivity {

    private AskDoctorExpertInfo info;

    private ImageView iv_back;
    private TextView tv_title;

    private ImageView iv_image;
    private TextView tv_name;
    private TextView tv_hospital, tv_doctorType;
    private TextView tv_skill;
    private TextView tv_brief;

    private static final int save_serve = 1;
    private static final int call_off_serve = 2;
    private static final int select_serve = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_doctor_info);
        ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
        // The home button is shown only when activityCount is 3 or more, or exactly -1.
        if (activityCount >= 3 || activityCount == -1) {
            iv_home.setVisibility(View.VISIBLE);
        }
        iv_home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                screenManager.backMainActivity();
            }
        });

        // Every later step dereferences info, so the starting Intent must carry an
        // AskDoctorExpertInfo under "info".
        info = (AskDoctorExpertInfo) getIntent().getSerializableExtra("info");
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        // The doctor's name doubles as the screen title.
        tv_title.setText(info.name);

        iv_image = (ImageView) findViewById(R.id.iv_image);

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_hospital = (TextView) findViewById(R.id.tv_hospital);
        tv_skill = (TextView) findViewById(R.id.tv_skill);
        tv_brief = (TextView) findViewById(R.id.tv_brief);
        tv_doctorType = (TextView) findViewById(R.id.tv_doctorType);

        // A null or empty title hides the type label entirely instead of leaving a blank line.
        if (TextUtils.isEmpty(info.title)) {
            tv_doctorType.setVisibility(View.GONE);
        } else {
            tv_doctorType.setText(info.title);
        }

        // Called last, after all views it writes to have been looked up.
        setData(info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(DoctorExpertInfoActivity.class.getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(DoctorExpertInfoActivity.class.getSimpleName());
        MobclickAgent.onPause(this);
    }

    public void setData(AskDoctorExpertInfo info) {
        // updatetime is appended as a query string, so a changed updatetime produces a different
        // image address for the same uuid.
        ImageLoaderUtils.displayImage("http://images.example/" + info.uuid + "?" + info.updatetime, iv_image, R.drawable.pic_nomal);
        tv_name.setText(info.name);
        StringBuilder sb = new StringBuilder();
        // Each subject is followed by "、" and the trailing separator is cut off afterwards.
        // Example: organization "X" with subjects ["A","B"] builds "A、B、" and shows "X/A、B"; an
        // empty subject list gives an empty string and only "X" is shown.
        for (String str : info.subject) {
            sb.append(str + "、");
        }
        String strings = sb.toString();
        if (strings.length() <= 0) {
            tv_hospital.setText(info.orgnization);
        } else {
            tv_hospital.setText(info.orgnization + "/" + strings.substring(0, strings.length() - 1));
        }
        tv_skill.setText(info.skill);
        tv_brief.setText(info.brief);
    }

    @Override
    public Object onHandleErrorMessage(Object object) {
        dismissDialogFragment();
        if (object == null) {
            return null;
        }
        if (object instanceof ErrorInfo) {
            return null;
        }
        return object;
    }
}
