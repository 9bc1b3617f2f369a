/*
 * Shows a portrait-only screen with nine tappable panels, a start button and a back arrow, all
 * routed to one onClick. Each panel tap builds an Intent to the detail screen, forwards the
 * incoming sub_question, and adds a string flag and a fixed float value chosen by the tapped
 * view's id. The start button reuses that Intent but retargets it to the measurement screen.
 * onCreate reads the extra and inflates the layout before initView looks up the views, and
 * onResume replays a scale-in animation on health_img each time the screen comes back to the
 * foreground.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import zjtr.client.android.R;

/**
 * 体质检测
 *
 */
public class ConstitutionSelfActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_back;
    private TextView tv_title;
    private ImageView health_img;
    private TextView tv_ceshi;

    private LinearLayout health_rl_pinghe;
    private LinearLayout health_rl_yangxu;
    private LinearLayout health_rl_yinxu;
    private LinearLayout health_rl_qixu;
    private LinearLayout health_rl_tanshi;
    private LinearLayout health_rl_shire;
    private LinearLayout health_rl_xueyu;
    private LinearLayout health_rl_tebing;
    private LinearLayout health_rl_qiyu;
    //由 Intent 传入，转交给详情页
    private String sub_question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested before super.onCreate and setContentView, so the layout is first
        // inflated in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        // Read before any click can happen; if the extra is absent this stays null, and onClick
        // then forwards null as sub_question.
        sub_question = getIntent().getStringExtra("sub_question");
        setContentView(R.layout.activity_health);
        final ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
        // The home button is made visible only when activityCount is 3 or more, or exactly -1; in
        // every other case it keeps the visibility set in the layout.
        if (activityCount >= 3 || activityCount == -1) {
            iv_home.setVisibility(View.VISIBLE);
        }
        iv_home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                screenManager.backMainActivity();
            }
        });
        // initView must run after setContentView because every lookup targets this layout; it also
        // assigns health_img, which onResume animates right after onCreate.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(ConstitutionSelfActivity.class.getSimpleName());
        MobclickAgent.onResume(this);
        // The 1000 ms duration is set on the set and applies to its child. The scale runs from 0
        // to 1 on both axes around the view's own centre (0.5, 0.5), so the image grows outward
        // from its middle. Because this is in onResume, it replays on every return to this screen,
        // including coming back from the detail page.
        AnimationSet as = new AnimationSet(false);
        as.setDuration(1000);
        ScaleAnimation sa2 = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        as.addAnimation(sa2);
        health_img.startAnimation(as);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onPageStart/onResume so the page is tracked only between resume and pause.
        MobclickAgent.onPageEnd(ConstitutionSelfActivity.class.getSimpleName());
        MobclickAgent.onPause(this);
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        // Overrides whatever title text the shared layout holds.
        tv_title.setText("体质自测");
        tv_title.setVisibility(View.VISIBLE);

        health_img = (ImageView) findViewById(R.id.health_img);
        tv_ceshi = (TextView) findViewById(R.id.tv_ceshi);
        // All clickable views register this activity, so onClick must dispatch on the view id.
        tv_ceshi.setOnClickListener(this);

        health_rl_pinghe = (LinearLayout) findViewById(R.id.health_rl_pinghe);
        health_rl_yangxu = (LinearLayout) findViewById(R.id.health_rl_yangxu);
        health_rl_yinxu = (LinearLayout) findViewById(R.id.health_rl_yinxu);
        health_rl_qixu = (LinearLayout) findViewById(R.id.health_rl_qixu);
        health_rl_tanshi = (LinearLayout) findViewById(R.id.health_rl_tanshi);
        health_rl_shire = (LinearLayout) findViewById(R.id.health_rl_shire);
        health_rl_xueyu = (LinearLayout) findViewById(R.id.health_rl_xueyu);
        health_rl_tebing = (LinearLayout) findViewById(R.id.health_rl_tebing);
        health_rl_qiyu = (LinearLayout) findViewById(R.id.health_rl_qiyu);

        // All nine panels share one listener; the id switch in onClick decides flag and value.
        health_rl_pinghe.setOnClickListener(this);
        health_rl_yangxu.setOnClickListener(this);
        health_rl_yinxu.setOnClickListener(this);
        health_rl_qixu.setOnClickListener(this);
        health_rl_tanshi.setOnClickListener(this);
        health_rl_shire.setOnClickListener(this);
        health_rl_xueyu.setOnClickListener(this);
        health_rl_tebing.setOnClickListener(this);
        health_rl_qiyu.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Built before the switch so every case shares the sub_question extra; for the back arrow
        // the Intent is created but never started.
        Intent it = new Intent(getApplicationContext(), ConstitutionDetailActivity.class);
        it.putExtra("sub_question",sub_question);
        // Panel cases put flag as a String from "1" to "9" plus a float value, so the receiver has
        // to read them with the matching types. Example: tapping health_rl_qixu starts the detail
        // screen with flag "3" and value 12.71f.
        switch (v.getId()) {
            case R.id.health_rl_yangxu:
                // 表示阳虚
                it.putExtra("flag", "1");
                it.putExtra("value", 7.90f);
                startActivity(it);
                break;
            case R.id.health_rl_yinxu:
                // 表示阴虚
                it.putExtra("flag", "2");
                it.putExtra("value", 8.89f);
                startActivity(it);
                break;
            case R.id.health_rl_qixu:
                // 气虚
                it.putExtra("flag", "3");
                it.putExtra("value", 12.71f);
                startActivity(it);
                break;
            case R.id.health_rl_tanshi:
                // 痰湿
                it.putExtra("flag", "4");
                it.putExtra("value", 6.28f);
                startActivity(it);
                break;
            case R.id.health_rl_shire:
                // 湿热
                it.putExtra("flag", "5");
                it.putExtra("value", 9.88f);
                startActivity(it);
                break;
            case R.id.health_rl_xueyu:
                // 血瘀
                it.putExtra("flag", "6");
                it.putExtra("value", 7.95f);
                startActivity(it);
                break;
            case R.id.health_rl_tebing:
                // 特禀
                it.putExtra("flag", "7");
                it.putExtra("value", 4.91f);
                startActivity(it);
                break;
            case R.id.health_rl_qiyu:
                // 气郁
                it.putExtra("flag", "8");
                it.putExtra("value", 8.73f);
                startActivity(it);
                break;
            case R.id.health_rl_pinghe:
                // 平和
                it.putExtra("flag", "9");
                it.putExtra("value", 32.75f);
                startActivity(it);
                break;
            case R.id.tv_ceshi:
                // 开始测试
                it.putExtra("flag", 0);
                // setClass swaps the target component but keeps the extras already added, so the
                // measurement screen still receives sub_question.
                it.setClass(this, ConstitutionMeasureActivity2.class);
                startActivity(it);
                break;
            case R.id.iv_back:
                //返回按钮
                finish();
                break;
        }
    }
}
