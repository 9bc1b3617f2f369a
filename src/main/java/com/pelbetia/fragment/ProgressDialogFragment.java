/*
 * Shows an indeterminate progress dialog whose text is set through setMessage before it is shown,
 * and that can't be dismissed by touching outside it.
 */
package com.pelbetia.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * 加载中的进度框
 */
public class ProgressDialogFragment extends DialogFragment {

	/**
	 * Read once in onCreateDialog, so changing it later does not update a dialog that already
	 * exists.
	 */
	private String message;

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/** support-v4 r7 的 DialogFragment 没有此方法；关闭对话框后，DialogFragment 会以 allowStateLoss 方式移除自己 */
	public void dismissAllowingStateLoss() {
		// getDialog is null before the dialog is created, so calling this too early does nothing.
		if (getDialog() != null) {
			getDialog().dismiss();
		}
	}
}
