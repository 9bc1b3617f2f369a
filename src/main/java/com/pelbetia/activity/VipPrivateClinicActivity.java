/*
 * Shows a pull-to-refresh list of private clinics for the current user and puts an invitation-code
 * step in front of it. When the inherited vip flag is "true", the list refreshes by itself after a
 * short delay. Otherwise a dialog asks for a code, which is posted to the server; on success it is
 * stored in preferences and vip becomes "true". Both requests pass a Message from the shared
 * handler to requestData, and its what value picks the parser: 1 for the clinic list, 2 for the
 * code check. A failed or empty list request falls back to the tap-to-retry empty view.
 */
package com.pelbetia.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelbetia.adapter.VipPrivateClinicAdapter;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.PrivateClinicInfo;
import com.pelbetia.manager.SPManager;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zjtr.client.android.R;

public class VipPrivateClinicActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener{

	private TextView tv_empty;
	private ImageView iv_back;
	private TextView tv_title;
	private Button bt_right;
	private PullToRefreshListView mPullRefreshListView;
	private ListView listview;
	/**
	 * Rows behind the adapter; item clicks index into this list, so it is refilled in the same
	 * step as adapter.setData.
	 */
	private List<PrivateClinicInfo> list = new ArrayList<PrivateClinicInfo>();
	private VipPrivateClinicAdapter adapter = null;
	private EditText et_visit;
	private Button bt_cancel;
	private Button bt_sure;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_private_clinic);
		initView();
	}
	
	private void initView() {
		// 主页
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// The home icon is only made visible here, when at least three activities are counted or
		// the count is -1; it is never hidden in this class.
		if (activityCount>=3 || activityCount==-1) {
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
		tv_title.setText("私人诊所");
		bt_right = (Button) findViewById(R.id.bt_right);
		bt_right.setVisibility(View.GONE);
		bt_right.setOnClickListener(this);
		bt_right.setText("选择诊所");
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Only pull-down refresh is enabled, so getData always reloads the whole list and there is
		// no paging.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listview = mPullRefreshListView.getRefreshableView();
		// 滑动到页尾时自动会调
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				
			}
		});
		mPullRefreshListView.setOnRefreshListener(this);
		adapter = new VipPrivateClinicAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(mContext, GroupDetailActivity.class);
				// Positions are shifted by one to skip the header row that the pull-to-refresh
				// list places before the items, so the first clinic arrives as position 1.
				intent.putExtra("info", list.get(position-1).group);
				intent.putExtra("title", "中医街");
				intent.putExtra("gid", list.get(position-1).uuid);
				startActivity(intent);
			}
		});
		
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		tv_empty.setOnClickListener(this);
		// vip is compared as a string, so null or any value other than "true" in any case leads to
		// the code dialog. onRefresh, and through it getData, is the only path to the list
		// request.
		if("true".equalsIgnoreCase(vip)){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullRefreshListView.onRefreshingStart();
				}
			}, 400);
		}else{
			showCursomDialog();
			
			// Keeps a way back to the code dialog on screen, because bt_right reopens it while vip
			// is "false".
			bt_right.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_empty:
			tv_empty.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mPullRefreshListView.onRefreshingStart();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_right:
			// Only "false" in any case reopens the dialog; every other value, including null,
			// opens the group picker.
			if("false".equalsIgnoreCase(vip)){
				showCursomDialog();
			}else{
				Intent intent = new Intent(mContext, GroupListActivity.class);
				intent.putExtra("title", "中医街");
				intent.putExtra("tag", 1);
				// The request code is not checked later; onActivityResult reacts only to result
				// code 10.
				startActivityForResult(intent, 0);
			}
			

			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 10){
			tv_empty.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mPullRefreshListView.onRefreshingStart();
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies that arrive after the activity starts finishing are dropped, so views are
			// not touched.
			if(!isFinishing()){
				mPullRefreshListView.onRefreshComplete();
				dismissDialogFragment();
				String response = msg.obj.toString();
				switch (msg.what) {
				case 1:
					Object obj = onHandleErrorMessage(ParserManager.getVipPrivateClinicData(response));
					if (obj == null) {
						tv_empty.setVisibility(View.VISIBLE);
						mPullRefreshListView.setVisibility(View.GONE);
					} else {
						List<PrivateClinicInfo> mList = (List<PrivateClinicInfo>) obj;
						list.clear();
						list.addAll(mList);
						adapter.setData(list);
						
						// An empty reply shows bt_right so the user can pick a clinic; a non-empty
						// one hides it again.
						if(mList.size()==0){
							bt_right.setVisibility(View.VISIBLE);
							tv_empty.setVisibility(View.VISIBLE);
							mPullRefreshListView.setVisibility(View.GONE);
						}else{
							bt_right.setVisibility(View.GONE);
							tv_empty.setVisibility(View.GONE);
							mPullRefreshListView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 2:
					obj = onHandleErrorMessage(ParserManager.getVisitStatusData(response));
					if (obj != null) {
						// Writes the title and the flag to preferences and to the field, so later
						// bt_right taps open the picker instead of the dialog.
						SPManager.putString(prefrences, "login_vip_title", obj.toString());
						SPManager.putString(prefrences, "login_vip", "true");
						vip="true";
						ToastUtil.show(mContext, "邀请码提交成功", true);
						bt_right.setVisibility(View.VISIBLE);
					}else{
						ToastUtil.show(mContext, "邀请码提交失败", true);
					}
					break;
				default:
					break;
				}
			}
		}
	};
	
	@Override
	public Object onHandleErrorMessage(Object object) {
		dismissDialogFragment();
		if (object != null && object instanceof ErrorInfo) {
			object = null;
		}
		return object;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		if(!isFinishing()){
			mPullRefreshListView.onRefreshComplete();
			dismissDialogFragment();
			tv_empty.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.GONE);
		}
	}
	
	private void getData() {
		String url = "http://203.0.113.10/query/vip_free/familydoctors/" + uuid;
		Message msg = handler.obtainMessage();
		msg.what = 1;
		requestData(Method.GET, url, null, msg);
	}
	
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		getData();
	}
	
	private void showCursomDialog(){
		// The cancel button finishes the activity, so a non-VIP user can only reach the list by
		// submitting a code.
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);  
		
		View view = getLayoutInflater().inflate(R.layout.dialog_vip_private_clinic, null);
		et_visit = (EditText) view.findViewById(R.id.et_visit);
		bt_cancel = (Button) view.findViewById(R.id.bt_cancel);
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { 
				dialog.dismiss();
				finish();
			}
		});
		bt_sure = (Button) view.findViewById(R.id.bt_sure);
		bt_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { 
				dialog.dismiss();
				visitData();
			}
		});
		
		dialog.setContentView(view); 
		// Outside touches do not dismiss it; the back key is not blocked here.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	private void visitData(){
		// The code is lowercased and trimmed before the empty check, so "  AbC " is sent as "abc"
		// and input of only spaces is rejected. The dialog has already been dismissed by this
		// point.
		String etVisit = et_visit.getText().toString().toLowerCase().trim();
		if(TextUtils.isEmpty(etVisit)){
			ToastUtil.show(mContext, "邀请码不能为空", true);
		}else{
			showDialogFragment("");
			String url = "http://203.0.113.10/vip/promo";
			Message msg = handler.obtainMessage();
			msg.what = 2;
			Map<String, String> map = new HashMap<String, String>();
			map.put("uuid", uuid);
			map.put("promo",etVisit);
			requestData(Method.POST, url, map, msg);
		}
	}
}
