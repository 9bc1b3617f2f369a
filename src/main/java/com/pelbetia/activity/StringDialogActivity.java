/*
 * Shows a dialog-styled single-choice list of the "arr" strings under the given title. It
 * pre-checks the first entry that matches "value", ignoring case. Tapping a row returns that
 * string in "value" with RESULT_OK and closes the screen; leaving with Back sets no result.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import zjtr.client.android.R;

/**
 * 从一组文字中选一项 (对话框式页面)
 * 传入 title (标题), value (当前选中的文字), arr (String[] 选项); 点选后返回 value (所选文字)。
 * 按返回键则不返回数据。
 */
public class StringDialogActivity extends BaseActivity {

	/**
	 * Kept as a field because the click listener reads it by position after onCreate has returned.
	 */
	private String[] arr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 对话框样式, 不要系统标题栏 (标题在布局里)
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_string_dialog);
		String title = getIntent().getStringExtra("title");
		String value = getIntent().getStringExtra("value");
		arr = getIntent().getStringArrayExtra("arr");
		// A missing extra becomes an empty array, so the adapter and the loop below work with zero
		// rows.
		if (arr == null) {
			arr = new String[0];
		}

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title);
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, arr));
		// Only the first case-insensitive match is checked. If value is null or not in arr, no row
		// is checked. Example: arr {"A","b"} with value "B" checks row 1.
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equalsIgnoreCase(value)) {
				lv.setItemChecked(i, true);
				break;
			}
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// position indexes arr directly because the adapter shows arr in the same order.
				intent.putExtra("value", arr[position]);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
