/*
 * Lists today's bookable appointment slots for the doctor or key department passed in extras, and
 * opens SubscribeDetailActivity for a slot that still has places. getData builds a query URL with
 * today's date in yyyyMMdd form and sends it through requestData; the handler replaces list with
 * the parsed result and refreshes the adapter, while onErrorResponse clears list and shows a
 * tap-to-retry panel. An empty result shows the same panel with a no-data message. Any non-null
 * result from the detail screen triggers another fetch.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.DoctorYuYueInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.OthersUtils;
import com.pelbetia.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zjtr.client.android.R;

public class SubscribeSelectActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView iv_back;

	private TextView tv_title;

	/**
	 * 再没有可预约科室或医生的时候显示
	 */
	private LinearLayout ll_public_error_data;
	/**
	 * 错误内容
	 */
	private TextView tv_data_state;
	/**
	 * 数据列表
	 */
	private ListView listView;

	/**
	 * Reads rows straight from list, so replacing list in the handler and calling
	 * notifyDataSetChanged is enough to refresh the view.
	 */
	private MyAdapter adapter;

	/**
	 * 医生信息
	 */
	private AskDoctorExpertInfo doctorInfo;

	/**
	 * 重点科室信息
	 */
	private GroupExpertInfo groupinfo;

	private List<DoctorYuYueInfo> list = new ArrayList<DoctorYuYueInfo>();

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			dismissDialogFragment();
			String response = msg.obj.toString();
			// If parsing yields null the previous list is kept, and the empty check below still
			// runs on it.
			Object data = onHandleErrorMessage(ParserManager
					.getQueryDoctorYuyue(response));
			if (data != null) {
				list = (List<DoctorYuYueInfo>) data;
				adapter.notifyDataSetChanged();
			}
			// 当返回的医生/科室信息为空时
			if (list.size() == 0) {
				// An empty result hides the list and shows the panel; the panel stays clickable,
				// so tapping it fetches again.
				ll_public_error_data.setVisibility(View.VISIBLE);
				tv_data_state.setText("暂无数据");
				listView.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doctorInfo = (AskDoctorExpertInfo) getIntent().getSerializableExtra("doctorInfo");
		// Read under the key "groupinfo" but forwarded to the detail screen as "groupInfo".
		groupinfo = (GroupExpertInfo) getIntent().getSerializableExtra("groupinfo");
		setContentView(R.layout.activity_subscribe_select);
		initView();
		initData();
	}

	private void initView() {
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		ll_public_error_data = (LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);

		tv_data_state = (TextView) findViewById(R.id.tv_data_state);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);

		listView = (ListView) findViewById(R.id.pull_refresh_list);

	}

	private void initData() {
		tv_title.setText("预约选择");

		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Remaining places are number minus yuyuenumber, both numeric strings, e.g. "10"
				// and "7" leave 3; non-numeric values make parseInt throw.
				int remaining = Integer.parseInt(list.get(position).number)
						- Integer.parseInt(list.get(position).yuyuenumber);
				if (remaining == 0) {
					ToastUtil.show(mContext, "剩余预约号为空，不能预约", true);
				} else {
					Intent intent = new Intent(mContext, SubscribeDetailActivity.class);
					intent.putExtra("info", list.get(position));
					// doctorInfo is forwarded in preference to groupinfo, the same order getData
					// uses to choose the query.
					if (doctorInfo != null) {
						intent.putExtra("doctorInfo", doctorInfo);
					} else if (groupinfo != null) {
						intent.putExtra("groupInfo", groupinfo);
					}
					// Request code 1; onActivityResult refetches on any non-null data regardless
					// of request or result code.
					startActivityForResult(intent, 1);
				}
			}
		});
		getData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			getData();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (isFinishing()) {
			return;
		}
		// Base handling runs first, then this screen turns the failure into a retry prompt.
		super.onErrorResponse(error);
		dismissDialogFragment();
		/**
		 * 当请求数据失败时显示
		 */
		ll_public_error_data.setVisibility(View.VISIBLE);
		tv_data_state.setText("点击屏幕 重新加载");

		listView.setVisibility(View.GONE);

		// Clearing here means no stale rows remain when the list is shown again on retry.
		list.clear();
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_public_error_data:
			// The list is restored before refetching; the handler hides it again if the new result
			// is empty.
			ll_public_error_data.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			getData();
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取约号数据
	 */
	private void getData() {
		showDialogFragment("");
		// Only the current day's slots are queried; the date segment is eight digits, year then
		// month then day.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String date = formatter.format(new Date());
		String url = "";
		Message message = handler.obtainMessage();
		if( doctorInfo != null){
			url = "http://203.0.113.10/query/doctor/yuyue/" + uuid + "/" + doctorInfo.uuid + "/" +date; 
		}else if(groupinfo != null){
			url = "http://203.0.113.10/query/group/yuyue/" + uuid + "/" + groupinfo.uuid + "/" +date; 
		}
		requestData(Request.Method.GET, url, null, message);
	}


	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and all four fields are rewritten on every call so a reused view
			// never keeps old values.
			if (convertView == null) {

				convertView = getLayoutInflater().inflate(
						R.layout.activity_subscribe_select_list, parent, false);
			}
			TextView tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			TextView tv_place = (TextView) convertView
					.findViewById(R.id.tv_place);
			TextView tv_price = (TextView) convertView
					.findViewById(R.id.tv_price);
			TextView tv_surplus = (TextView) convertView
					.findViewById(R.id.tv_surplus);

			// OthersUtils.getTime combines the slot's date and time into the text shown.
			tv_time.setText(OthersUtils.getTime(list.get(position).date,
					list.get(position).time));
			tv_place.setText(list.get(position).address);
			tv_price.setText(list.get(position).price);

			// The same remaining-places calculation as the click handler, so the count shown
			// matches what a click checks.
			int remaining = Integer.parseInt(list.get(position).number)
					- Integer.parseInt(list.get(position).yuyuenumber);
			tv_surplus.setText(String.valueOf(remaining));

			return convertView;
		}

	}
}
