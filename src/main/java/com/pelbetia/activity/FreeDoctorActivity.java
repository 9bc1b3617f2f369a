/*
 * Shows question categories in a grid and embeds KeyDepartmentFragment below them. Categories come
 * from the inherited indicatorInfo when it is already set, otherwise from one GET whose parsed
 * result is stored in indicatorInfo and then shown. Tapping a category opens
 * AskDoctorReplyListActivity with that category, every category name and the category's
 * sub-classifications.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.adapter.AskDoctorMainAdapter;
import com.pelbetia.fragment.KeyDepartmentFragment;
import com.pelbetia.info.AskDoctorIndicatorInfo;
import com.pelbetia.parse.ParserManager;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 免费听医生建议：问题分类（点开为该类的医生解答）和义诊科室
 */
public class FreeDoctorActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private List<String> categoryList = new ArrayList<String>();
	private AskDoctorMainAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_doctor);
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(this);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("免费听医生建议");
		GridView gv = (GridView) findViewById(R.id.gv);
		adapter = new AskDoctorMainAdapter(mContext, categoryList);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(this);
		fm.beginTransaction().add(R.id.ll_fragment, new KeyDepartmentFragment()).commit();
		// A non-null indicatorInfo skips the network request.
		if (indicatorInfo != null) {
			setCategory();
		} else {
			getData();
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

	private void getData() {
		showDialogFragment("");
		Message msg = handler.obtainMessage();
		requestData(Request.Method.GET, "http://203.0.113.10/categories/question", null, msg);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			Object object = onHandleErrorMessage(ParserManager.getAskDoctorMainParser(msg.obj.toString()));
			if (object != null) {
				// Stored in the inherited field, so the next open of this screen reads it without
				// a request.
				indicatorInfo = (AskDoctorIndicatorInfo) object;
				setCategory();
			}
		}
	};

	private void setCategory() {
		categoryList.clear();
		// The grid follows the iteration order of the map's key set, and onItemClick maps a
		// position back to a name through this same list.
		categoryList.addAll(indicatorInfo.getMap().keySet());
		adapter.setData(categoryList);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String category = categoryList.get(position);
		Bundle bundle = new Bundle();
		bundle.putString("category", category);
		// Copied so the receiver does not share categoryList, which setCategory clears and
		// refills.
		bundle.putSerializable("categoryList", new ArrayList<String>(categoryList));
		// 复制一份：医生解答列表会在前面插入"最新提问"
		bundle.putSerializable("classfication", new ArrayList<String>(indicatorInfo.getMap().get(category)));
		Intent intent = new Intent(mContext, AskDoctorReplyListActivity.class);
		intent.putExtra("bundle", bundle);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_home:
			screenManager.backMainActivity();
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
}
