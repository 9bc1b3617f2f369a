/*
 * Two-column area picker: the left list shows the map's keys as provinces, the right one the
 * cities of the selected province. Opening goes through showAsDropDown(anchor, map), which loads
 * the map into the shared lists the adapters read, selects a province from the TextView's text,
 * and then shows the window. Tapping the all-areas entry or a city writes the display text to the
 * TextView, closes the window, and reports a value to the listener.
 */
package com.pelbetia.popupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 地区选择框：左边省份，右边城市。
 * The map comes from ParserManager.getDoctorAreas: "全部地区" first, then each province with its
 * cities, "全部" first. The listener gets "全部地区" or "province-city".
 */
public class GroupPopupWindow3 extends PopupWindow {

	/**
	 * The key for the entry that has no cities and is chosen directly.
	 */
	private static final String ALL_AREAS = "全部地区";

	/**
	 * Protected so that GroupPopupWindow2 can use it to reach its activity.
	 */
	protected Context context;
	private TextView textView;
	private ExpertPopupWindow.OnClickPopupWindowListener listener;

	/**
	 * Replaced on each show; selectProvince reads the cities from it.
	 */
	private Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
	/**
	 * The adapters hold these exact list instances, so they are cleared and refilled, never
	 * reassigned.
	 */
	private List<String> provinceList = new ArrayList<String>();
	private List<String> cityList = new ArrayList<String>();
	/**
	 * Index into provinceList of the province whose cities are shown; its row is highlighted.
	 */
	private int selectedProvince = 0;
	private AreaAdapter provinceAdapter, cityAdapter;

	public GroupPopupWindow3(Context context, TextView textView) {
		super(context);
		this.context = context;
		this.textView = textView;

		View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_area, null);
		ListView lv_province = (ListView) view.findViewById(R.id.lv_province);
		ListView lv_city = (ListView) view.findViewById(R.id.lv_city);
		provinceAdapter = new AreaAdapter(provinceList, true);
		cityAdapter = new AreaAdapter(cityList, false);
		lv_province.setAdapter(provinceAdapter);
		lv_city.setAdapter(cityAdapter);

		lv_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String province = provinceList.get(position);
				if (ALL_AREAS.equals(province)) {
					// 全部地区没有城市，直接选中
					choose(ALL_AREAS, ALL_AREAS);
				} else {
					selectProvince(position);
				}
			}
		});
		lv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// selectedProvince is the province whose cities fill the right list, so it pairs
				// with the tapped city.
				String province = provinceList.get(selectedProvince);
				String city = cityList.get(position);
				// 选"全部"时按钮上显示省份
				choose(city.contains("全部") ? province : city, province + "-" + city);
			}
		});

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 300 dp converted to pixels; at a density of 2.0 this is 600 px.
		setHeight((int) (300 * context.getResources().getDisplayMetrics().density));
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void setOnClickPopupWindowListener(ExpertPopupWindow.OnClickPopupWindowListener listener) {
		this.listener = listener;
	}

	public void showAsDropDown(View anchor, Map<String, List<String>> map) {
		this.map = map;
		provinceList.clear();
		provinceList.addAll(map.keySet());
		// 打开时停在按钮上显示的省份（或其城市所在的省份）
		int index = provinceList.indexOf(textView.getText().toString());
		if (index < 0) {
			for (int i = 0; i < provinceList.size(); i++) {
				if (map.get(provinceList.get(i)).contains(textView.getText().toString())) {
					index = i;
					break;
				}
			}
		}
		// If nothing matches, including an empty map, it falls back to position 0.
		selectProvince(index < 0 ? 0 : index);
		super.showAsDropDown(anchor);
	}

	private void selectProvince(int position) {
		selectedProvince = position;
		cityList.clear();
		// The size check covers an empty map at position 0, and the all-areas entry has no city
		// list, so in both cases the right column stays empty.
		if (position < provinceList.size() && !ALL_AREAS.equals(provinceList.get(position))) {
			cityList.addAll(map.get(provinceList.get(position)));
		}
		// Both lists are redrawn: the province highlight moves and the cities change.
		provinceAdapter.notifyDataSetChanged();
		cityAdapter.notifyDataSetChanged();
	}

	private void choose(String text, String value) {
		textView.setText(text);
		dismiss();
		if (listener != null) {
			listener.onClickPopupWindow(value);
		}
	}

	private class AreaAdapter extends BaseAdapter {
		private List<String> items;
		private boolean isProvince;

		AreaAdapter(List<String> items, boolean isProvince) {
			this.items = items;
			this.isProvince = isProvince;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.popupwindow_item, parent, false);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			tv_name.setText(items.get(position));
			// 选中的省份底色为白色，其余为灰色
			if (isProvince) {
				convertView.setBackgroundColor(position == selectedProvince ? Color.WHITE : Color.parseColor("#eeeeee"));
				tv_name.setTextColor(position == selectedProvince ? Color.parseColor("#3eb859") : Color.parseColor("#333333"));
			}
			return convertView;
		}
	}
}
