/*
 * Runs a questionnaire in which each question loaded from sqliteManager becomes one
 * HealthPlanMeasureFragment2 page in the pager, and the title shows the current page over the
 * total. Submitting needs every question to have a non-zero completed value and a passed login
 * check. It then scores ids 1 to 9 with everyScore, picks a tizhi result with getLastTizhi, and
 * posts both with the uid. The handler reads the reply and then pops screens, returns a result, or
 * opens ConstitutionMeasureResultActivity. The flag field is shared state: getLastTizhi and
 * getMaxValue write it as a side effect, and the handler and result intent read it afterwards.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.adapter.ListFragmentAdapter;
import com.pelbetia.fragment.HealthPlanMeasureFragment2;
import com.pelbetia.info.HealthPlanQuestionInfo;
import com.pelbetia.info.UserInfo;
import com.pelbetia.manager.SPManager;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.CurstomAlertDiaLog;
import com.pelbetia.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 类功能描述: 体质测评
 */
public class ConstitutionMeasureActivity2 extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private Button bt_right;
    private ImageView iv_back;
    public ViewPager pager;
    public TextView tv_previous;
    public TextView tv_next;
    /**
     * Zero-based index of the visible page, kept in step by onPageSelected and used for the
     * previous and next bounds checks.
     */
    public int currentPageIndex = 0;
    /**
     * Questions for the user's sex; both the fragment count and the unfinished count come from
     * this list.
     */
    public List<HealthPlanQuestionInfo> list = new ArrayList<HealthPlanQuestionInfo>();
    private TextView tv_title;
    public List<Fragment> listFragment = new ArrayList<Fragment>();
    private CurstomAlertDiaLog dialog;
    private String sex;
    /**
     * The "health" extra; when it is 1, a successful submit ends this screen with a result instead
     * of opening the result screen.
     */
    private int health = 0;
    /**
     * Id from 1 to 9 of the chosen tizhi, written only inside getLastTizhi and getMaxValue, so it
     * holds its default 0 until one of them has run.
     */
    private int flag = 0;
    /**
     * When not empty, a successful submit pops three screens and shows a toast instead of opening
     * the result screen.
     */
    private String sub_question;// 附加题
    /**
     * Receives the reply to the request made in submitData, whose message comes from
     * handler.obtainMessage().
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // A reply can arrive after the screen has started closing, and touching the dialog or
            // screens then is skipped.
            if (isFinishing())
                return;
            // Hides the progress dialog opened in submitData before any result is shown.
            dismissDialogFragment();
            String json = msg.obj.toString();
            // A null result means the reply was an error, which leads to the "提交失败" toast at the
            // bottom.
            Object obj = onHandleErrorMessage(ParserManager.getHealthPlanMeasurrParser(json));
            if (obj != null) {
                // Only a result whose text equals "true", ignoring case, counts as success; any
                // other text gives the "no tizhi detected" toast.
                if ("true".equalsIgnoreCase(obj.toString())) {
                    //保存采集体质的相关信息
                    SPManager.putInt(prefrences, "last_tizhi_id", flag);
                    if (!TextUtils.isEmpty(sub_question)) {
                        // Each call pops whichever activity is current at that moment, so three
                        // calls remove the top three screens in turn, starting with this one.
                        screenManager.popActivity(screenManager.currentActivity());
                        screenManager.popActivity(screenManager.currentActivity());
                        screenManager.popActivity(screenManager.currentActivity());
                        ToastUtil.show(mContext, "您" + getLastTizhi(), true);
                    } else {
                        if (health == 1) {
                            setResult(RESULT_CANCELED, new Intent());
                            finish();
                        } else {
                            // getLastTizhi runs before flag is read on the next lines and sets it
                            // again from the same scores, so "value", "flag" and "max" all
                            // describe the same tizhi.
                            Intent intent = new Intent(mContext, ConstitutionMeasureResultActivity.class);
                            intent.putExtra("bool", true);
                            intent.putExtra("value", getLastTizhi());
                            intent.putExtra("flag", flag);
                            intent.putExtra("max", getMaxValue());
                            startActivity(intent);
                            finish();
                        }
                    }
                } else {
                    Toast.makeText(mContext, "没有检测到你的体质", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext, "提交失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set and kept for the success branch in the handler.
        health = getIntent().getIntExtra("health", 0);
        setContentView(R.layout.activity_health_plan_measure);
        ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
        // The home icon is shown only when activityCount is at least 3 or is -1.
        if (activityCount >= 3 || activityCount == -1) {
            iv_home.setVisibility(View.VISIBLE);
        }
        iv_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving with unanswered questions asks first; the dialog mode 1 goes back to the
                // main screen if the user confirms.
                int num = getUnFinishCount();
                if (num != 0)
                    showWarnDialog("题目尚未做完或提交，是否退出?", 1);
                else
                    screenManager.backMainActivity();
            }
        });
        sub_question = getIntent().getStringExtra("sub_question");
        UserInfo info = sqliteManager.getUserInfo(uuid);
        // With no stored user for uuid, the sex falls back to the "health_30_sex" preference, and
        // to "male" when that is not set.
        if (info == null)
            sex = prefrences.getString("health_30_sex", "male");
        else
            sex = info.sex;
        list = sqliteManager.getTizhiQuestionAll(0, sex);
        sqliteManager.restorData();
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        bt_right = (Button) findViewById(R.id.bt_right);
        bt_right.setVisibility(View.VISIBLE);
        bt_right.setText("提交");
        bt_right.setOnClickListener(this);
        tv_previous = (TextView) findViewById(R.id.tv_previous);
        tv_previous.setOnClickListener(this);
        tv_next = (TextView) findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);
        pager = (ViewPager) findViewById(R.id.pager);
        // Each fragment gets its 1-based question number and its question object, so page position
        // i shows question i + 1.
        for (int i = 0; i < list.size(); i++) {
            HealthPlanMeasureFragment2 fragment = new HealthPlanMeasureFragment2();
            Bundle bundle = new Bundle();
            bundle.putInt("index", i + 1);
            bundle.putSerializable("info", list.get(i));
            fragment.setArguments(bundle);
            listFragment.add(fragment);
        }
        pager.setAdapter(new ListFragmentAdapter(fm, listFragment));
        pager.setOnPageChangeListener(this);
        // onPageSelected is not called for the first page, so the title starts at "1/" here.
        tv_title.setText("1/" + list.size());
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_previous:
                // Clamps at the first page with a toast instead of asking the pager for index -1.
                if (currentPageIndex - 1 == -1) {
                    ToastUtil.show(mContext, "已经是第一页了", true);
                } else {
                    pager.setCurrentItem(currentPageIndex - 1);
                }
                break;
            case R.id.tv_next:
                // The last valid index is size minus one; with an empty list that is -1, which
                // never equals the current index of 0.
                if (currentPageIndex == listFragment.size() - 1) {
                    ToastUtil.show(mContext, "已经是最后一页了", true);
                } else {
                    pager.setCurrentItem(currentPageIndex + 1);
                }
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.bt_right:
                // Checked first so no login prompt or request happens while answers are missing;
                // the user gets only a toast with the count.
                int num = getUnFinishCount();
                if (num != 0) {
                    showSubmitDialog("您有" + num + "道题没有做完");
                    return;
                }
                // When isStartLogin(true) returns true, submitting stops here.
                if (isStartLogin(true))
                    return;
                submitData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the index used by the previous and next buttons in step with swipes as well as
        // button presses.
        currentPageIndex = position;
        tv_title.setText((position + 1) + "/" + list.size());
    }

    @Override
    public void onBackPressed() {
        // Unfinished questions lead to a confirm dialog whose mode 0 finishes this screen;
        // otherwise back works as usual.
        int num = getUnFinishCount();
        if (num != 0) {
            showWarnDialog("题目尚未做完或提交，是否退出?", 0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Counts the questions whose completed value is 0; for example, 3 of 60 unanswered gives 3,
     * and any non-zero result blocks submit and leave.
     */
    public int getUnFinishCount() {
        int num = 0;
        for (HealthPlanQuestionInfo info : list) {
            if (info.completed == 0) {
                num++;
            }
        }
        return num;
    }

    /**
     * The flag parameter hides the field of the same name, so the dialog never changes the saved
     * tizhi id; 0 finishes this screen and 1 goes back to the main screen, while the second button
     * only closes the dialog.
     */
    public void showWarnDialog(String str, final int flag) {
        dialog = new CurstomAlertDiaLog(mContext, R.style.MyDialog, str, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (flag == 0)
                    finish();
                else if (flag == 1)
                    screenManager.backMainActivity();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the message as a toast rather than a dialog.
     */
    public void showSubmitDialog(String str) {
        ToastUtil.show(mContext, str, true);
    }

    /**
     * countAndSum[0] is answered (the number of answered questions) and countAndSum[1] is score.
     * The result is (score - answered) / (4 * answered) * 100, truncated. For example, answered 5
     * and score 15 give 10 / 20 * 100 = 50. If answered is 0, the float division gives NaN (cast
     * to 0) or Infinity (cast to Integer.MAX_VALUE).
     */
    public int everyScore(int id) {
        int[] countAndSum = sqliteManager.getScoreByTizhi(id);
        int answered = countAndSum[0];
        int score = countAndSum[1];
        return (int) (((float) (score - answered)) / (4 * answered) * 100);
    }

    /**
     * Joins the nine scores for ids 1 to 9 with colons, for example "50:0:12:33:8:41:20:5:70"; the
     * last character is cut because the loop adds a colon after every score, including the last.
     */
    public String getLastScoreValue() {
        int[] scores = new int[9];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = everyScore(i + 1);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < scores.length; i++) {
            sb.append(scores[i] + ":");
        }
        String result = sb.toString();
        return result.substring(0, result.length() - 1);
    }

    /**
     * Picks the tizhi text from the nine scores and sets flag to the chosen id as a side effect,
     * so every call redoes the score queries.
     */
    public String getLastTizhi() {
        int[] scores = new int[9];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = everyScore(i + 1);
        }
        // Index 8 is id 9; it wins with "符合" when it is at least 60 and ids 1 to 8 are all below
        // 30.
        if (scores[8] >= 60 && scores[0] < 30 && scores[1] < 30 && scores[2] < 30 && scores[3] < 30
                && scores[4] < 30 && scores[5] < 30 && scores[6] < 30 && scores[7] < 30) {
            flag = 9;
            String tiziName = sqliteManager.getTizhiValueById(flag);
            return "符合" + tiziName;
        }
        // Same as above with a looser limit of 40 for the others, which gives the weaker "基本符合"
        // result for id 9.
        if (scores[8] >= 60 && scores[0] < 40 && scores[1] < 40 && scores[2] < 40 && scores[3] < 40
                && scores[4] < 40 && scores[5] < 40 && scores[6] < 40 && scores[7] < 40) {
            flag = 9;
            String tiziName = sqliteManager.getTizhiValueById(flag);
            return "基本符合" + tiziName;
        }
        // Otherwise the highest of all nine scores, including id 9, is used; on a tie the first
        // index wins because the loop breaks. For example, scores 20, 45, 45, … give flag 2.
        int maxValue = getArrayMaxValue(scores);
        for (int i = 0; i < scores.length; i++) {
            if (maxValue == scores[i]) {
                flag = i + 1;
                break;
            }
        }
        // At least 40 gives "符合", 30 to 39 gives "基本符合", and below 30 returns an empty string,
        // which submitData treats as no result, while flag is still left set.
        if (maxValue >= 40) {
            String tiziName = sqliteManager.getTizhiValueById(flag);
            return "符合" + tiziName;
        } else if (maxValue < 30) {
            return "";
        } else {
            String tiziName = sqliteManager.getTizhiValueById(flag);
            return "基本符合" + tiziName;
        }
    }

    /**
     * Makes the same branch choice as getLastTizhi and sets flag the same way, but returns the
     * score of the chosen id instead of its text.
     */
    public int getMaxValue() {
        int[] scores = new int[9];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = everyScore(i + 1);
        }
        if (scores[8] >= 60 && scores[0] < 30 && scores[1] < 30 && scores[2] < 30 && scores[3] < 30
                && scores[4] < 30 && scores[5] < 30 && scores[6] < 30 && scores[7] < 30) {
            flag = 9;
            return scores[8];
        }
        if (scores[8] >= 60 && scores[0] < 40 && scores[1] < 40 && scores[2] < 40 && scores[3] < 40
                && scores[4] < 40 && scores[5] < 40 && scores[6] < 40 && scores[7] < 40) {
            flag = 9;
            return scores[8];
        }
        int maxValue = getArrayMaxValue(scores);
        for (int i = 0; i < scores.length; i++) {
            if (maxValue == scores[i]) {
                flag = i + 1;
                return maxValue;
            }
        }
        return maxValue;
    }

    /**
     * Needs a non-empty array because it starts from arr[0]; it returns the largest value, and
     * with equal values the result is the same whichever is found.
     */
    public int getArrayMaxValue(int[] arr) {
        int maxValue = arr[0];
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] > maxValue) {
                maxValue = arr[i];
            }
        }
        return maxValue;
    }

    public void submitData() {
        // A score below 30 for every id gives an empty text, and then no request is sent.
        String tizhi = getLastTizhi();
        if (TextUtils.isEmpty(tizhi)) {
            Toast.makeText(mContext, "没有检测到你的体质", Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown before the request; the handler dismisses it when the reply comes.
        showDialogFragment("");
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", uuid);
        // Sends the colon-joined scores for ids 1 to 9 together with the tizhi text, and calling
        // getLastTizhi again sets flag to the same id.
        map.put("score", getLastScoreValue());
        map.put("tizhi", getLastTizhi());
        requestData(Request.Method.POST, "http://203.0.113.10/save_testrecord", map, handler.obtainMessage());
    }
}
