/*
 * Shows a drop-down list of strings under an anchor view. Tapping an item writes it onto the given
 * TextView, closes the window, then passes the string to the listener. The adapter reads the
 * caller's list directly and draws in green the entry that matches the TextView's current text.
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

import java.util.List;

import zjtr.client.android.R;

/**
 * 下拉选择框（科室、排序、类别）
 * The list is the caller's own instance and is read each time the window opens, since callers
 * build the window while the list is still empty and fill it later.
 */
public class ExpertPopupWindow extends PopupWindow {

	/** 选中某一项时的回调，地区选择框也用它 */
	public interface OnClickPopupWindowListener {
		void onClickPopupWindow(Object value);
	}

	private Context context;
	/**
	 * Shows the chosen text and is also what the adapter compares against to pick the highlighted
	 * row.
	 */
	private TextView textView;
	private List<String> list;
	private MyAdapter adapter;
	private OnClickPopupWindowListener listener;

	public ExpertPopupWindow(Context context, TextView textView, List<String> list) {
		super(context);
		this.context = context;
		this.textView = textView;
		this.list = list;

		View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_expert, null);
		ListView lv = (ListView) view.findViewById(R.id.lv);
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexes the caller's list directly, which matches the rows because the adapter
				// is refreshed from that same list on every show.
				String value = ExpertPopupWindow.this.list.get(position);
				// 选中的文字写回按钮上，调用方随后读取它
				ExpertPopupWindow.this.textView.setText(value);
				// Dismissing before the callback means the listener runs with the window already
				// closed.
				dismiss();
				if (listener != null) {
					listener.onClickPopupWindow(value);
				}
			}
		});

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable with a background drawable lets a touch outside or the
		// back key close the window.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void setOnClickPopupWindowListener(OnClickPopupWindowListener listener) {
		this.listener = listener;
	}

	@Override
	public void showAsDropDown(View anchor) {
		// Refreshed on each show because the caller may have filled or changed the list since the
		// last one.
		adapter.notifyDataSetChanged();
		// The anchor's width is 0 before it has been laid out, so the window keeps MATCH_PARENT in
		// that case.
		if (anchor.getWidth() > 0) {
			setWidth(anchor.getWidth());
		}
		super.showAsDropDown(anchor);
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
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
			String value = list.get(position);
			tv_name.setText(value);
			// 当前选中项用绿色标出
			if (value.equals(textView.getText().toString())) {
				tv_name.setTextColor(Color.parseColor("#3eb859"));
			} else {
				tv_name.setTextColor(Color.parseColor("#333333"));
			}
			return convertView;
		}
	}
}
