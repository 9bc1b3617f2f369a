/*
 * Shows one numbered question and saves the tapped answer as a score of 1 to 5 through
 * sqliteManager, with the scale reversed when info.flag is 9. Each tap marks the item completed.
 * After 300 ms the host's pager then moves to the next page, or shows a toast on the last page.
 * The field selected holds the tapped button so a rebuilt view can check it again. The arguments
 * "index" and "info" must be set before onCreate, because onCreateView reads both.
 */
package com.pelbetia.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelbetia.activity.ConstitutionMeasureActivity2;
import com.pelbetia.info.HealthPlanQuestionInfo;
import com.pelbetia.utils.ToastUtil;

import zjtr.client.android.R;

public class HealthPlanMeasureFragment2 extends BaseFragment implements View.OnClickListener {

	private HealthPlanQuestionInfo info;
	private int index;
	private TextView tv_content;
	private RadioGroup rg_group;
	private RadioButton rb_1, rb_2, rb_3, rb_4, rb_5;
	/**
	 * Index 0–4 of the last tapped button, or -1 before any tap. It lives on the instance, so it
	 * outlasts a destroyed and recreated view.
	 */
	private int selected = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// The arguments Bundle is dereferenced directly, so the fragment must be created with
		// arguments carrying "index" and "info".
		index = b.getInt("index");
		info = (HealthPlanQuestionInfo) b.getSerializable("info");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_health_plan_measure,
				container, false);
		tv_content = (TextView) v.findViewById(R.id.tv_content);
		// For example, index 3 and a question "Q" show as "3. Q".
		tv_content.setText(index + ". " + info.value);
		rg_group = (RadioGroup) v.findViewById(R.id.rg_group);
		rb_1 = (RadioButton) v.findViewById(R.id.rb_1);
		rb_2 = (RadioButton) v.findViewById(R.id.rb_2);
		rb_3 = (RadioButton) v.findViewById(R.id.rb_3);
		rb_4 = (RadioButton) v.findViewById(R.id.rb_4);
		rb_5 = (RadioButton) v.findViewById(R.id.rb_5);
		rb_1.setOnClickListener(this);
		rb_2.setOnClickListener(this);
		rb_3.setOnClickListener(this);
		rb_4.setOnClickListener(this);
		rb_5.setOnClickListener(this);

		// With the initial -1 no branch matches and every button stays unchecked.
		if (selected == 0) {
			rb_1.setChecked(true);
		} else if (selected == 1) {
			rb_2.setChecked(true);
		} else if (selected == 2) {
			rb_3.setChecked(true);
		} else if (selected == 3) {
			rb_4.setChecked(true);
		} else if (selected == 4) {
			rb_5.setChecked(true);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rb_1:
			// With flag 9 the scale is reversed: rb_1 scores 5, rb_2 scores 4, rb_4 scores 2 and
			// rb_5 scores 1, while rb_3 scores 3 either way.
			if (info.flag == 9) {
				sqliteManager.setScore(info.id, 5);
			} else {
				sqliteManager.setScore(info.id, 1);
			}
			selected = 0;
			break;
		case R.id.rb_2:
			if (info.flag == 9) {
				sqliteManager.setScore(info.id, 4);
			} else {
				sqliteManager.setScore(info.id, 2);
			}
			selected = 1;
			break;
		case R.id.rb_3:
			sqliteManager.setScore(info.id, 3);
			selected = 2;
			break;
		case R.id.rb_4:
			if (info.flag == 9) {
				sqliteManager.setScore(info.id, 2);
			} else {
				sqliteManager.setScore(info.id, 4);
			}
			selected = 3;
			break;
		case R.id.rb_5:
			if (info.flag == 9) {
				sqliteManager.setScore(info.id, 1);
			} else {
				sqliteManager.setScore(info.id, 5);
			}
			selected = 4;
			break;
		}
		// Only rb_1 to rb_5 have this listener, so a score has always been written before the item
		// is marked answered.
		info.completed = 1;
		// Runs 300 ms after the tap. The host must be a ConstitutionMeasureActivity2 because of
		// the cast. On the last page a toast is shown and the pager does not move. Once the
		// fragment has left its host, nothing happens.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				ConstitutionMeasureActivity2 fatherActivity = (ConstitutionMeasureActivity2) getActivity();
				if (fatherActivity == null) {
					return;
				}
				if (fatherActivity.currentPageIndex == fatherActivity.listFragment
						.size() - 1) {
					// 显示已经是最后一页了的提示语
					ToastUtil.show(fatherActivity,"已经是最后一页了",true);
				} else {
					// 跳到下一页
					fatherActivity.pager.setCurrentItem(fatherActivity.currentPageIndex + 1);
				}
			}
		}, 300);

	}

}
