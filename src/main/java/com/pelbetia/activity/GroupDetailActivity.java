/*
 * Shows a group's details, either from a GroupExpertInfo passed in the intent or, when that is
 * absent, by fetching it by gid. All three network calls (group info, latest news title, clinic
 * designation) post their results to one Handler, told apart by msg.what 1, 2 and 3, and each
 * parse result passes through the overridden onHandleErrorMessage. The text views open further
 * screens carrying info or gid; the right button, shown only when tag is 1, designates this group
 * as the user's clinic and on success returns result code 10 and finishes.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.pelbetia.info.ErrorInfo;
import com.pelbetia.info.GroupDetailNewsInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 组织详情界面
 */
public class GroupDetailActivity extends BaseActivity implements View.OnClickListener{

	private ImageView iv_back;
	private TextView tv_title;
	private ImageView iv_group_image;
	private TextView tv_orgnization;
	private TextView tv_area;
	private TextView tv_zhensuo;
	private TextView tv_tese;
	private TextView tv_zhuanjia;
	private TextView tv_news;
	private TextView tv_private;
	private ImageView iv_zyj;
	private GroupExpertInfo info = null;
	/**
	 * Group id; taken from the intent and replaced by info.uuid whenever info is present.
	 */
	private String gid = "";
	/**
	 * 1 shows the designate-clinic button.
	 */
	private int tag = 0;
	private Button bt_right;
	private TextView tv_kefu; 
	private String title = "中医街";
	/**
	 * Counts taps on the private-service entry made before info had loaded; the handler's case 1
	 * opens that screen once info arrives and resets it.
	 */
	private int clickcount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are read before initView because it uses tag to show or hide the right button.
		tag = getIntent().getIntExtra("tag", 0);
		info = (GroupExpertInfo) getIntent().getSerializableExtra("info");
		gid = getIntent().getStringExtra("gid");
		setContentView(R.layout.activity_group_detail);
		initView();
		initData();
		// Runs after initData so gid already holds info.uuid when info was passed in.
		getNewsData();
	}
	
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(title);
		bt_right  = (Button) findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);
		bt_right.setText("指定诊所");
		if (tag == 1) {
			bt_right.setVisibility(View.VISIBLE);
		}else {
			bt_right.setVisibility(View.GONE);
		}
		iv_group_image = (ImageView) findViewById(R.id.iv_image);
		tv_orgnization = (TextView) findViewById(R.id.tv_orgnization);
		tv_area = (TextView) findViewById(R.id.tv_area);
		tv_zhensuo = (TextView) findViewById(R.id.tv_zhensuo);
		tv_zhensuo.setOnClickListener(this);
		tv_tese = (TextView) findViewById(R.id.tv_tese);
		tv_tese.setOnClickListener(this);
		tv_zhuanjia = (TextView) findViewById(R.id.tv_zhuanjia);
		tv_zhuanjia.setOnClickListener(this);
		tv_kefu=(TextView) findViewById(R.id.tv_kefu);
		tv_kefu.setOnClickListener(this);
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {// 大于三级界面显示回到第一个页面的按钮
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				screenManager.backMainActivity();
			}
		});
		
		iv_zyj = (ImageView) findViewById(R.id.iv_zyj);
		tv_news = (TextView) findViewById(R.id.tv_news);
		tv_news.setOnClickListener(this);
		tv_private = (TextView) findViewById(R.id.tv_private);
		tv_private.setOnClickListener(this);
	}
	
	private void initData() {
		// A vip value of "true", in any letter case, shows private service instead of customer
		// service.
		if ("true".equalsIgnoreCase(vip)) {
			tv_private.setVisibility(View.VISIBLE);
			tv_kefu.setVisibility(View.GONE);
		}else {
			tv_private.setVisibility(View.GONE);
			tv_kefu.setVisibility(View.VISIBLE);
		}
		
		if (info != null) {
			tv_orgnization.setText(info.orgnization);
			// updatetime goes into the query string, so the image URL changes whenever the group
			// is updated.
			ImageLoaderUtils.displayImage("http://images.example/" + info.uuid + "?" + info.updatetime, iv_group_image, 
					R.drawable.pic_nomal);
			tv_area.setText(info.area);
			ImageLoaderUtils.displayImage(info.bphoto, iv_zyj, R.drawable.zhongyijie);
			gid = info.uuid;
		}else {
			// Without info the group is fetched; the handler then calls initData again with the
			// loaded info.
			getGroupData(gid);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:// 后退按钮
			finish();
			break;
		case R.id.tv_news:
			Intent intent = new Intent(mContext, GroupDetailNewsActivity.class);
			intent.putExtra("gid", gid);
			intent.putExtra("tag", 0);
			startActivity(intent);
			break;
		case R.id.tv_zhensuo:
			intent = new Intent(mContext, GroupZhensuoDetailActivity.class);
			intent.putExtra("info", info);
			intent.putExtra("title", "诊所信息");
			startActivity(intent);
			break;
		case R.id.tv_tese:
			intent = new Intent(mContext, GroupZhensuoDetailActivity.class);
			intent.putExtra("info", info);
			intent.putExtra("title", "特色服务");
			startActivity(intent);
			break;
		case R.id.tv_zhuanjia:
			intent = new Intent(mContext, GroupZhuanjiaDetailActivity.class);
			intent.putExtra("info", info);
			intent.putExtra("title", "专家介绍");
			startActivity(intent);
			break;
		case R.id.tv_kefu:
			intent = new Intent(mContext, AskGroupSubmitActivity.class);
			intent.putExtra("title", "客服咨询");
			intent.putExtra("flag", 1);
			intent.putExtra("groupid", gid);
			startActivity(intent);
			break;
		case R.id.tv_private:
			// Opening the private-service screen needs info, so the tap is deferred until the
			// group data response arrives.
			if (info == null) {
				// 信息未加载完，加载完成后再跳转
				clickcount++;
				showDialogFragment("");
			}else {
				intent = new Intent(mContext, GroupDetailPrivateServiceActivity.class);
				intent.putExtra("gid", gid);
				intent.putExtra("info", info);
				startActivity(intent);
			}
			break;
		case R.id.bt_right:
			setClinicData();
			break;
		default:
			break;
		}
	}

	@Override
	public Object onHandleErrorMessage(Object object) {
		dismissDialogFragment();
		if (object != null && object instanceof ErrorInfo) {
			if ("E0100071".equalsIgnoreCase(((ErrorInfo)object).code)) {
				ToastUtil.show(mContext, "已经有指定的诊所，不能再指定!", true);
			}
			object = null;
		}
		return object;
		
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Results arriving after finish() are ignored; msg.obj is read with toString before
			// the switch, for every case.
			if (isFinishing()) {
				return;
			}
			dismissDialogFragment();
			Object object = null;
			String msgStr = msg.obj.toString();
			switch (msg.what) {
			case 1:
				object = onHandleErrorMessage(ParserManager.getGroupExpertDetailParser(msgStr));
				if(object != null){
					info = (GroupExpertInfo) object;
					initData();
				}
				// Opens the deferred private-service screen after a tap made during loading, only
				// if info is now set.
				if (clickcount != 0 && info != null) {
					clickcount = 0;
					Intent intent = new Intent(mContext, GroupDetailPrivateServiceActivity.class);
					intent.putExtra("gid", gid);
					intent.putExtra("info", info);
					startActivity(intent);
				}
				break;
			case 2:
				object = onHandleErrorMessage(ParserManager.getNewsInfoData(msgStr));
				if(object != null){
					List<GroupDetailNewsInfo> mlist = (List<GroupDetailNewsInfo>) object;
					// The first news item's title replaces the text only when the list is
					// non-empty.
					if (mlist.size() != 0) {
						tv_news.setText(mlist.get(0).title);
					}
				}
				break;
			case 3:
				object = onHandleErrorMessage(ParserManager.getSubmitParser(msgStr));
				// The submit parser's result is compared with "true"; on success result code 10
				// tells the caller a clinic was designated.
				if(object != null && "true".equalsIgnoreCase(object.toString())){
					ToastUtil.show(mContext, "指定诊所成功", true);
					setResult(10);
					finish();
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void setClinicData(){
		showDialogFragment("");
		// POSTs the user uuid and the group gid; the reply is handled as what 3.
		String url = "http://203.0.113.10/" + "users/save_base_family";
		Message message = handler.obtainMessage();
		message.what = 3;
		Map<String, String> map = new HashMap<String, String>();
		map.put("uuid", uuid);
		map.put("gid", gid);
		requestData(Method.POST, url, map, message);
	}
	
	private void getNewsData(){
		// what 2 puts the first returned news title on tv_news.
		String url = "http://203.0.113.10/" + "query/groups/news/street/" + gid;
		Message message = handler.obtainMessage();
		message.what = 2;
		requestData(Method.GET, url, null, message);
	}
	
	public String getGroupData(String groupid){
		// Requests group info only when the screen is live, the id is non-empty and the user is
		// logged in; otherwise nothing is sent. The return value is always an empty string.
		if (!isFinishing()) {
			if (!TextUtils.isEmpty(groupid)) {
				if (isLogin) {
					Message message = handler.obtainMessage();
					message.what = 1;
					requestData(Method.GET, "http://203.0.113.10/" + "group/getinfo/" + groupid, null, message);
				}
			}
		}
		return "";
	}
	
}
