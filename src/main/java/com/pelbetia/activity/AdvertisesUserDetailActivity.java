/*
 * Fetches the address given in the "url" intent extra through BaseActivity.requestData and renders
 * the response body as HTML in a WebView. initView sets up the header, enables scripts and starts
 * the request with a Message from handler. initData then sets the title. The handler closes the
 * progress dialog and loads msg.obj as the page, so it expects the response text there.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;

import zjtr.client.android.R;

/**
 * 广告详情
 */
public class AdvertisesUserDetailActivity extends BaseActivity implements OnClickListener {

	private TextView tv_title;
	private ImageView iv_back;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertisesuser_detail);
		initView();
		initData();

	}

	private void initView() {

		ImageView iv_home = (ImageView) this.findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				screenManager.backMainActivity();
			}
		});
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);

		webView = (WebView) findViewById(R.id.webView);

		WebSettings setting = webView.getSettings();
		// Plugins and JavaScript are switched on before any content arrives, so the loaded HTML
		// runs with them.
		setting.setPluginState(WebSettings.PluginState.ON);// 开启插件
		setting.setJavaScriptEnabled(true);

		showDialogFragment("");
		Message message = handler.obtainMessage();
		// Null params make getParams fall back to the request's default.
		requestData(Method.GET, getIntent().getStringExtra("url"), null, message);

	}

	private void initData() {
		tv_title.setText("广告详情");

	}

	/**
	 * 收到请求结果后将返回的HTML显示在WebView中
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A reply arriving after the screen starts finishing is ignored.
			if (!isFinishing()) {
				dismissDialogFragment();
				// A null base URL gives relative links in the HTML no base to resolve against; the
				// text is treated as UTF-8.
				webView.loadDataWithBaseURL(null, msg.obj.toString(), "text/html", "UTF-8", null);

			}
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
