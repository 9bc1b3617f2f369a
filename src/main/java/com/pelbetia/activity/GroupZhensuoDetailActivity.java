/*
 * Shows either the intro page or the feature page of a doctor group in a WebView, choosing the
 * path by whether the title extra contains 诊所 or 特色 and loading the address after
 * RequestManager.rewrite.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.GroupExpertInfo;

import zjtr.client.android.R;

public class GroupZhensuoDetailActivity extends BaseActivity implements
		OnClickListener {

	private ImageView iv_back;
	private TextView tv_title;
	private WebView wv;

	private GroupExpertInfo info = null;
	private String title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be non-null when the title matches either keyword, since its uuid is appended to
		// the path.
		info = (GroupExpertInfo) getIntent().getSerializableExtra("info");
		// Must not be null, because contains is called on it below.
		title = getIntent().getStringExtra("title");
		setContentView(R.layout.activity_group_zhensuo_detail);

		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				screenManager.backMainActivity();// 返回最开始的第一页
			}
		});
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(title);

		wv = (WebView) findViewById(R.id.wv);
		String url = "http://203.0.113.10/";
		// A title with neither keyword leaves the base address unchanged, and that is what gets
		// loaded.
		if (title.contains("诊所")) {
			url += "group/baseinfo/brief/" + info.uuid;
		} else if (title.contains("特色")) {
			url += "group/baseinfo/skill/" + info.uuid;
		}
		wv.loadUrl(RequestManager.rewrite(url));
	}

	private void getData() {
		showDialogFragment("");
		String url = "http://203.0.113.10/";
		if (title.contains("诊所")) {
			url += "group/baseinfo/brief/" + info.uuid;
		} else if (title.contains("特色")) {
			url += "group/baseinfo/skill/" + info.uuid;
		}
		Message message = handler.obtainMessage();
		requestData(Method.GET, url, null, message);
	}

	/**
	 * Loads whatever body the request returns into the WebView as UTF-8 HTML.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissDialogFragment();
			String json = msg.obj.toString();
			wv.loadData(json, "text/html", "utf-8");
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
}
