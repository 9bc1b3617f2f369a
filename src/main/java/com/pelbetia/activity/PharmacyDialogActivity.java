/*
 * Dialog-styled page that lists each non-empty field of the YangShengInfo extra as a label: value
 * line, and closes when the confirm button is pressed.
 */
package com.pelbetia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelbetia.info.ChatInfo;

import zjtr.client.android.R;

/**
 * 医生回复中的养生方案（处方），对话框样式。extra info (ChatInfo.YangShengInfo)
 */
public class PharmacyDialogActivity extends BaseActivity {

	/**
	 * Labels in the same order as the values array in onCreate. Index i of one pairs with index i
	 * of the other, so the two arrays must change together.
	 */
	private static final String[] names = { "体质", "脏腑", "辨证", "原则", "饮食", "食疗", "起居", "保健", "药茶",
			"成药", "保健品" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pharmacy_dialog);
		ChatInfo.YangShengInfo info = (ChatInfo.YangShengInfo) getIntent().getSerializableExtra("info");
		String[] values = { info.tizhi, info.zangfu, info.bianzhen, info.yuanzhe, info.yinshi, info.shiliao,
				info.qiju, info.baojian, info.yaocha, info.chengyao, info.baojianping };
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			// Empty fields are skipped. For example, with only the first two fields set, two lines
			// are built and trim removes the final newline.
			if (!TextUtils.isEmpty(values[i])) {
				content.append(names[i]).append("：").append(values[i]).append("\n");
			}
		}
		((TextView) findViewById(R.id.tv_title)).setText("养生方案");
		((TextView) findViewById(R.id.tv_content)).setText(content.toString().trim());
		findViewById(R.id.bt_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
