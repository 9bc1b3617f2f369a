/*
 * Lets the user submit a free-text medical record or report for a doctor to analyse. submit
 * validates the text and wraps it as a JSON object under "content". It then shows a progress
 * dialog and posts the content with uid and service_type. The handler closes the dialog and treats
 * a parsed reply with a non-empty _id as success, setting result code 100 and finishing. Home
 * returns to the main activity, and back closes the screen.
 */
package com.pelbetia.activity2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.info.SaveHealthRecordInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import zjtr.client.android.R;

/**
 * 上传病历/检查报告, 由医生做报告分析。
 * 传入 service_type (空为 VIP 服务, 否则为家庭医生服务)。提交成功后返回结果码 100。
 */
public class PathographyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The what tag for the single request this screen sends.
	 */
	private static final int save_baogao = 1;

	private EditText et_content;
	/**
	 * Read from the intent in onCreate; a null value is sent as "".
	 */
	private String service_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service_type = getIntent().getStringExtra("service_type");
		setContentView(R.layout.activity_pathography);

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
		tv_title.setText("上传病历报告");

		et_content = (EditText) findViewById(R.id.et_content);
		Button bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
	}

	private void submit() {
		String text = et_content.getText().toString().trim();
		// The trimmed text must be non-empty, so whitespace-only input is refused with a toast.
		if (TextUtils.isEmpty(text)) {
			ToastUtil.show(mContext, "内容不能为空", true);
			return;
		}
		// 报告的 content 是一段 JSON 文字: {content, photo1..3}, 见 ParserManager.getReportAnalyzeList
		String content;
		try {
			// Example: "abc" becomes {"content":"abc"}, with quotes and line breaks escaped by
			// JSONObject. The checked exception only ends the submit, before any dialog is shown.
			content = new JSONObject().put("content", text).toString();
		} catch (JSONException e) {
			return;
		}
		// The dialog is shown only after validation, so a failed check leaves no dialog that needs
		// dismissing.
		showDialogFragment("");
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uuid);
		map.put("service_type", service_type == null ? "" : service_type);
		map.put("content", content);
		Message message = handler.obtainMessage();
		message.what = save_baogao;
		requestData(Request.Method.POST, "http://203.0.113.10/save_custom/baogao", map, message);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the screen has started finishing are ignored.
			if (isFinishing()) {
				return;
			}
			dismissDialogFragment();
			// Success means the parsed reply has a non-empty _id. Otherwise a failure toast is
			// shown and the text stays, so the user can resubmit.
			Object result = ParserManager.saveHealthrecord(msg.obj.toString());
			if (result != null && !TextUtils.isEmpty(((SaveHealthRecordInfo) result)._id)) {
				ToastUtil.show(mContext, "提交成功", true);
				setResult(100);
				finish();
			} else {
				ToastUtil.show(mContext, "提交失败", true);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_submit:
			submit();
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
