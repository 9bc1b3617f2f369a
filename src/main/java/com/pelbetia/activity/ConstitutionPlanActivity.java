/*
 * Shows two pages for one tizhi, each a fragment built from one shared Bundle with flag, time, the
 * title text and jieqi. The title comes from sqliteManager by id when the "flag" extra is
 * non-zero, and from the "tizhi" extra otherwise. When no "jieqi" extra is given, it is worked out
 * from the current time and stored solar-term ranges. The radio buttons and the pager follow each
 * other, and the right button opens FamousDoctorActivity from the second page.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.pelbetia.adapter.ListFragmentAdapter;
import com.pelbetia.fragment.HealthPlanFragment1;
import com.pelbetia.fragment.HealthPlanFragment2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import zjtr.client.android.R;

/**
 * 类功能描述: 体质计划
 */
public class ConstitutionPlanActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager pager;
    private RadioButton rb_yangsheng;
    private RadioButton rb_doctor;
    private List<Fragment> list = new ArrayList<Fragment>();
    private Button bt_right;
    private String flag;
    public String time;
    private ImageView iv_back;
    private TextView tv_title;
    private int type;
    /**
     * Chinese name of the term, taken from the intent or from getJieqi.
     */
    private String jieqi;

    private String tizhi;

    /**
     * Maps a pinyin name, ignoring case, to its Chinese characters; an unknown or null value gives
     * an empty string.
     */
    public String parseJieqi(String str) {
        String jieqi = "";
        if ("XIAOHAN".equalsIgnoreCase(str)) {
            jieqi = "小寒";
        } else if ("DAHAN".equalsIgnoreCase(str)) {
            jieqi = "大寒";
        } else if ("LICHUN".equalsIgnoreCase(str)) {
            jieqi = "立春";
        } else if ("YUSHUI".equalsIgnoreCase(str)) {
            jieqi = "雨水";
        } else if ("JINGZHE".equalsIgnoreCase(str)) {
            jieqi = "惊蛰";
        } else if ("CHUNFEN".equalsIgnoreCase(str)) {
            jieqi = "春分";
        } else if ("QINGMING".equalsIgnoreCase(str)) {
            jieqi = "清明";
        } else if ("GUYU".equalsIgnoreCase(str)) {
            jieqi = "谷雨";
        } else if ("LIXIA".equalsIgnoreCase(str)) {
            jieqi = "立夏";
        } else if ("XIAOMAN".equalsIgnoreCase(str)) {
            jieqi = "小满";
        } else if ("MANGZHONG".equalsIgnoreCase(str)) {
            jieqi = "芒种";
        } else if ("XIAZHI".equalsIgnoreCase(str)) {
            jieqi = "夏至";
        } else if ("XIAOSHU".equalsIgnoreCase(str)) {
            jieqi = "小暑";
        } else if ("DASHU".equalsIgnoreCase(str)) {
            jieqi = "大暑";
        } else if ("LIQIU".equalsIgnoreCase(str)) {
            jieqi = "立秋";
        } else if ("CHUSHU".equalsIgnoreCase(str)) {
            jieqi = "处暑";
        } else if ("BAILU".equalsIgnoreCase(str)) {
            jieqi = "白露";
        } else if ("QIUFEN".equalsIgnoreCase(str)) {
            jieqi = "秋分";
        } else if ("HANLU".equalsIgnoreCase(str)) {
            jieqi = "寒露";
        } else if ("SHUANGJIANG".equalsIgnoreCase(str)) {
            jieqi = "霜降";
        } else if ("LIDONG".equalsIgnoreCase(str)) {
            jieqi = "立冬";
        } else if ("XIAOXUE".equalsIgnoreCase(str)) {
            jieqi = "小雪";
        } else if ("DAXUE".equalsIgnoreCase(str)) {
            jieqi = "大雪";
        } else if ("DONGZHI".equalsIgnoreCase(str)) {
            jieqi = "冬至";
        }
        return jieqi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_plan);
        ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
        // The home icon is shown only when activityCount is at least 3 or is -1.
        if (activityCount >= 3 || activityCount == -1) {
            iv_home.setVisibility(View.VISIBLE);
        }
        iv_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenManager.backMainActivity();
            }
        });
        // The int extra is kept as a String so it can go into the fragment Bundle; "0" means no id
        // was passed.
        flag = getIntent().getIntExtra("flag", 0) + "";
        time = getIntent().getStringExtra("time");
        jieqi = getIntent().getStringExtra("jieqi");
        tizhi = getIntent().getStringExtra("tizhi");
        type = getIntent().getIntExtra("type", 0);
        // Empty and missing values both lead to the time-based lookup.
        if (TextUtils.isEmpty(jieqi)) {
            jieqi = getJieqi();
        }
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        if (!flag.equalsIgnoreCase("0")) {
            // A non-zero id is looked up in the database, so the title shows the stored name
            // rather than the "tizhi" extra.
            tv_title.setText(sqliteManager.getTizhiValueById(Integer.parseInt(flag)));
        } else {
            tv_title.setText(tizhi);
        }

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        bt_right = (Button) findViewById(R.id.bt_right);
        bt_right.setText("选择医生");
        bt_right.setOnClickListener(this);
        rb_yangsheng = (RadioButton) findViewById(R.id.rb_yangsheng);
        rb_yangsheng.setOnClickListener(this);
        rb_doctor = (RadioButton) findViewById(R.id.rb_doctor);
        rb_doctor.setOnClickListener(this);
        pager = (ViewPager) findViewById(R.id.pager);
        // Runs after the title is set because the Bundle copies the title text as "tizhi".
        addFragment();
        pager.setOnPageChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this); // 友盟统计页面
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void addFragment() {
        // 两个页面共用同一组参数
        Bundle bundle = new Bundle();
        bundle.putString("flag", flag);
        bundle.putString("time", time);
        bundle.putString("tizhi", tv_title.getText().toString());
        bundle.putString("jieqi", jieqi);
        HealthPlanFragment1 fragment1 = new HealthPlanFragment1();
        fragment1.setArguments(bundle);
        HealthPlanFragment2 fragment2 = new HealthPlanFragment2();
        fragment2.setArguments(bundle);
        list.add(fragment1);
        list.add(fragment2);
        pager.setAdapter(new ListFragmentAdapter(fm, list));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 checks the first radio button and hides the right button; any other page checks
        // the second and shows the button.
        if (position == 0) {
            rb_yangsheng.setChecked(true);
            bt_right.setVisibility(View.GONE);
        } else {
            rb_doctor.setChecked(true);
            bt_right.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_yangsheng:
                // Selecting the page in turn calls onPageSelected, which syncs the radio buttons
                // and the right button.
                pager.setCurrentItem(0);
                break;
            case R.id.rb_doctor:
                pager.setCurrentItem(1);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_right:
                Intent intent = new Intent(this, FamousDoctorActivity.class);
                intent.putExtra("category", "养生保健");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Each entry is a start and end time in milliseconds, with the start included and the end
     * excluded, and the first range that holds the current time gives the index. The id passed on
     * is index plus one, so a match in the third range looks up id 3. When no range matches, the
     * index stays 0 and id 1 is used.
     */
    public String getJieqi() {
        List<long[]> times = sqliteManager.getSolarTermTimes();
        Calendar c = Calendar.getInstance();
        long currently = c.getTimeInMillis();
        int index = 0;
        for (int i = 0; i < times.size(); i++) {
            long[] time = times.get(i);
            if (currently >= time[0] && currently < time[1]) {
                index = i;
                break;
            }
        }
        String pinyin = sqliteManager.getJieqiById(index + 1);
        return parseJieqi(pinyin);
    }
}
