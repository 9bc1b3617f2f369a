/*
 * Lets the user pick a phone-service time slot for one day and hands it back to the calling
 * screen. The day starts as tomorrow, and the arrow buttons move it within tomorrow to today plus
 * seven days. Every move calls getData; the handler stores the reply's calls and price in
 * binaryTime and price, then updateData decodes the bitmask into timeList and refreshes the grid.
 * Tapping a slot encodes it again as a single bit, returns it with the date and price through
 * setResult code 1, and finishes.
 */
package com.pelbetia.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.utils.TimeUtils;
import com.pelbetia.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

import zjtr.client.android.R;

public class PrivateDoctorSubscribeTimeActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_title, tv_time;
	private ImageView iv_back, iv_time_left, iv_time_right;
	private GridView gv;
	private MyAdapter adapter;
	/**
	 * calendar is the day on screen, while calendarPre and calendarNext are fixed lower and upper
	 * bounds for it, set once in initdata and never moved.
	 */
	private Calendar calendar, calendarPre, calendarNext;
	/**
	 * A non-empty did selects the doctor endpoint and takes priority over gid, which selects the
	 * group endpoint.
	 */
	private String did = "";
	private String gid = "";
	/**
	 * Slot labels in bit order: entry i stands for bit i + 1 of the server's calls value, so the
	 * 24 labels cover bits 1 to 24.
	 */
	private String[] arr = { "9:30", "10:00", "10:30", "11:00", "11:30", "12:00", "12:30", "13:00", "13:30", "14:00",
			"14:30", "15:00", "15:30", "16:00", "16:30", "17:00", "17:30", "18:00", "18:30", "19:00", "19:30", "20:00",
			"20:30", "21:00" };
	private List<String> timeList = new ArrayList<String>();
	/**
	 * binaryTime holds the server's calls value as a decimal string; null or empty means the day
	 * has no slots.
	 */
	private String binaryTime, price;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe_time);
		did = getIntent().getStringExtra("did");
		gid = getIntent().getStringExtra("gid");
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("电话服务时间");
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		iv_time_left = (ImageView) findViewById(R.id.iv_time_left);
		iv_time_left.setOnClickListener(this);
		tv_time = (TextView) findViewById(R.id.tv_time);
		iv_time_right = (ImageView) findViewById(R.id.iv_time_right);
		iv_time_right.setOnClickListener(this);
		gv = (GridView) findViewById(R.id.gv);
		initdata();
		// The first request is for tomorrow, the date initdata has just set.
		getData(TimeUtils.dateToFormat4(calendar));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Finds the tapped label's index in arr, so 10:00 gives index 1 and a time value
				// of 1 << 2 = 4; if no label matches, value stays 0 and the time sent is 2.
				int value = 0;
				for (int i = 0; i < arr.length; i++) {
					if (timeList.get(position).equalsIgnoreCase(arr[i])) {
						value = i;
						break;
					}
				}
				Intent intent = new Intent();
				// data is the shown date text followed directly by the slot label, with no
				// separator.
				intent.putExtra("data", tv_time.getText() + timeList.get(position));
				// bit 0 is unused; slot i maps to bit i + 1
				intent.putExtra("time", String.valueOf(1 << (value + 1)));
				intent.putExtra("date", TimeUtils.dateToFormat4(calendar));
				intent.putExtra("price", price);
				setResult(1, intent);
				finish();
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void initdata() {
		calendar = Calendar.getInstance();
		// Starting one day ahead makes tomorrow both the first day shown and, through calendarPre,
		// the earliest day allowed.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendarPre = Calendar.getInstance();
		calendarPre.add(Calendar.DAY_OF_MONTH, 1);
		calendarNext = Calendar.getInstance();
		// calendarNext is created after calendar, so on the same date its time is a few
		// milliseconds later; the forward check in onClick relies on that.
		calendarNext.add(Calendar.DAY_OF_MONTH, 7);
		tv_time.setText(TimeUtils.dateToFormat(calendar));
		adapter = new MyAdapter();
		gv.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_time_left:
			// calendarPre is created just after calendar, so on tomorrow the comparison is not
			// positive and going back is refused; any later day compares greater.
			if (calendar.compareTo(calendarPre) > 0) {
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				getData(TimeUtils.dateToFormat4(calendar));
			} else {
				ToastUtil.show(mContext, "不能查看今天以前的时间", true);
			}
			break;
		case R.id.iv_time_right:
			// The 60000 ms margin absorbs the milliseconds between creating calendar and
			// calendarNext: at today plus six days the gap is about a day and the move is allowed,
			// and at today plus seven days only that small gap is left, so the move is refused.
			if (calendarNext.getTimeInMillis() - calendar.getTimeInMillis() > 60000) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				getData(TimeUtils.dateToFormat4(calendar));
			} else {
				ToastUtil.show(mContext, "只能查看一周以内的时间", true);
			}
			break;
		case R.id.iv_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return timeList.size();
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
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_subscribe_time_item, parent,
						false);
				holder = new Holder();
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.tv_time.setText(timeList.get(position));
			return convertView;
		}
	}

	private class Holder {
		public TextView tv_time;
	}

	private void updateData() {
		timeList.clear();
		tv_time.setText(TimeUtils.dateToFormat(calendar));
		if (!TextUtils.isEmpty(binaryTime)) {
			// Example: calls 6 is binary 110; dropping the last digit (bit 0) leaves 11, and
			// reading from the right gives arr[0] 9:30 and arr[1] 10:00. A non-numeric value
			// throws here, and when called from the handler it is caught there.
			String times = Integer.toBinaryString(Integer.parseInt(binaryTime));
			// A single binary digit holds only bit 0, so no slot is listed.
			if (times.length() > 1) {
				times = times.substring(0, times.length() - 1);
				for (int i = 0; i < times.length(); i++) {
					if (times.charAt(times.length() - 1 - i) == '1') {
						timeList.add(arr[i]);
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				dismissDialogFragment();
				String json = msg.obj.toString();
				switch (msg.what) {
				case 1:
					try {
						JSONObject jsonObject = new JSONObject(json);
						String type = jsonObject.optString("type");
						// Both reply types are handled the same way; any other type leaves
						// binaryTime, price, the grid and the date label unchanged.
						if (type.equalsIgnoreCase("CallYuyue")) {
							binaryTime = jsonObject.optString("calls");
							price = jsonObject.optString("price");
							updateData();
						} else if (type.equalsIgnoreCase("GroupCallYuyue")) {
							binaryTime = jsonObject.optString("calls");
							price = jsonObject.optString("price");
							updateData();
						}
					} catch (Exception e) {
						// Bad JSON, or a calls value that updateData cannot parse, ends here and
						// shows an empty grid for the current date.
						binaryTime = null;
						updateData();
					}
					break;

				default:
					break;
				}
			}
		}
	};

	private void getData(String date) {
		showDialogFragment("");
		Message message = handler.obtainMessage();
		message.what = 1;
		// When both did and gid are empty, no request is sent.
		if (!TextUtils.isEmpty(did)) {
			requestData(Request.Method.GET,
					"http://203.0.113.10/query/doctor/call/" + uuid + "/" + did + "/" + date, null, message);
		} else if (!TextUtils.isEmpty(gid)) {
			requestData(Request.Method.GET, "http://203.0.113.10/query/group/call/" + uuid + "/" + gid + "/" + date,
					null, message);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		// A failed request clears the slots, so the grid does not keep the previous day's times
		// under the new date label.
		binaryTime = null;
		updateData();
	}
}
