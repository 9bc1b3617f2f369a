package com.pelbetia.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelbetia.adapter.AskDoctorExpertAdapter;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.parse.ParserManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 调养医生：养生保健科的医生，点开看医生详情
 */
public class HealthPlanFragment2 extends BaseFragment implements View.OnClickListener {

	// 与方案页“选择医生”打开的科室相同
	private static final String CATEGORY = "养生保健";

	private ListView lv;
	private LinearLayout ll_public_error_data, ll_public_no_data;
	private AskDoctorExpertAdapter adapter;
	private List<AskDoctorExpertInfo> list = new ArrayList<AskDoctorExpertInfo>();

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
				return;
			}
			Object obj = onHandleErrorMessage(ParserManager.getAskDoctorExpertParser(msg.obj.toString()));
			if (obj == null) {
				showView(ll_public_error_data);
				return;
			}
			list.clear();
			list.addAll((List<AskDoctorExpertInfo>) obj);
			adapter.setData(list, CATEGORY);
			showView(list.size() == 0 ? ll_public_no_data : lv);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_health_plan2, container, false);
		lv = (ListView) v.findViewById(R.id.lv);
		ll_public_error_data = (LinearLayout) v.findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		ll_public_no_data = (LinearLayout) v.findViewById(R.id.ll_public_no_data);
		adapter = new AskDoctorExpertAdapter(getActivity(), list, CATEGORY);
		lv.setAdapter(adapter);
		getData();
		return v;
	}

	private void getData() {
		try {
			Message message = handler.obtainMessage();
			requestData(Request.Method.GET,
					"http://203.0.113.10/query/doctors/category/" + URLEncoder.encode(CATEGORY, "utf-8"), null,
					message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showView(View view) {
		ll_public_error_data.setVisibility(view == ll_public_error_data ? View.VISIBLE : View.GONE);
		ll_public_no_data.setVisibility(view == ll_public_no_data ? View.VISIBLE : View.GONE);
		lv.setVisibility(view == lv ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		if (isAdded()) {
			showView(ll_public_error_data);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_public_error_data) {
			showView(lv);
			getData();
		}
	}
}
