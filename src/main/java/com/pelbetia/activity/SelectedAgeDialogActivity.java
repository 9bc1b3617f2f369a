/*
 * Shows a dialog-styled wheel picker limited to ages 1 through 120 and preset from the caller's
 * "value" extra. Confirming returns the picked age in the "number" extra with RESULT_OK.
 * Cancelling finishes without setting a result, so the caller gets its default result code.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import zjtr.client.android.R;

/**
 * 选择年龄 (对话框式页面)
 * 传入 value (int, 当前年龄, 0 表示未选), 确定后返回 number (int); 取消则不返回数据。
 */
public class SelectedAgeDialogActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * These are the picker bounds; any incoming value outside [min_age, max_age] is replaced by
	 * min_age.
	 */
	private static final int min_age = 1;
	private static final int max_age = 120;

	private NumberPicker np_age;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 对话框样式, 不要系统标题栏 (标题在布局里)
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The no-title feature was requested before this point because window features must be set
		// before any content is added.
		setContentView(R.layout.activity_selected_age_dialog);
		int value = getIntent().getIntExtra("value", 0);

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("选择年龄");
		np_age = (NumberPicker) findViewById(R.id.np_age);
		np_age.setMinValue(min_age);
		np_age.setMaxValue(max_age);
		// With wrapping off, scrolling stops at 1 and 120 instead of jumping from one end to the
		// other.
		np_age.setWrapSelectorWheel(false);
		// Blocking descendant focus keeps the picker's inner edit box from taking focus and
		// opening the keyboard.
		np_age.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// Example: value 0 (the "not chosen" default) fails the range test, so the picker starts
		// at 1; value 35 is shown as 35.
		if (value >= min_age && value <= max_age) {
			np_age.setValue(value);
		} else {
			np_age.setValue(min_age);
		}
		Button bt_cancel = (Button) findViewById(R.id.bt_cancel);
		bt_cancel.setOnClickListener(this);
		Button bt_sure = (Button) findViewById(R.id.bt_sure);
		bt_sure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_sure:
			Intent intent = new Intent();
			intent.putExtra("number", np_age.getValue());
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.bt_cancel:
			finish();
			break;
		}
	}
}
