/*
 * Modal message dialog with a confirm button and an optional cancel button, built from
 * dialog_curstom_alert with the given theme.
 */
package com.pelbetia.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import zjtr.client.android.R;

/**
 * 提示对话框：一条消息，"确定"按钮，有取消监听时再加"取消"按钮
 */
public class CurstomAlertDiaLog extends Dialog {

	public CurstomAlertDiaLog(Context context, int theme, String msg, View.OnClickListener sureListener) {
		// With no cancel listener, the cancel button is hidden.
		this(context, theme, msg, sureListener, null);
	}

	public CurstomAlertDiaLog(Context context, int theme, String msg, View.OnClickListener sureListener,
			View.OnClickListener cancelListener) {
		super(context, theme);
		setContentView(R.layout.dialog_curstom_alert);
		// Taps outside don't close it; the back key still can, because the dialog stays
		// cancelable.
		setCanceledOnTouchOutside(false);
		TextView tv_content = (TextView) findViewById(R.id.tv_content);
		tv_content.setText(msg);
		Button bt_sure = (Button) findViewById(R.id.bt_sure);
		// Clicking only runs the listener; the dialog stays open unless the listener dismisses it.
		bt_sure.setOnClickListener(sureListener);
		Button bt_cancel = (Button) findViewById(R.id.bt_cancel);
		if (cancelListener == null) {
			// GONE rather than INVISIBLE, so the hidden button takes no layout space.
			bt_cancel.setVisibility(View.GONE);
		} else {
			bt_cancel.setOnClickListener(cancelListener);
		}
	}
}
