/*
 * Lists the signed-in user's appointments in a pull-to-refresh list that can be pulled from both
 * ends. A pull-down requests the first page and replaces the rows; a pull-up requests the rows
 * after the last loaded row's createtime and appends them. Each request carries a msg_yuyue
 * message whose arg1 holds that replace-or-append flag, and the handler turns the reply into rows.
 * The handler keeps two parallel lists in step: list holds the appointment records and expertInfos
 * holds their doctors. Tapping a row opens SubscribePayActivity for result 10, and an OK result
 * from it reloads the list.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.UserYuYueInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.OthersUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 我的预约
 * 
 */
public class MySubscribeActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {

	private ImageView iv_back;
	private TextView tv_title;
	private PullToRefreshListView mPullRefreshListView;
	private ListView listView;
	private LinearLayout ll_public_error_data;
	private TextView tv_data_state;
	private MyAdapter adapter;
	/**
	 * Appointment records in display order; index i here matches index i in expertInfos.
	 */
	private List<UserYuYueInfo> list = new ArrayList<UserYuYueInfo>();
	/**
	 * Doctor of each appointment, rebuilt from list after every successful load so the adapter can
	 * index both lists with the same position.
	 */
	private List<AskDoctorExpertInfo> expertInfos = new ArrayList<>();
	private static final int msg_yuyue = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe_my);
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("我的预约");
		ll_public_error_data = (LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		tv_data_state = (TextView) findViewById(R.id.tv_data_state);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		listView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
		mPullRefreshListView.setOnRefreshListener(this);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表带下拉头部，位置需减一
				UserYuYueInfo info = list.get(position - 1);
				Intent intent = new Intent(mContext, SubscribePayActivity.class);
				// Reads expertInfos with the same shifted index as list, which works only because
				// the handler keeps the two lists aligned.
				intent.putExtra("doctorInfo", expertInfos.get(position - 1));
				intent.putExtra("_id", info._id);
				intent.putExtra("payid", info.payid);
				intent.putExtra("pay_status", info.status);
				intent.putExtra("pay_time", OthersUtils.getWeekDateTime(info.date, info.time));
				intent.putExtra("createtime", info.createtime);
				startActivityForResult(intent, 10);
			}
		});
		startGetData();
	}

	
	/**
	 * Used on first open, after SubscribePayActivity returns OK, and (through onClick) when the
	 * error panel is tapped; starts the list's refresh after a 400 ms delay on the main thread.
	 */
	public void startGetData() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshListView.onRefreshingStart();
			}
		}, 400);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10 && resultCode == RESULT_OK && data != null) {
			startGetData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_public_error_data:
			ll_public_error_data.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mPullRefreshListView.onRefreshingStart();
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}

	private void getData(String time, int flag) {
		// An empty time gives the first page, .../yuyue/list/<uuid>; a non-empty one is added as a
		// last path segment and serves as the paging cursor.
		String url = "http://203.0.113.1/yuyue/list/" + uuid + (time.length() > 0 ? "/" + time : "");
		Message msg = handler.obtainMessage();
		msg.what = msg_yuyue;
		// arg1 travels with the reply: 0 tells the handler to replace the rows, 1 to append them.
		msg.arg1 = flag;
		requestData(Request.Method.GET, url, null, msg);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies that arrive after the screen has begun finishing are dropped so that views
			// being torn down are not touched.
			if (!isFinishing()) {
				// Ends the refresh indicator before parsing, so it stops even when the reply
				// cannot be used.
				mPullRefreshListView.onRefreshComplete();
				String data = msg.obj.toString();
				switch (msg.what) {
				case msg_yuyue:
					Object object = ParserManager.getQueryUserYuyue(data);
					// A null result skips the list update but still reaches the empty check below,
					// so a failed first load shows the no-data panel.
					object = onHandleErrorMessage(object);
					if (object != null) {
						@SuppressWarnings("unchecked")
						List<UserYuYueInfo> mList = (List<UserYuYueInfo>) object;
						if (msg.arg1 == 0) {
							list.clear();
						}
						list.addAll(mList);
						// expertInfos is rebuilt from the whole list rather than from mList, so on
						// an append it still has one doctor per record at the same index.
						expertInfos.clear();
						for (UserYuYueInfo info : list) {
							expertInfos.add(info.doctorInfo);
						}
						adapter.notifyDataSetChanged();
					}
					// Hides the list and shows the shared panel when nothing is loaded, whether
					// the reply was empty or unusable.
					if (list.size() == 0) {
						ll_public_error_data.setVisibility(View.VISIBLE);
						tv_data_state.setText("暂无数据");
						mPullRefreshListView.setVisibility(View.GONE);
					}
					break;
				}
			}
		}
	};

	@Override
	public void onErrorResponse(VolleyError error) {
		// On a network error both lists are cleared so the adapter count drops to 0, and the panel
		// text invites a tap that restarts loading through onClick.
		if (!isFinishing()) {
			super.onErrorResponse(error);
			mPullRefreshListView.onRefreshComplete();
			ll_public_error_data.setVisibility(View.VISIBLE);
			tv_data_state.setText("点击屏幕 重新加载");
			mPullRefreshListView.setVisibility(View.GONE);
			list.clear();
			expertInfos.clear();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public Object onHandleErrorMessage(Object object) {
		return super.onHandleErrorMessage(object);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		getData("", 0);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// A pull-up on an empty list acts as a fresh load (empty cursor, flag 0). Otherwise the
		// last record's createtime is the cursor and flag 1 appends, e.g. with 20 rows the cursor
		// is list.get(19).createtime.
		getData(list.isEmpty() ? "" : list.get(list.size() - 1).createtime, list.isEmpty() ? 0 : 1);
	}

	/**
	 * Row count comes from expertInfos while price and status are read from list at the same
	 * position, so the two lists must be the same length.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return expertInfos.size();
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
			Holder holder;
			// Row views are inflated once and their children cached in a Holder tag; recycled rows
			// reuse them, so any field this method does not set keeps the previous row's value.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_subscribe_my_item, parent, false);
				holder = new Holder();
				holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
				holder.tv_doctor_name = (TextView) convertView.findViewById(R.id.tv_doctor_name);
				holder.tv_hospital = (TextView) convertView.findViewById(R.id.tv_hospital);
				holder.tv_doctorType = (TextView) convertView.findViewById(R.id.tv_doctorType);
				holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
				holder.tv_buy = (TextView) convertView.findViewById(R.id.tv_buy);
				holder.rg_bar = (RatingBar) convertView.findViewById(R.id.rg_bar);
				holder.tv_skill = (TextView) convertView.findViewById(R.id.tv_skill);
				holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			AskDoctorExpertInfo info = expertInfos.get(position);
			// updatetime is appended as a query so the image URL changes whenever the doctor's
			// record is updated.
			ImageLoaderUtils.displayImage("http://images.example/" + info.uuid + "?" + info.updatetime, holder.iv_image,
					R.drawable.pic_nomal);
			// An empty gvip marks an individual doctor, shown by name, organization and title;
			// otherwise the row shows the organization and area and hides the title view.
			if (TextUtils.isEmpty(info.gvip)) {
				holder.tv_doctor_name.setText(info.name);
				holder.tv_hospital.setText(info.orgnization);
				holder.tv_doctorType.setVisibility(View.VISIBLE);
				holder.tv_doctorType.setText(info.title);
			} else {
				holder.tv_doctor_name.setText(info.orgnization);
				holder.tv_hospital.setText(info.area);
				holder.tv_doctorType.setVisibility(View.GONE);
			}
			try {
				String price = list.get(position).price;
				// price is in hundredths: "2550" becomes 25.5 and shows as "25.5元". An empty or
				// "0" price shows 0 for a vip doctor and the free label otherwise. A non-numeric
				// price throws and is swallowed, which leaves the recycled text.
				if (!TextUtils.isEmpty(price) && !price.equals("0")) {
					float proPrice = (float) (Float.parseFloat(price) / 100.0);
					DecimalFormat decimalFormat = new DecimalFormat("#.##");
					holder.tv_price.setText(decimalFormat.format(proPrice) + "元");
				} else if ("true".equalsIgnoreCase(info.vip)) {
					holder.tv_price.setText("0元");
				} else {
					holder.tv_price.setText("免费");
				}
			} catch (Exception e) {
			}
			float rate = 0;
			try {
				// Rating is rate divided by rated, e.g. rate "45" and rated "10" give 4.5. An
				// empty value or a rated of 0 keeps 0. A parse failure skips setRating, which
				// leaves the recycled rating.
				if (!TextUtils.isEmpty(info.rated) && !TextUtils.isEmpty(info.rate) && Integer.parseInt(info.rated) != 0) {
					rate = Integer.parseInt(info.rate) / Float.parseFloat(info.rated);
				}
				holder.rg_bar.setRating(rate);
			} catch (Exception e) {

			}
			holder.tv_buy.setText(info.bought + "人购买");
			holder.tv_skill.setText(info.skill);
			// Only four status values are mapped; any other leaves the recycled row's status text
			// and colour.
			if("inprocess".equalsIgnoreCase(list.get(position).status)){//进行中
				holder.tv_status.setText("进行中");
				holder.tv_status.setTextColor(Color.parseColor("#ffae00"));
			}else if("complete".equalsIgnoreCase(list.get(position).status)){//完成
				holder.tv_status.setText("已完成");
				holder.tv_status.setTextColor(Color.parseColor("#3eb859"));
			}else if("cancel".equalsIgnoreCase(list.get(position).status)){//取消
				holder.tv_status.setText("已取消");
				holder.tv_status.setTextColor(Color.parseColor("#888888"));
			}else if("new".equalsIgnoreCase(list.get(position).status)){//未付款
				holder.tv_status.setText("未付款");
				holder.tv_status.setTextColor(Color.parseColor("#f90000"));
			}
			return convertView;
		}
	}

	/**
	 * Caches one row's child views so getView avoids repeated findViewById calls.
	 */
	private class Holder {
		public ImageView iv_image;
		public TextView tv_doctor_name;
		public TextView tv_hospital;
		public TextView tv_doctorType;
		public TextView tv_price;
		public TextView tv_buy;
		public RatingBar rg_bar;
		public TextView tv_skill;
		public TextView tv_status;
	}

}
