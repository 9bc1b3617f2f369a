/*
 * Area picker that fetches its own province-to-city map at construction and passes the current map
 * to the parent's two-argument showAsDropDown on each show. A reply replaces the map only when the
 * parser returns a Map, so a failed or unparseable reply leaves the earlier map in place.
 */
package com.pelbetia.popupwindow;

import android.view.View;
import android.widget.TextView;
import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.application.RequestManager;
import com.pelbetia.parse.ParserManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 名医堂的地区选择框：和 GroupPopupWindow3 一样的省份、城市选择，地区由自己从服务器取
 * (query/doctorareas). The context must be a BaseActivity.
 */
public class GroupPopupWindow2 extends GroupPopupWindow3 {

	/**
	 * Empty until the first successful reply; a LinkedHashMap keeps the order of an empty start.
	 */
	private Map<String, List<String>> areas = new LinkedHashMap<String, List<String>>();

	public GroupPopupWindow2(Context context, TextView textView) {
		super(context, textView);
		getAreas();
	}

	@Override
	public void showAsDropDown(View anchor) {
		// 地区还没取到时再取一次，这次先显示空的选择框
		if (areas.size() == 0) {
			getAreas();
		}
		// With an empty map the window opens with empty lists; it shows the fetched areas from the
		// next show after the reply arrives.
		showAsDropDown(anchor, areas);
	}

	private void getAreas() {
		BaseActivity activity = (BaseActivity) context;
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Object object = ParserManager.getDoctorAreas(response);
				if (object instanceof Map) {
					// Swaps the reference; a window that is already open keeps its old lists until
					// it is shown again.
					areas = (Map<String, List<String>>) object;
				}
			}
		};
		// No error listener is given, so a failed request leaves the map empty and the next show
		// requests it again.
		StringRequest request = activity.getStringRequest(Method.GET,
				"http://203.0.113.10/query/doctorareas", listener, null);
		RequestManager.addRequest(request);
	}
}
