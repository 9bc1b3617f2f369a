/*
 * Builds the main screen as a sliding menu, with the home fragment in the content area and
 * SlidingLeftFragment in the left menu. The menu fragment is linked to the content fragment's
 * listener so it can report changes there. The launch intent, and any later intent delivered
 * through onNewIntent, decides whether the menu or the content is shown. Back closes an open menu
 * before leaving, and resume and pause are reported to the analytics agent.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.fragment.SlidingContentFragment2;
import com.pelbetia.fragment.SlidingLeftFragment;
import com.pelbetia.parse.ParserManager;

import zjtr.client.android.R;

/**
 * 主界面：左侧菜单 SlidingLeftFragment，内容为首页 SlidingContentFragment2
 */
public class SlideMenuActivity extends BaseActivity {

	/**
	 * Public and assigned in onCreate, so it is null until onCreate has run.
	 */
	public SlidingMenu mSlidingMenu;
	private SlidingContentFragment2 contentFragment;
	private SlidingLeftFragment leftFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setContent(R.layout.activity_slide_menu);
		mSlidingMenu.setMenu(R.layout.activity_slide_menu_left);
		setContentView(mSlidingMenu);

		// Both fragments are created before the link below, so the menu can be handed the content
		// fragment's listener.
		contentFragment = new SlidingContentFragment2();
		leftFragment = new SlidingLeftFragment();
		// 菜单刷新时更新首页左上角的菜单图标（有无新回复）
		leftFragment.setOnChangeUpdateListener(contentFragment.getListener());

		// fm comes from BaseActivity. Both containers are filled in one transaction.
		// commitAllowingStateLoss does not throw if state was already saved, but in that case this
		// commit can be lost on restore.
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fl_content, contentFragment);
		ft.replace(R.id.fl_menu, leftFragment);
		ft.commitAllowingStateLoss();

		// This runs after the menu is built because showLeft calls methods on mSlidingMenu.
		showLeft(getIntent());

		// 启动时静默检查新版本（记下服务器版本号，有新版本时打开更新界面）
		ParserManager.updateApk(mContext, "http://203.0.113.10/version", versionCode, false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent replaces the stored intent, so later getIntent() calls see these extras
		// instead of the launch intent.
		setIntent(intent);
		showLeft(intent);
	}

	// 从登录界面返回时（left=left）打开左侧菜单
	private void showLeft(Intent intent) {
		// Only the exact extra value "left" opens the menu; a missing extra (null) or any other
		// value shows the content.
		if ("left".equals(intent.getStringExtra("left"))) {
			mSlidingMenu.showMenu();
		} else {
			mSlidingMenu.showContent();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu; the default Back behaviour runs only when the content is
		// already showing.
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}
}
