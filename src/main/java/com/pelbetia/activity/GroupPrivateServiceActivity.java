/*
 * Detail screen for either an expert or a group, chosen by which of the serializable extras
 * "doctorInfo" and "groupInfo" is non-null. initData fills the header from that object and calls
 * getDoctorPakages. The handler feeds the package reply to the adapter and only then calls
 * getDoctorcomment, so the two requests run one after the other. The comment reply either shows
 * the newest comment with a masked name or hides the comment block. Clicks open the full comment
 * list or, after a price check, the pay screen with the same extra.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.pelbetia.adapter.ServicePackageAdapter;
import com.pelbetia.info.AskDoctorExpertInfo;
import com.pelbetia.info.DoctorPackageInfo;
import com.pelbetia.info.GroupExpertInfo;
import com.pelbetia.info.UserCommentInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.ToastUtil;
import com.pelbetia.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 *  
 * 名医工作室和专家的详情页面
 *
 */
public class GroupPrivateServiceActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Message what values that let the single handler tell the comment reply from the package
	 * reply.
	 */
	private final static int comment_flag = 4;
	private final static int doctor_pakages = 5;
	private ImageView iv_back;
	private ImageView iv_image;
	private TextView tv_name,tv_hospital,tv_doctorType;
	private TextView tv_content;
	private TextView tv_title;
	private TextView tv_zuozhen_time;
	private TextView tv_comment_name,tv_comment_value,tv_question_value;
	private Button bt_sure;
	private LinearLayout ll_comment;
	private RelativeLayout rl_comment;
	private MyListView mlv;
	private ServicePackageAdapter adapter;
	private List<DoctorPackageInfo> doclist;
	/**
	 * Filled from intent extras in onCreate; the rest of the screen branches on which one is
	 * non-null.
	 */
	private AskDoctorExpertInfo doctorInfo = null;//专家
	private GroupExpertInfo groupInfo = null;//科室
	private UserCommentInfo userCommentInfo = null;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				String json = msg.obj.toString();
				switch (msg.what) {
				case comment_flag://最新评论
					// The progress dialog shown by getDoctorPakages stays up through the package
					// reply and is dismissed here, after the second request.
					dismissDialogFragment();
					Object object = null;
					if (groupInfo != null) {//科室
						object = onHandleErrorMessage(ParserManager.getFreeGroupParser(json));
					} else if (doctorInfo != null) {//专家
						object = onHandleErrorMessage(ParserManager.getFreeDoctorParser(json));
					}
					if (object != null) {
						List<UserCommentInfo> mList = (List<UserCommentInfo>) object;
						// An empty comment list or a failed parse hides the block; otherwise only
						// the first entry is shown.
						if (mList.size() == 0) {
							ll_comment.setVisibility(View.GONE);
						} else {
							ll_comment.setVisibility(View.VISIBLE);
							userCommentInfo = mList.get(0);
							String value = userCommentInfo.pn;
							// The first three and last three characters are kept around six
							// asterisks, e.g. "13812345678" becomes "138******678"; for a
							// 3-character value the same three appear on both sides, and shorter
							// values show blank.
							if (value.length() >= 3) {
								tv_comment_name.setText(value.substring(0, 3) + "******" + value.substring(value.length()-3, value.length()));
							} else {
								tv_comment_name.setText("");
							}
							tv_comment_value.setText(userCommentInfo.ratecontent);
							tv_question_value.setText(userCommentInfo.question);
						}
					} else {
						ll_comment.setVisibility(View.GONE);
					}
					break;
				case doctor_pakages://专家或者科室的服务套餐
					Object object2 = null;
					if (groupInfo != null) {//科室
						// Both branches use the same package parser; only the request path in
						// getDoctorPakages differs.
						object2 = onHandleErrorMessage(ParserManager.getDoctorPackage(json));
					} else if (doctorInfo != null) {//专家
						object2 = onHandleErrorMessage(ParserManager.getDoctorPackage(json));
					}
					if (object2 != null) {
						List<DoctorPackageInfo> list=(List<DoctorPackageInfo>) object2;
						adapter.setData(list);
					}

					// The comment request is made after every package reply, whether it succeeded
					// or not, and this is what orders the two requests.
					getDoctorcomment();
					break;
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each extra is null when absent, and the casts require senders to pass these types.
		doctorInfo = (AskDoctorExpertInfo) getIntent().getSerializableExtra("doctorInfo");//获取专家
		groupInfo = (GroupExpertInfo) getIntent().getSerializableExtra("groupInfo");//获取科室
		setContentView(R.layout.activity_group_private_service);
		initView();
		initData();
	}

	private void initView() {

		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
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

		iv_image = (ImageView) findViewById(R.id.iv_image);//图片
		tv_name = (TextView) findViewById(R.id.tv_name);//姓名
		tv_hospital = (TextView) findViewById(R.id.tv_hospital);//医院
		tv_doctorType = (TextView) findViewById(R.id.tv_doctorType);//类型:中医主治
		tv_content = (TextView) findViewById(R.id.tv_content);//简介
		
		tv_zuozhen_time = (TextView) findViewById(R.id.tv_zuozhen_time);//坐诊时间
		bt_sure = (Button) findViewById(R.id.bt_sure);//确定
		bt_sure.setOnClickListener(this);
		bt_sure.setVisibility(View.GONE);

		tv_comment_name = (TextView) findViewById(R.id.tv_comment_name);
		tv_comment_value = (TextView) findViewById(R.id.tv_comment_value);//最新评论内容
		tv_question_value = (TextView) findViewById(R.id.tv_question_value);
		ll_comment = (LinearLayout) findViewById(R.id.ll_comment);//最新评论
		// Hidden until a non-empty comment reply arrives.
		ll_comment.setVisibility(View.GONE);
		rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);//查看全部评论
		rl_comment.setOnClickListener(this);

		mlv = (MyListView) findViewById(R.id.mlv);
	}

	private void initData() {
		tv_title.setText("私人中医");
		doclist = new ArrayList<DoctorPackageInfo>();

		if (doctorInfo != null) {//专家的详情
			// The updatetime is added as a query string, so the image URL changes whenever the
			// record's update time changes.
			ImageLoaderUtils.displayImage("http://portal-images.example/" + doctorInfo.uuid + "?" + doctorInfo.updatetime, iv_image, R.drawable.pic_nomal);
			tv_name.setText(doctorInfo.name);
			tv_hospital.setText(doctorInfo.orgnization);
			if (TextUtils.isEmpty(doctorInfo.title)) {
				tv_doctorType.setVisibility(View.GONE);
			} else {
				tv_doctorType.setText(doctorInfo.title);
			}
			tv_content.setText(doctorInfo.skill);
			// Shows the start and end values joined by "-".
			tv_zuozhen_time.setText(doctorInfo.family_start+"-"+doctorInfo.family_end);
			
			//私人服务套餐部分
			adapter = new ServicePackageAdapter(mContext, doctorInfo, doclist);
			mlv.setAdapter(adapter);
		} else if(groupInfo != null){//科室的详情
			ImageLoaderUtils.displayImage("http://portal-images.example/" + groupInfo.uuid + "?" + groupInfo.updatetime, iv_image, R.drawable.pic_nomal);
			tv_name.setText(groupInfo.orgnization);
			tv_hospital.setText(groupInfo.area);
			tv_doctorType.setVisibility(View.GONE);
			tv_content.setVisibility(View.GONE);
			tv_zuozhen_time.setText(groupInfo.family_start+"-"+groupInfo.family_end);
			//私人服务套餐部分
			adapter = new ServicePackageAdapter(mContext, groupInfo, doclist);
			mlv.setAdapter(adapter);
		}

		// Starts the request chain; with neither extra set, getDoctorPakages sends no request.
		getDoctorPakages();
	}
	
	private void getDoctorPakages(){
		showDialogFragment("");
		Message message = handler.obtainMessage();
		message.what = doctor_pakages;
		if (groupInfo != null) {//科室
			// Group and expert packages come from different paths keyed by the object's uuid, and
			// the reply comes back to the handler as doctor_pakages.
			requestData(Method.GET, "http://203.0.113.10/users/group/packs/" + groupInfo.uuid, null, message);
		} else if (doctorInfo != null) {//专家
			requestData(Method.GET, "http://203.0.113.10/users/doctor/packs/" + doctorInfo.uuid, null, message);
		}
	}

	/**
	 * Called from the handler after the package reply; fetches comments by group or doctor uuid,
	 * and the reply comes back as comment_flag.
	 */
	public void getDoctorcomment() {
		Message message = handler.obtainMessage();
		message.what = comment_flag;
		if (groupInfo != null) {//科室
			requestData(Method.GET, "http://203.0.113.10/query/groupmessages/bygid/" + groupInfo.uuid, null, message);
		} else if (doctorInfo != null) {//专家
			requestData(Method.GET, "http://203.0.113.10/query/messages/bydid/" + doctorInfo.uuid, null, message);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.bt_sure://下一步
			{
				boolean isNull=false;
				if (doctorInfo != null) {//专家
					// To continue, at least one of the week, month or year prices must be
					// non-empty; otherwise a toast explains and no screen starts.
					if (TextUtils.isEmpty(doctorInfo.family_weekprice)
							&&TextUtils.isEmpty(doctorInfo.family_monthprice)
							&&TextUtils.isEmpty(doctorInfo.family_yearprice)) {
						isNull=true;
						ToastUtil.show(mContext, "该医生未设置价格", true);
					}
				}else if(groupInfo != null){//科室
					if (TextUtils.isEmpty(groupInfo.family_weekprice)
							&&TextUtils.isEmpty(groupInfo.family_monthprice)
							&&TextUtils.isEmpty(groupInfo.family_yearprice)) {
						isNull=true;
						ToastUtil.show(mContext, "该科室未设置价格", true);
					}
				}
				if (!isNull) {
					intent=new Intent(mContext, GroupPrivateServicePayActivity.class);
					// The pay screen receives the object under the same extra key this screen was
					// started with.
					if (groupInfo != null) {//科室
						intent.putExtra("groupInfo", groupInfo);
					} else if (doctorInfo != null) {//专家
						intent.putExtra("doctorInfo", doctorInfo);
					}
					startActivity(intent);
				}
			}
			break;
		case R.id.rl_comment://查看全部评价
			// The comment list screen gets "did" for an expert or "gid" for a group.
			if (doctorInfo != null) {//专家
				intent = new Intent(mContext, UserCommentActivity.class);
				intent.putExtra("did", doctorInfo.uuid);
				startActivity(intent);
			}else if(groupInfo != null){//科室
				intent = new Intent(mContext, UserCommentActivity.class);
				intent.putExtra("gid", groupInfo.uuid);
				startActivity(intent);
			}
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
