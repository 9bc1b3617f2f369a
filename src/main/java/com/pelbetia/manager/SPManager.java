/*
 * Static helpers that write one value to SharedPreferences and commit it synchronously on the
 * calling thread. sp_name is the preferences file name that other classes open to read these
 * values.
 */
package com.pelbetia.manager;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * SharedPreferences 的保存
 */
public class SPManager {

	/**
	 * The file SlidingLeftFragment reads for "login_status" and "login_user".
	 */
	public static final String sp_name = "zjtr_client";

	/**
	 * Private so the class is used only through its static methods.
	 */
	private SPManager() {
	}

	public static void putString(SharedPreferences sp, String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static void putBoolean(SharedPreferences sp, String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public static void putInt(SharedPreferences sp, String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	/** 删除所有登录信息（login_ 开头的键） */
	public static void clearLoginInfo(SharedPreferences sp) {
		// Keys are collected first and then removed in a single editor commit. With "login_status"
		// and "login_user" stored, both go, and SlidingLeftFragment then shows the logged-out
		// label.
		List<String> keys = new ArrayList<String>();
		for (String key : sp.getAll().keySet()) {
			if (key.startsWith("login_")) {
				keys.add(key);
			}
		}
		SharedPreferences.Editor editor = sp.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}
}
