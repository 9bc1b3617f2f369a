/*
 * Loads a health questionnaire for a doctor or, when there is no did, for a group. It draws each
 * question with one radio button per option and posts the chosen option codes. getData requests
 * the questions, and the Handler builds their views through showQuestions. showQuestions keeps
 * each question's RadioGroup in groups, in question order, and submit reads them back to build the
 * answer string. A successful submit sets result code 100 and closes the page.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelbetia.info.AskPagersInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 私人医生的健康问卷: 取医生(科室)的问卷, 逐题单选后提交。
 * 传入 did 或 gid, _id (健康档案 id), sub_type (服务包)。提交成功后返回结果码 100。
 */
public class PrivateHealthServiceQuestionActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes for the question fetch and the answer submit.
	 */
	private static final int get_pager = 1;
	private static final int add_answer = 2;

	private LinearLayout ll_content;
	private TextView tv_empty;
	private Button bt_submit;

	private String did, gid, _id, sub_type;
	private List<AskPagersInfo> list = new ArrayList<AskPagersInfo>();
	/**
	 * One RadioGroup per question, in the same order as list. submit relies on this order to
	 * number and join the answers.
	 */
	private List<RadioGroup> groups = new ArrayList<RadioGroup>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		did = getIntent().getStringExtra("did");
		gid = getIntent().getStringExtra("gid");
		_id = getIntent().getStringExtra("_id");
		sub_type = getIntent().getStringExtra("sub_type");
		setContentView(R.layout.activity_private_health_service_question);
		initView();
		getData();
	}

	private void initView() {
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(this);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("健康问卷");

		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		tv_empty.setOnClickListener(this);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
		bt_submit.setVisibility(View.GONE);
	}

	/** 医生用 doctor/{did}, 科室用 group/{gid}, 后接服务包 */
	private String target() {
		// did takes precedence when both ids are given. For example, did d1 with sub_type s1 gives
		// /doctor/d1/s1.
		if (!TextUtils.isEmpty(did)) {
			return "/doctor/" + did + "/" + sub_type;
		}
		return "/group/" + gid + "/" + sub_type;
	}

	private void getData() {
		showDialogFragment("");
		Message msg = handler.obtainMessage();
		msg.what = get_pager;
		// uuid is inherited and is not set in this class.
		requestData(Request.Method.GET, "http://203.0.113.10/users/get_ask_pager/" + uuid + target(), null, msg);
	}

	private void showQuestions() {
		// Old views and groups are cleared so that a reload does not stack a second set.
		ll_content.removeAllViews();
		groups.clear();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (int i = 0; i < list.size(); i++) {
			AskPagersInfo info = list.get(i);
			View item = inflater.inflate(R.layout.activity_private_health_service_question_item, ll_content, false);
			((TextView) item.findViewById(R.id.tv_question)).setText((i + 1) + "、" + info.title);
			RadioGroup rg = (RadioGroup) item.findViewById(R.id.rg);
			// show_options and hide_options are read at the same index, so hide_options needs at
			// least as many entries as show_options.
			for (int j = 0; j < info.show_options.size(); j++) {
				RadioButton rb = new RadioButton(mContext);
				// RadioGroup tracks the checked button by id, so each button gets a unique
				// generated id.
				rb.setId(View.generateViewId());
				rb.setText(info.hide_options.get(j) + "." + info.show_options.get(j));
				// The tag holds the option code that is submitted. The text shows the code and the
				// label joined by a dot.
				rb.setTag(info.hide_options.get(j));
				rb.setTextColor(0xff333333);
				rg.addView(rb);
			}
			groups.add(rg);
			ll_content.addView(item);
		}
	}

	private void submit() {
		StringBuilder answers = new StringBuilder();
		// Stops at the first unanswered question with a toast naming its number. Nothing is sent
		// unless every group has a checked button.
		for (int i = 0; i < groups.size(); i++) {
			RadioGroup rg = groups.get(i);
			// With nothing checked the id is -1, and findViewById(-1) returns null.
			View checked = rg.findViewById(rg.getCheckedRadioButtonId());
			if (checked == null) {
				ToastUtil.show(mContext, "请回答第" + (i + 1) + "题", true);
				return;
			}
			// Codes are joined with commas in question order, for example A,C,B for three answers.
			if (i > 0) {
				answers.append(",");
			}
			answers.append(checked.getTag());
		}
		showDialogFragment("");
		Map<String, String> map = new HashMap<String, String>();
		if (!TextUtils.isEmpty(did)) {
			map.put("did", did);
		} else {
			map.put("gid", gid);
		}
		// Null extras are sent as empty strings.
		map.put("sub_type", sub_type == null ? "" : sub_type);
		map.put("_id", _id == null ? "" : _id);
		map.put("answers", answers.toString());
		Message msg = handler.obtainMessage();
		msg.what = add_answer;
		requestData(Request.Method.POST, "http://203.0.113.10/users/add_answer_pager/" + uuid, map, msg);
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			String json = msg.obj.toString();
			switch (msg.what) {
			case get_pager:
				Object obj = onHandleErrorMessage(ParserManager.getAskPackagesData(json));
				// A null or empty question list shows tv_empty, which also works as the retry
				// button.
				if (obj != null && ((List<AskPagersInfo>) obj).size() > 0) {
					list = (List<AskPagersInfo>) obj;
					showQuestions();
					tv_empty.setVisibility(View.GONE);
					bt_submit.setVisibility(View.VISIBLE);
				} else {
					tv_empty.setVisibility(View.VISIBLE);
					bt_submit.setVisibility(View.GONE);
				}
				break;
			case add_answer:
				Object result = onHandleErrorMessage(ParserManager.getSubmitParser(json));
				// The submit counts as successful only when the parsed result's text is exactly
				// true.
				if (result != null && "true".equals(result.toString())) {
					ToastUtil.show(mContext, "问卷已提交", true);
					setResult(100);
					finish();
				} else {
					ToastUtil.show(mContext, "问卷提交失败", true);
				}
				break;
			}
		}
	};

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		// Any failed request shows the retry text while no questions are loaded. A failed submit
		// leaves the drawn questions in place.
		if (list.size() == 0) {
			tv_empty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_submit:
			submit();
			break;
		case R.id.tv_empty:
			// The retry text is hidden before refetching. The reply shows it again if the list is
			// still empty.
			tv_empty.setVisibility(View.GONE);
			getData();
			break;
		case R.id.iv_home:
			screenManager.backMainActivity();
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
