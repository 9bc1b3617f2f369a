/*
 * Keeps a stack of open activities to find the top one and to return to the topmost
 * SlideMenuActivity by finishing everything above it.
 */
package com.pelbetia.application;

import android.app.Activity;
import android.content.Intent;

import com.pelbetia.activity.SlideMenuActivity;

import java.util.Stack;

/**
 * 界面栈管理
 */
public class ScreenManager {

	private static ScreenManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private ScreenManager() {
	}

	public static synchronized ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 关闭并移出栈 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
			activityStack.remove(activity);
		}
	}

	/** 只移出栈（界面销毁时） */
	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	public Activity currentActivity() {
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	/** 栈中界面个数；栈中没有主界面时返回 -1 */
	public int getActivityCount() {
		return mainActivityIndex() < 0 ? -1 : activityStack.size();
	}

	/** 回到主界面：关闭主界面之上的所有界面，没有主界面时打开它 */
	public void backMainActivity() {
		int main = mainActivityIndex();
		if (main < 0) {
			// With no main screen it is started from the current activity before the loop below
			// empties the stack.
			Activity current = currentActivity();
			if (current != null) {
				current.startActivity(new Intent(current, SlideMenuActivity.class));
			}
		}
		// For [A, main, B, C] the index is 1, so C and then B are finished until two remain; with
		// no main the index is -1 and every activity is finished.
		while (activityStack.size() > main + 1) {
			popActivity(currentActivity());
		}
	}

	/** 最上面的主界面在栈中的位置，没有时为 -1 */
	private int mainActivityIndex() {
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			if (activityStack.get(i) instanceof SlideMenuActivity) {
				return i;
			}
		}
		return -1;
	}
}
