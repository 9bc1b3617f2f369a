// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which is not served:
// only the static calls the screens make, and they do nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}
}
