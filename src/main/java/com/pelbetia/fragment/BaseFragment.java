/*
 * Gives fragments a shared way to fetch data: requestData sends a request whose body reaches the
 * caller's Handler through the Message, while failures come back to onErrorResponse here. A
 * progress dialog from showDialogFragment is closed by both onHandleErrorMessage and
 * onErrorResponse.
 */
package com.pelbetia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelbetia.activity.SlideMenuActivity;
import com.pelbetia.application.ApiParams;
import com.pelbetia.application.MyStringRequest;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.manager.SPManager;
import com.pelbetia.manager.SqliteManager;
import com.pelbetia.utils.ToastUtil;

import java.util.Map;

/**
 * 基类Fragment：请求数据、进度框、错误处理
 */
public class BaseFragment extends Fragment implements Response.ErrorListener {

	/** 所在的主界面；在其他界面中时为 null */
	public SlideMenuActivity mActivity;
	public SqliteManager sqliteManager;
	/**
	 * Only the most recently shown dialog is tracked, so showing a second one replaces this
	 * reference.
	 */
	private ProgressDialogFragment fragment;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SlideMenuActivity) {
			mActivity = (SlideMenuActivity) activity;
		}
		sqliteManager = SqliteManager.getInstance(activity);
	}

	/** manager 为 null 时用本 Fragment 的 FragmentManager */
	public DialogFragment showDialogFragment(FragmentManager manager, String msg) {
		fragment = new ProgressDialogFragment();
		fragment.setMessage(msg);
		fragment.show(manager != null ? manager : getFragmentManager(), "");
		return fragment;
	}

	public void dismissDialogFragment() {
		if (fragment != null) {
			// dismissAllowingStateLoss lets the dialog close even after the fragment's state has
			// been saved.
			fragment.dismissAllowingStateLoss();
		}
	}

	public void requestData(int method, String url, final Map<String, String> paramsMap, Message message) {
		// getActivity must be non-null here, so the fragment has to be attached when a request is
		// made.
		final SharedPreferences prefrences = getActivity().getSharedPreferences(SPManager.sp_name,
				Context.MODE_PRIVATE);
		MyStringRequest stringRequest = new MyStringRequest(method, url, this, message) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The session key is read when Volley asks for headers, so the value stored at
				// send time is used; a missing key sends an empty string.
				return new ApiParams().with("x-etcm-sid", prefrences.getString("login_sessionkey", ""));
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// A null map falls back to the base request's parameters.
				return paramsMap != null ? paramsMap : super.getParams();
			}
		};
		RequestManager.addRequest(stringRequest);
	}

	/**
	 * 关闭加载框；若返回的是错误信息则返回null，否则原样返回
	 */
	public Object onHandleErrorMessage(Object object) {
		dismissDialogFragment();
		if (object instanceof ErrorInfo) {
			return null;
		}
		return object;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		dismissDialogFragment();
		if (getActivity() != null && !getActivity().isFinishing()) {
			ToastUtil.show(getActivity(), "获取数据失败", true);
		}
	}
}
