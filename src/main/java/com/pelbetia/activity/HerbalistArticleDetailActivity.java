/*
 * Shows one article. It requests the article by the aid extra, parses the reply on the Handler,
 * and fills in the title, update time and HTML body. The bar title comes from the title extra,
 * which the article list fills with its own page title. Umeng session tracking starts and stops
 * with onResume and onPause.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.info.HerbalistArticleInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.TimeUtils;
import com.pelbetia.utils.ToastUtil;

import zjtr.client.android.R;

/**
 * 文章详情（中医资讯、中医百科、养生馆共用）
 */
public class HerbalistArticleDetailActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_title;
	private TextView tv_name;
	private TextView tv_time;
	private TextView tv_content;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing())
				return;
			// When onHandleErrorMessage yields null, a toast is shown and the three fields stay
			// blank.
			Object obj = onHandleErrorMessage(ParserManager.getHerbalistHealthDetailParser(msg.obj.toString()));
			if (obj == null) {
				ToastUtil.show(mContext, "获取数据失败", true);
				return;
			}
			HerbalistArticleInfo info = (HerbalistArticleInfo) obj;
			tv_name.setText(info.title);
			// updatetime is in milliseconds and is turned into a date string by TimeUtils.
			tv_time.setText(TimeUtils.millisToDate(info.updatetime));
			// The body holds HTML, so Html.fromHtml renders its tags as styled text instead of
			// showing them raw.
			tv_content.setText(Html.fromHtml(info.body));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_herbalist_article_detail);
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
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(getIntent().getStringExtra("title"));
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_content = (TextView) findViewById(R.id.tv_content);

		// The page makes a single request, so the message carries no what code, and the Handler
		// has only one path.
		showDialogFragment("");
		requestData(Request.Method.GET, "http://203.0.113.10/article/" + getIntent().getStringExtra("aid"), null,
				handler.obtainMessage());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session calls come in pairs: onResume here and onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
		}
	}
}
