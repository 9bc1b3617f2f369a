/*
 * Hosts two question lists, personal and unit, as fragments in a ViewPager with tab headers, and
 * tracks the page on screen in selectedFragment. While the screen is resumed it starts and binds
 * ChatService. Once connected, it registers a callback that posts to handler, which calls refresh
 * on the selected fragment. onPause removes that callback and unbinds, pairing each bind made in
 * onResume. A network error ends the refresh spinner of whichever fragment is selected.
 */
package com.pelbetia.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;
import com.pelbetia.adapter.ListFragmentAdapter;
import com.pelbetia.fragment.QuestionGroupFragment;
import com.pelbetia.fragment.QuestionPersonalFragment;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.service.ChatService;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * Description:我的提问
 */
public class MyQuestionActivity extends BaseActivity implements View.OnClickListener {
	private TabPageIndicator indicator;
	private ViewPager pager;
	private ImageView iv_back;
	private TextView tv_title;
	/**
	 * Starts as the personal fragment and follows page changes; only this fragment is refreshed on
	 * chat events or stopped on errors.
	 */
	private Fragment selectedFragment;
	private List<Fragment> listFragment = new ArrayList<Fragment>();
	/**
	 * Tab titles; their order must match listFragment so that each title labels its own fragment.
	 */
	List<String> list = new ArrayList<String>();
	private ListFragmentAdapter adapter;
	/**
	 * Used both as the "flag" extra sent to ChatService and as the what of messages posted to
	 * handler.
	 */
	private static final int show_tishi = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_question_list);
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home button is shown only when activityCount is at least 3 or equals -1.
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
		tv_title.setText("我的提问");
		pager = (ViewPager) findViewById(R.id.pager);
		list.add("个人");
		list.add("单位");
		QuestionPersonalFragment fragment1 = new QuestionPersonalFragment();
		QuestionGroupFragment fragment2 = new QuestionGroupFragment();
		listFragment.add(fragment1);
		listFragment.add(fragment2);
		selectedFragment = fragment1;
		adapter = new ListFragmentAdapter(fm, listFragment, list);
		pager.setAdapter(adapter);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setVisibility(View.VISIBLE);
		// The listener is set on the indicator, which is bound to pager, so page selections reach
		// it and update selectedFragment.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectedFragment = listFragment.get(position);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(MyQuestionActivity.class.getSimpleName());
		MobclickAgent.onResume(this);
		// On every resume the service is started and then bound with the same intent.
		Intent intent = new Intent(mContext, ChatService.class);
		intent.putExtra("flag", show_tishi);
		mContext.startService(intent);
		mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(MyQuestionActivity.class.getSimpleName());
		MobclickAgent.onPause(this);
		// the service may not be connected yet
		if (chatBinder != null) {
			chatBinder.removeCallback();
		}
		// Unbinds on every pause, balancing the bind made in onResume.
		mContext.unbindService(conn);
	}

	@Override
	public Object onHandleErrorMessage(Object obj) {
		// Dismisses the dialog fragment on every call, then returns null for a null or ErrorInfo
		// result and returns the object otherwise.
		dismissDialogFragment();
		if (obj == null) {
			return null;
		} else if (obj instanceof ErrorInfo) {
			return null;
		} else {
			return obj;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		// Only the spinner of the currently selected fragment is completed.
		if (selectedFragment instanceof QuestionPersonalFragment) {
			((QuestionPersonalFragment) selectedFragment).mPullRefreshListView.onRefreshComplete();
		} else if (selectedFragment instanceof QuestionGroupFragment) {
			((QuestionGroupFragment) selectedFragment).mPullRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * Ignores msg.what and msg.obj; any message refreshes the selected fragment unless the screen
	 * is finishing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				if (selectedFragment instanceof QuestionPersonalFragment) {
					((QuestionPersonalFragment) selectedFragment).refresh();
				} else if (selectedFragment instanceof QuestionGroupFragment) {
					((QuestionGroupFragment) selectedFragment).refresh();
				}
			}
		}
	};
	/**
	 * Set when the service connects and null until then, which is why onPause checks it before
	 * removing the callback.
	 */
	ChatService.ChatBinder chatBinder = null;

	ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A new callback is added on each connection, and onPause removes it before unbinding.
			chatBinder = (ChatService.ChatBinder) service;
			chatBinder.addCallback(new ChatService.ICallbackResult() {

				@Override
				public void OnBackResult(Object result) {
					Message msg = handler.obtainMessage();
					msg.what = show_tishi;
					msg.obj = "";
					// obtainMessage set handler as the target, so the message goes to handler and
					// refresh runs on the thread where handler was created.
					msg.getTarget().sendMessage(msg);
				}
			});
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
		}

	}
}
