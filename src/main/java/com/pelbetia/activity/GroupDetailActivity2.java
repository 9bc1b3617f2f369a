/*
 * Shows a group's detail screen: its organisation, area, brief, skills, image, doctors, consult
 * price, latest news title and the user's usable order. Setup reads a serialized GroupExpertInfo
 * and a gid from the intent, builds the views, then fills them from that info, or, when it is
 * absent, requests the group info by gid and fills them once that reply arrives. Every request
 * goes through requestData with a Message from the shared handler, and its what code picks the
 * parser and view update for the reply. Replies can land in any order and write info, list, price
 * and mInfo, so what a tap on the consult row does depends on which replies have arrived.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelbetia.application.MyStringRequest;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.GroupDetailNewsInfo;
import com.pelbetia.info.GroupDoctorInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.info.UseOrderMessageInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.ToastUtil;
import com.pelbetia.view.CollapsibleTextView;
import com.pelbetia.view.MyListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import zjtr.client.android.R;

public class GroupDetailActivity2 extends BaseActivity implements
		View.OnClickListener {
	private TextView tv_orgnization, tv_area, tv_title, tv_money;
	private CollapsibleTextView tv_brief, tv_skill;
	private ImageView iv_brief, iv_jiantou1, iv_jiantou2, iv_group_image,
			iv_back, iv_pay_solution;
	private MyListView mlv;
	/**
	 * Null until the intent carries it or the flag1 reply builds it; the consult, private-service
	 * and phone actions read it.
	 */
	private GroupExpertInfo info = null;
	private LinearLayout ll_zixun, ll_yuyue, ll_phone, ll_private_service;
	/**
	 * Goes into every request URL; getUnitData skips its request when this is empty or null, but
	 * the news and price requests do not check it.
	 */
	private String gid = "";
	private TextView tv_news;
	private String title = "重点科室";
	/**
	 * The handler replaces this reference, and the adapter reads the field on each call, so
	 * notifyDataSetChanged alone shows the new doctors.
	 */
	private List<GroupDoctorInfo> list = new ArrayList<GroupDoctorInfo>();
	/**
	 * The what codes of handler messages; each request tags its Message with one so the handler
	 * knows which parser to use.
	 */
	private static final int flag1 = 1;
	private MyAdapter adapter;
	private static final int group_doctors_flag = 2;
	private static final int zixun_price_flag = 3;
	private static final int msg_order = 4;
	private static final int news_flag = 5;
	private String productValue = "";
	/**
	 * Stays empty until the price reply sets it; the consult tap uses emptiness to choose between
	 * a toast and the payment screen.
	 */
	private String price = "";
	/**
	 * Set from the usable-order reply; its _id, status and msgstatus decide where a consult tap
	 * leads.
	 */
	private UseOrderMessageInfo mInfo;
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Replies that arrive after the screen is finishing are dropped so no view of a
			// closing screen is touched.
			if (!isFinishing()) {
				dismissDialogFragment();
				// The reply body is taken from obj as text and handed to the parser chosen by the
				// what code below.
				String json = msg.obj.toString();
				switch (msg.what) {
					case flag1:
						dismissDialogFragment();
						// A null result from onHandleErrorMessage ends this case without changing
						// any view.
						Object obj_doctor = onHandleErrorMessage(ParserManager.getAskDoctorInfoExpertParser(json));
						if (obj_doctor != null) {
							AskDoctorExpertInfo doctorInfo = (AskDoctorExpertInfo) obj_doctor;
								info = new GroupExpertInfo();
								info.uuid = doctorInfo.uuid;
								info.updatetime = doctorInfo.updatetime;
								info.orgnization = doctorInfo.orgnization;
								info.area = doctorInfo.area;
								info.brief = doctorInfo.brief;
								info.skill = doctorInfo.skill;
								info.family = doctorInfo.family;
								info.family_weekprice = doctorInfo.family_weekprice;
								info.family_monthprice = doctorInfo.family_monthprice;
								info.family_yearprice = doctorInfo.family_yearprice;
								info.family_start = doctorInfo.family_start;
								info.family_end = doctorInfo.family_end;
								info.callenable = doctorInfo.callenable;
								// Running initData again with info now set rebinds the views and
								// sends the doctor, price and order requests; it cannot loop back
								// here because the else branch is skipped.
								initData();
						}
						break;
					case group_doctors_flag:
						dismissDialogFragment();
						Object obj_group = onHandleErrorMessage(ParserManager.getGroupDoctorParser(json));

						if (obj_group != null) {
							list = (List<GroupDoctorInfo>) obj_group;
							adapter.notifyDataSetChanged();
						}
						break;
					case zixun_price_flag:
						try {
							JSONObject jsonObject = new JSONObject(json);
							productValue = jsonObject.optString("_id");
							if (TextUtils.isEmpty(productValue)) {
								productValue = "";
							}
							price = jsonObject.optString("price");
							// The reply price is divided by 100 before display, e.g. "12345" gives
							// 123.45 and shows ￥123.45, while "5000" gives 50 and "#.##" shows
							// ￥50. A missing or non-numeric price throws, the catch leaves
							// tv_money as it was, but the price field keeps the raw text.
							float priceYuan = (float) (Float.parseFloat(price) / 100.0);

							tv_money.setText("￥" + new DecimalFormat("#.##")
									.format(priceYuan));
						} catch (Exception e) {

						}
						break;
					case msg_order:
						dismissDialogFragment();
						Object obj_order = onHandleErrorMessage(ParserManager.getUseOrderMessageParser(json));
						// The pay-solution icon is visible only when an order parsed and its uid
						// is non-empty; every other case hides it.
						if (obj_order == null) {
							iv_pay_solution.setVisibility(View.GONE);
						}else{
							mInfo = (UseOrderMessageInfo) obj_order;
							if (TextUtils.isEmpty(mInfo.uid)){
								iv_pay_solution.setVisibility(View.GONE);
							}else {
								iv_pay_solution.setVisibility(View.VISIBLE);
							}
						}
						break;
					case news_flag:
						Object obj_news = onHandleErrorMessage(ParserManager
								.getNewsInfoData(json));
						if (obj_news != null) {
							List<GroupDetailNewsInfo> mlist = (List<GroupDetailNewsInfo>) obj_news;
							// Only the title of the first news item is shown; an empty list leaves
							// the text unchanged.
							if (mlist.size() != 0) {
								tv_news.setText(mlist.get(0).title);
							}
						}
						break;

				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_detail2);
		info = (GroupExpertInfo) getIntent().getSerializableExtra("info");
		gid = getIntent().getStringExtra("gid");
		// initView must come first because initData writes to the views it looks up.
		initView();
		initData();
		// The news request depends only on gid, so it runs whether or not info came with the
		// intent.
		getNewsData();
	}

	private void initView() {
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		// activityCount comes from BaseActivity; the home button is shown only when it is at least
		// 3 or exactly -1.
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
		tv_title.setText(title);
		tv_orgnization = (TextView) findViewById(R.id.tv_orgnization);
		tv_area = (TextView) findViewById(R.id.tv_area);
		iv_brief = (ImageView) findViewById(R.id.iv_brief);
		tv_brief = (CollapsibleTextView) findViewById(R.id.tv_brief);
		tv_skill = (CollapsibleTextView) findViewById(R.id.tv_skill);
		iv_jiantou1 = (ImageView) findViewById(R.id.iv_jiantou1);
		iv_jiantou1.setOnClickListener(this);
		iv_jiantou2 = (ImageView) findViewById(R.id.iv_jiantou2);
		iv_jiantou2.setOnClickListener(this);
		iv_group_image = (ImageView) findViewById(R.id.iv_image);
		mlv = (MyListView) findViewById(R.id.mlv);

		ll_zixun = (LinearLayout) findViewById(R.id.ll_zixun);
		ll_zixun.setOnClickListener(this);
		tv_money = (TextView) findViewById(R.id.tv_money);
		iv_pay_solution = (ImageView) findViewById(R.id.iv_pay_solution);
		ll_yuyue = (LinearLayout) findViewById(R.id.ll_yuyue);
		ll_yuyue.setOnClickListener(this);
		ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
		ll_phone.setOnClickListener(this);
		ll_private_service = (LinearLayout) findViewById(R.id.ll_private_service);
		ll_private_service.setOnClickListener(this);

		tv_news = (TextView) findViewById(R.id.tv_news);
		tv_news.setOnClickListener(this);

	}

	/**
	 * Each call sets a fresh adapter and item listener, so calling it twice, as the flag1 reply
	 * does, just replaces them.
	 */
	private void initData() {
		adapter = new MyAdapter();
		mlv.setAdapter(adapter);
		mlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				AskDoctorExpertInfo expertInfo = new AskDoctorExpertInfo();
				// position indexes whatever list holds at tap time; only title, name,
				// organisation, skill and brief are passed on to the doctor screen.
				expertInfo.title = list.get(position).title;
				expertInfo.name = list.get(position).name;
				expertInfo.orgnization = list.get(position).orgnization;
				expertInfo.skill = list.get(position).skill;
				expertInfo.brief = list.get(position).brief;
				Intent intent = new Intent(mContext, DoctorExpertInfoActivity.class);
				intent.putExtra("info", expertInfo);
				startActivity(intent);
			}
		});
		// 图片地址后附带更新时间作为版本号
		if (info != null) {
			tv_orgnization.setText(info.orgnization);
			ImageLoaderUtils.displayImage("http://images.example/" + info.uuid
					+ "?" + info.updatetime, iv_group_image,
					R.drawable.pic_nomal);
			ImageLoaderUtils.displayImage(info.bphoto, iv_brief, new ColorDrawable(Color.TRANSPARENT));
			tv_area.setText(info.area);
			tv_brief.setContent(info.brief);
			tv_skill.setContent(info.skill);
			// These three requests need info, so they only run on this branch; without info,
			// getUnitData fetches it and its reply calls initData again.
			getquerygroupdoctor(info.uuid);
			getZixunPrice();
			getChargeInfo();
		} else {
			getUnitData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.ll_yuyue:
				// The subscribe screen opens only when isStartLogin(true) returns false.
				if (!isStartLogin(true)) {
					Intent intent = new Intent(mContext,
							SubscribeSelectActivity.class);
					intent.putExtra("groupinfo", info);
					startActivity(intent);
				}
				break;
			case R.id.tv_news:
				Intent intent4 = new Intent(mContext,
						GroupDetailNewsActivity.class);
				intent4.putExtra("gid", gid);
				intent4.putExtra("tag", 1);
				startActivity(intent4);
				break;
			case R.id.iv_jiantou1:
				tv_brief.requestLayout();
				break;
			case R.id.iv_jiantou2:
				tv_skill.requestLayout();
				break;
			case R.id.ll_private_service:
				if (!isStartLogin(true)) {
					// The service opens only when info exists and family equals "true", ignoring
					// case; otherwise a toast is shown.
					if (info != null && "true".equalsIgnoreCase(info.family)) {
						Intent intent = new Intent(mContext, GroupPrivateServiceActivity.class);
						intent.putExtra("groupInfo", info);
						startActivity(intent);
					} else {
						ToastUtil.show(mContext, "该科室未开通此项服务", true);
					}
				}
				break;
			case R.id.ll_zixun:
			// With a usable order holding an _id: status "new" opens question submission with
			// request code 3; "inprocess" shows a toast when msgstatus is "new", opens chat when
			// it is "assign", and does nothing otherwise; any other status opens chat. Without
			// one, an empty price shows a toast, else the payment list opens with request code 2.
			if (mInfo!=null&&!TextUtils.isEmpty(mInfo._id)){
				if ("new".equalsIgnoreCase(mInfo.status)){
					Intent intent = new Intent(mContext, AskGroupSubmitActivity.class);
					intent.putExtra("flag", 2);
					intent.putExtra("payid", mInfo._id);
					intent.putExtra("groupid", info.uuid);
					intent.putExtra("title", title);
					startActivityForResult(intent, 3);
				}else if ("inprocess".equalsIgnoreCase(mInfo.status)){
					if ("new".equalsIgnoreCase(mInfo.msgstatus)) {
						ToastUtil.show(mContext, "您的问题正在审核中...", true);
					} else if ("assign".equalsIgnoreCase(mInfo.msgstatus)) {
						Intent intent = new Intent(mContext, ChatActivity.class);
						intent.putExtra("msgId", mInfo.msgid);
						if ("gquestion"
								.equalsIgnoreCase(mInfo.type)) {
							intent.putExtra("isGroup", true);
						} else {
							intent.putExtra("isGroup", false);
						}
						startActivity(intent);
					}
				}else{
					Intent intent = new Intent(mContext, ChatActivity.class);
					intent.putExtra("msgId", mInfo.msgid);
					if ("gquestion"
							.equalsIgnoreCase(mInfo.type)) {
						intent.putExtra("isGroup", true);
					} else {
						intent.putExtra("isGroup", false);
					}
					startActivity(intent);
				}
			}else{
				if (TextUtils.isEmpty(price)){
					ToastUtil.show(mContext, "未设置价格", true);
				}else{
					Intent intent = new Intent(mContext, PaymentListActivity.class);
					intent.putExtra("gid", gid);
					intent.putExtra("f_type", 2);
					startActivityForResult(intent, 2);
				}
			}
				break;
			case R.id.ll_phone:
				if (!isStartLogin(true)) {
					if (info != null && "true".equalsIgnoreCase(info.callenable)) {
						Intent intent = new Intent(mContext, TelephonyActivity.class);
						intent.putExtra("groupInfo", info);
						startActivity(intent);
					} else {
						ToastUtil.show(mContext, "该科室未开通此项服务", true);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		// resultCode is ignored; any returned data shows the icon at once, and the order is
		// queried again after 300 ms either way so mInfo picks up the new order.
		if (requestCode==2){
			if (data!=null) {
				iv_pay_solution.setVisibility(View.VISIBLE);
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getChargeInfo();
				}
			}, 300);
		}else if (requestCode==3){
			if (data!=null){
				// Updating the local order means the next consult tap shows the under-review toast
				// without a new query; mInfo is set here because request 3 only starts when it is
				// non-null.
				mInfo.status="inprocess";
				mInfo.msgstatus="new";
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Any failed request only closes the progress dialog; the switch has no case for a
		// particular what code, so no view is reset.
		dismissDialogFragment();
		switch (MyStringRequest.msgOf(error).what) {

			default:
				break;
		}

	}

	private void getNewsData() {
		String url = "http://203.0.113.10/query/groups/news/studio/" + gid;
		Message message = handler.obtainMessage();
		message.what = news_flag;
		requestData(Request.Method.GET, url, null, message);
	}

	// 重点科室详情
	public String getUnitData() {
		// Requests only for an unfinished screen, a non-empty gid and a logged-in user; it returns
		// "" on every path.
		if (!isFinishing() && !TextUtils.isEmpty(gid) && isLogin) {
			Message message = handler.obtainMessage();
			message.what = flag1;
			requestData(Request.Method.GET, "http://203.0.113.10/group/getinfo/" + gid,
					null, message);
		}
		return "";
	}

	// 重点科室下的所有医生
	private void getquerygroupdoctor(String id) {
		if (!isFinishing() && !TextUtils.isEmpty(id) && isLogin) {
			// Only this request shows the progress dialog; the handler closes it when any reply
			// arrives.
			showDialogFragment("");
			Message message = handler.obtainMessage();
			message.what = group_doctors_flag;
			requestData(Request.Method.GET, "http://203.0.113.10/query/vipgroupdoctor/" + id,
					null, message);
		}

	}

	// 获取移动问诊价格
	private void getZixunPrice() {
		Message message = handler.obtainMessage();
		message.what = zixun_price_flag;
		requestData(Request.Method.GET, "http://203.0.113.10/query/product/question/group/" + gid,
				null, message);
	}

	// 查询用户订单中是否有权限，以及权限内容
	private void getChargeInfo() {
		// uuid is an inherited field; the reply is parsed into mInfo under msg_order.
		String url = "http://203.0.113.10/query/order/usable/gquestion/" + uuid + "/" + gid;
		Message msg = handler.obtainMessage();
		msg.what = msg_order;
		requestData(Request.Method.GET, url, null, msg);
	}

	/**
	 * Draws one row per entry in list; getItem returns null and getItemId returns 0, so position
	 * is the only way to reach a doctor.
	 */
	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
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
			// A recycled row view is reused, but its child views are looked up and rebound on
			// every call.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.activity_group_detail_item, parent, false);
			}
			GroupDoctorInfo groupDoctorInfo = list.get(position);
			ImageView iv_image = (ImageView) convertView
					.findViewById(R.id.iv_image);
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tv_hospital = (TextView) convertView
					.findViewById(R.id.tv_hospital);
			TextView tv_doctorType = (TextView) convertView
					.findViewById(R.id.tv_doctorType);

			// The image URL appends updatetime, so a changed doctor record gets a new URL.
			ImageLoaderUtils.displayImage("http://images.example/"
					+ groupDoctorInfo.uuid + "?" + groupDoctorInfo.updatetime,
					iv_image, R.drawable.pic_nomal);
			tv_name.setText(groupDoctorInfo.name);
			tv_doctorType.setText(groupDoctorInfo.title);
			tv_hospital.setText(groupDoctorInfo.orgnization);
			return convertView;
		}

	}
}
