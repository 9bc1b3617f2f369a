/*
 * Shows short toast messages, either the platform's default toast or one built from an app layout.
 * The resource-id overload resolves its text and passes it to the CharSequence overload, which
 * picks the style by the flag.
 */
package com.pelbetia.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import zjtr.client.android.R;

/**
 * 使用提供的上下文对象以一种较好的样式显示一个Toast对象
 * 
 */
public class ToastUtil {
	/**
	 * 
	 * @param context 上下文对象
	 * @title (显示提示信息)
	 * @param text
	 * @param isCustom是否使用自定义样式
	 */
	public static void show(Context context,CharSequence text, boolean isCustom) {
		if (isCustom){
			showCurstom(context, text);
		}else{
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * 重载方法，传递一个字符串资源ID
	 */
	public static void show(Context context,int resId, boolean isCustom) {
		// getText keeps any styling in the resource, and an unknown id throws before any toast is
		// made.
		show(context, context.getResources().getText(resId), isCustom);
	}
	
	/**
	 * 
	 * @title (自定义样式显示文本)
	 * @param text
	 */
	private static void showCurstom(Context context,CharSequence text) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View layout = inflater.inflate(R.layout.common_toast_layout,null);
	    TextView tvToast = (TextView)layout.findViewById(R.id.tvForToast);    
		tvToast.setText(text);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		 //垂直居中显示，不让会正上方显示
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); 
		// A toast made with the constructor has no view of its own, so show would fail unless
		// setView runs first.
		toast.setView(layout);
		toast.show();
	}
}
