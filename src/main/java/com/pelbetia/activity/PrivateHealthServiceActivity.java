/*
 * Builds a health-service summary screen with four sections: personal info, questionnaire, latest
 * report and constitution record. Each section is filled by its own GET request. onCreate reads
 * the intent extras type, did, gid and sub_type, then builds the views with the summary fields
 * hidden and fires the requests. Each request passes requestData a Message from the shared
 * handler, and its what flag tells the handler which parser and view updater to run on the
 * response text in msg.obj. An empty type selects the vipservice endpoints and hides the
 * questionnaire, while a non-empty type selects familyservice and loads it.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.pelbetia.activity2.HealthEvaluationActivity;
import com.pelbetia.activity2.HealthRecordPersonaldataActivity;
import com.pelbetia.activity2.HealthRecordSomaActivity;
import com.pelbetia.activity2.PathographyActivity;
import com.pelbetia.activity2.ReportAnalyzeActivity;
import com.pelbetia.fragment.VipHealthServiceFragment;
import com.pelbetia.fragment.VipHealthServiceQuestionFragment;
import com.pelbetia.info.AskPagersInfo;
import com.pelbetia.info.PhysicalChangesInfo;
import com.pelbetia.info.ReportAnalyzeInfo;
import com.pelbetia.info.VipPersonalInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ToastUtil;

import java.io.Serializable;
import java.util.List;

import zjtr.client.android.R;

public class PrivateHealthServiceActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Tags on the Message of each request so the single handler can route the response. The four
	 * values must stay distinct or one section's data would reach another's parser.
	 */
	private static final int tizhi_flag=1;
	private static final int report_flag=2;
	private static final int info_flag=3;
	private static final int quesiton_flag=4;
	
	private TextView tv_title;
	private ImageView iv_back;
	private ImageView iv_home;
	
	private RelativeLayout rl_info;
	private LinearLayout ll_info_fragment;
	private LinearLayout ll_info_fragment2;
	private TextView tv_name_title;
	private TextView tv_sex_title;
	private TextView tv_age_title;
	private Button bt_perfect_info;
	private LinearLayout rl_info_reply;
	private TextView tv_infos;
	
	private LinearLayout ll_question;
	private ImageView iv_question_bottom;
	private Button bt_question;
	
	private LinearLayout rl_report;
	private TextView tv_report;
	private Button bt_report;
	private TextView tv_report_reply;
	
	private RelativeLayout rl_tizhi;
	private TextView tv_tizhi;
	
	/**
	 * Starts as an empty object so onClick can read personalInfo.name before the info response
	 * arrives; setInfoData replaces it with the first parsed record.
	 */
	private VipPersonalInfo personalInfo=new VipPersonalInfo();
	
	/**
	 * onCreate overwrites this with getStringExtra, which yields null when the extra is absent.
	 * TextUtils.isEmpty treats null and "" alike, so both choose the vipservice path.
	 */
	private String type="";
	private String did;
	private String gid;
	private String sub_type="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Extras are read before initView because initView uses type to decide whether the
		// questionnaire section is shown.
		type=getIntent().getStringExtra("type");
		did=getIntent().getStringExtra("did");
		gid=getIntent().getStringExtra("gid");
		sub_type=getIntent().getStringExtra("sub_type");
		setContentView(R.layout.activity_vip_health_service);
		initView();
		initData();
	}
	
	private void initView()
	{
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("健康服务");
		iv_back=(ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		iv_home=(ImageView) findViewById(R.id.iv_home);
		iv_home.setOnClickListener(this);
		// activityCount comes from BaseActivity; the home button appears only when it is at least
		// 3 or exactly -1.
		if(activityCount>=3||activityCount==-1)
		{
			iv_home.setVisibility(View.VISIBLE);
		}
		
		// rl_info gets no click listener here; setInfoData attaches it only once a record exists,
		// so the toggle never opens an empty fragment container.
		rl_info=(RelativeLayout) findViewById(R.id.rl_info);
		ll_info_fragment=(LinearLayout) findViewById(R.id.ll_info_fragment);
		ll_info_fragment.setVisibility(View.GONE);
		ll_info_fragment2=(LinearLayout) findViewById(R.id.ll_info_fragment2);
		ll_info_fragment2.setVisibility(View.GONE);
		tv_name_title=(TextView) findViewById(R.id.tv_name_title);
		tv_sex_title=(TextView) findViewById(R.id.tv_sex_title);
		tv_age_title=(TextView) findViewById(R.id.tv_age_title);
		bt_perfect_info=(Button) findViewById(R.id.bt_perfect_info);
		bt_perfect_info.setOnClickListener(this);
		rl_info_reply=(LinearLayout) findViewById(R.id.rl_info_reply);
		rl_info_reply.setOnClickListener(this);
		tv_infos=(TextView) findViewById(R.id.tv_infos);
		
		// Like rl_info, ll_question only becomes clickable in the handler once a saved answer
		// exists.
		ll_question=(LinearLayout) findViewById(R.id.ll_question);
		if(TextUtils.isEmpty(type))
		{
			ll_question.setVisibility(View.GONE);
		}else
		{
			ll_question.setVisibility(View.VISIBLE);
		}
		bt_question=(Button) findViewById(R.id.bt_question);
		bt_question.setOnClickListener(this);
		iv_question_bottom=(ImageView) findViewById(R.id.iv_question_bottom);
		
		rl_report=(LinearLayout) findViewById(R.id.rl_report);
		rl_report.setOnClickListener(this);
		tv_report=(TextView) findViewById(R.id.tv_report);
		bt_report=(Button) findViewById(R.id.bt_report);
		bt_report.setOnClickListener(this);
		tv_report_reply=(TextView) findViewById(R.id.tv_report_reply);
		
		tv_tizhi=(TextView) findViewById(R.id.tv_tizhi);
		rl_tizhi=(RelativeLayout) findViewById(R.id.rl_tizhi);
		rl_tizhi.setOnClickListener(this);
		
		// These stay hidden until setInfoData or setBaoGaoData decides what to show, so no
		// half-filled labels appear while requests are pending.
		tv_name_title.setVisibility(View.GONE);
		tv_sex_title.setVisibility(View.GONE);
		tv_age_title.setVisibility(View.GONE);
		bt_perfect_info.setVisibility(View.GONE);
		tv_report.setVisibility(View.INVISIBLE);
		bt_report.setVisibility(View.GONE);
	}
	
	/**
	 * The requests run independently, and their responses may come back in any order; each is
	 * handled by its flag, not by arrival order.
	 */
	private void initData()
	{
		getInfoData();
		getReportData();
		getTizhi();
		if(!TextUtils.isEmpty(type))
		{
			getQuestionData();
		}
	}
	
	/**
	 * Reads personalInfo at call time, so it must run after setInfoData has replaced it.
	 * commitAllowingStateLoss lets the commit go through even after state has been saved, and the
	 * transaction may then be lost on restore.
	 */
	public void replaceFragment()
    {
    	FragmentManager fm=getSupportFragmentManager();
    	FragmentTransaction ft=fm.beginTransaction();
    	VipHealthServiceFragment fragment=new VipHealthServiceFragment();
    	Bundle bundle=new Bundle();
    	bundle.putSerializable("info", personalInfo);
    	fragment.setArguments(bundle);
    	ft.replace(R.id.ll_info_fragment, fragment, fragment.getClass().getSimpleName());
    	ft.commitAllowingStateLoss();
    }
	
	/**
	 * The cast requires the parsed list to be a Serializable implementation at runtime, or it
	 * throws ClassCastException.
	 */
	public void replaceFragment2(List<AskPagersInfo> mlist,String answers)
    {
    	FragmentManager fm=getSupportFragmentManager();
    	FragmentTransaction ft=fm.beginTransaction();
    	VipHealthServiceQuestionFragment fragment=new VipHealthServiceQuestionFragment();
    	Bundle bundle=new Bundle();
    	bundle.putSerializable("list", (Serializable) mlist);
    	bundle.putString("answer", answers);
    	fragment.setArguments(bundle);
    	ft.replace(R.id.ll_info_fragment2, fragment, fragment.getClass().getSimpleName());
    	ft.commitAllowingStateLoss();
    }
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Opening the questionnaire needs a loaded personal record with a non-empty name. If
			// both did and gid are set, only did is sent. Request code 30 ties the result back to
			// getQuestionData in onActivityResult.
			case R.id.bt_question://问卷
				if(TextUtils.isEmpty(personalInfo.name))
				{
					ToastUtil.show(mContext, "请先完善基本信息", true);
				}else
				{
					Intent txwj_Intent = new Intent(mContext, PrivateHealthServiceQuestionActivity.class);
					if(!TextUtils.isEmpty(did))
					{
						txwj_Intent.putExtra("did", did);
					}else if(!TextUtils.isEmpty(gid))
					{
						txwj_Intent.putExtra("gid", gid);
					}
					txwj_Intent.putExtra("_id", personalInfo._id);
					txwj_Intent.putExtra("sub_type", sub_type);
					startActivityForResult(txwj_Intent, 30);
				}
				break;
			case R.id.rl_info:
				if(ll_info_fragment.getVisibility()==View.VISIBLE)
				{
					ll_info_fragment.setVisibility(View.GONE);
				}else
				{
					ll_info_fragment.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.bt_perfect_info://基本信息
				Intent infoIntent=new Intent(mContext, HealthRecordPersonaldataActivity.class);
				infoIntent.putExtra("health_type", type);
				startActivityForResult(infoIntent, 10);
				break;
			case R.id.rl_info_reply://信息回复
				Intent reply=new Intent(mContext, HealthEvaluationActivity.class);
				reply.putExtra("health_type", type);
				startActivity(reply);
				break;
			case R.id.ll_question:
				if(ll_info_fragment2.getVisibility()==View.VISIBLE)
				{
					ll_info_fragment2.setVisibility(View.GONE);
				}else
				{
					ll_info_fragment2.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.bt_report://病历
				Intent intent=new Intent(mContext,PathographyActivity.class);
				intent.putExtra("service_type", type);
				startActivityForResult(intent, 20);
				break;
			case R.id.rl_report://报告分析
				Intent report=new Intent(mContext, ReportAnalyzeActivity.class);
				report.putExtra("service_type", type);
				startActivity(report);
				break;
			case R.id.rl_tizhi://体质记录
				Intent tizhiIntent=new Intent(mContext,HealthRecordSomaActivity.class);
				tizhiIntent.putExtra("health_type", type);
				startActivity(tizhiIntent);
				break;
			case R.id.iv_home:
				screenManager.backMainActivity();
				break;
			case R.id.iv_back:
				finish();
				break;
		}
	}

	
	/**
	 * Only result code 100 from the matching child reloads a section; any other result leaves the
	 * screen unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode==10&&resultCode==100)
		{
			getInfoData();
		}else if(requestCode==20&&resultCode==100)
		{
			getReportData();
		}else if(requestCode==30&&resultCode==100)
		{
			getQuestionData();
		}
	}
	
	private void getTizhi()
	{
		Message message=handler.obtainMessage();
		message.what=tizhi_flag;
		// The constitution record uses the same endpoint whatever the type.
		requestData(Request.Method.GET, "http://203.0.113.10/testrecords/"+uuid, null, message);
	}
	
	private void getInfoData()
	{
		Message message=handler.obtainMessage();
		message.what=info_flag;
		if(TextUtils.isEmpty(type))
		{
			requestData(Request.Method.GET, "http://203.0.113.10/query/vipservice/latest_health/"+uuid, null, message);
		}else
		{
			requestData(Request.Method.GET, "http://203.0.113.10/query/familyservice/latest_health/"+uuid, null, message);
		}
		
	}
	
	private void getReportData()
	{
		Message message=handler.obtainMessage();
		message.what=report_flag;
		if(TextUtils.isEmpty(type))
		{
			requestData(Request.Method.GET, "http://203.0.113.10/query/vipservice/latest_baogao/"+uuid, null, message);
		}else
		{
			requestData(Request.Method.GET, "http://203.0.113.10/query/familyservice/latest_baogao/"+uuid, null, message);
		}
	}
	
	private void getQuestionData()
	{
		// With uuid u1, did d7 and sub_type s, the path ends in
		// get_ask_pager_answer/u1/doctor/d7/s. With neither did nor gid set, it ends after the
		// uuid.
		String url="http://203.0.113.10/users/get_ask_pager_answer/"+uuid;
		
		if(!TextUtils.isEmpty(did))
		{
			url+="/doctor/"+did+"/"+sub_type;
		}else if(!TextUtils.isEmpty(gid))
		{
			url+="/group/"+gid+"/"+sub_type;
		}
		Message msg=handler.obtainMessage();
		msg.what=quesiton_flag;
		requestData(Request.Method.GET, url, null, msg);
	}
	
	private Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Responses that arrive after the activity starts finishing are dropped, so views of a
			// closing screen are not touched.
			if(isFinishing())
			{
				return;
			}
			dismissDialogFragment();
			// Every request's message must carry a non-null obj, or toString throws here.
			String result=msg.obj.toString();
			switch (msg.what)
			{
				case tizhi_flag:
					Object physicalParser=ParserManager.getPhysicalParser(result);
					// Only a non-null value returned by onHandleErrorMessage is treated as the
					// parsed list.
					physicalParser=onHandleErrorMessage(physicalParser);
					if (physicalParser!=null)
					{
						List<PhysicalChangesInfo> list=(List<PhysicalChangesInfo>) physicalParser;
						if (list.size()!=0)
						{
							String tizhi=list.get(0).tizhi;
							// The length check keeps substring(2) in range. For example,
							// "xxBalanced" becomes "Balanced" and is appended after the label
							// already in tv_tizhi; a two-character value appends nothing.
							if (!TextUtils.isEmpty(tizhi)&&tizhi.length()>=2)
							{
								tizhi=tizhi.substring(2);
								tv_tizhi.append(tizhi);
							}
						}
					}
					break;
				case quesiton_flag:
					Object list=ParserManager.getAskPackagesAnswerData(result);
					list=onHandleErrorMessage(list);
					if(list!=null)
					{
						// The parser's result is read as a pair: index 0 is the question list and
						// index 1 is the answer string.
						List<Object> mlist=(List<Object>) list;
						List<AskPagersInfo> askPagersInfos=(List<AskPagersInfo>) mlist.get(0);
						String answer=(String) mlist.get(1);
						// No saved answer shows the fill-in button. A saved answer hides the
						// button, shows the expand arrow and makes the section toggle the answer
						// fragment.
						if(TextUtils.isEmpty(answer))
						{
							bt_question.setVisibility(View.VISIBLE);
							iv_question_bottom.setVisibility(View.GONE);
						}else
						{
							bt_question.setVisibility(View.GONE);
							iv_question_bottom.setVisibility(View.VISIBLE);
							ll_question.setOnClickListener(PrivateHealthServiceActivity.this);
							replaceFragment2(askPagersInfos, answer);
						}
					}
					break;
				case report_flag:
					Object reportAnalyzeParser=ParserManager.getReportAnalyzeList(result);
					reportAnalyzeParser=onHandleErrorMessage(reportAnalyzeParser);
					if (reportAnalyzeParser!=null)
					{
						setBaoGaoData(reportAnalyzeParser);
					}
					break;
				case info_flag:
					Object privateDoctorHealthInfo=ParserManager.getPrivateDoctorHealthInfo(result);
					privateDoctorHealthInfo=onHandleErrorMessage(privateDoctorHealthInfo);
					if (privateDoctorHealthInfo!=null)
					{
						setInfoData(privateDoctorHealthInfo);
					}
					break;
			}
		}
	};
	
	/**
	 * Only the first record is used. Name, sex and age are appended after whatever label text the
	 * views already hold.
	 */
	private void setInfoData(Object privateDoctorHealthInfo)
	{
		List<VipPersonalInfo> list=(List<VipPersonalInfo>) privateDoctorHealthInfo;
		if (list.size()!=0)
		{
			personalInfo=list.get(0);
			bt_perfect_info.setVisibility(View.GONE);
			tv_name_title.append(personalInfo.name);
			tv_name_title.setVisibility(View.VISIBLE);
			tv_sex_title.append("");
			// equalsIgnoreCase on the literal handles a null sex, and any value other than female,
			// including null, shows the second label.
			if("female".equalsIgnoreCase(personalInfo.sex))
			{
				tv_sex_title.append("女");
			}else
			{
				tv_sex_title.append("男");
			}
			tv_sex_title.setVisibility(View.VISIBLE);
			tv_age_title.append(personalInfo.age);
			tv_age_title.setVisibility(View.VISIBLE);
			rl_info.setOnClickListener(this);
			replaceFragment();
			tv_infos.setVisibility(View.VISIBLE);
			// An empty suggestion list shows the waiting text; otherwise the element at index 0 is
			// shown.
			if(personalInfo.suglist.size()==0)
			{
				tv_infos.setText("等待回复");
			}else
			{
				tv_infos.setText(personalInfo.suglist.get(0).content);
			}
		}else
		{
			// With no record, the button leading to the personal-data screen (request code 10)
			// appears and the reply text is cleared.
			bt_perfect_info.setVisibility(View.VISIBLE);
			tv_infos.setVisibility(View.VISIBLE);
			tv_infos.setText("");
		}
	}
	
	/**
	 * Shows the first report's content and, as its reply, the last element of infos. For example,
	 * with three replies index 2 is shown. With no report, only the case-history button is shown.
	 */
	private void setBaoGaoData(Object reportAnalyzeParser)
	{
		List<ReportAnalyzeInfo> list=(List<ReportAnalyzeInfo>) reportAnalyzeParser;
		if (list.size()!=0)
		{
			ReportAnalyzeInfo info=list.get(0);
			tv_report.setVisibility(View.VISIBLE);
			tv_report.setText(info.content);
			bt_report.setVisibility(View.GONE);
			tv_report_reply.setVisibility(View.VISIBLE);
			if(info.infos.size()==0)
			{
				tv_report_reply.setText("等待回复");
			}else
			{
				tv_report_reply.setText(info.infos.get(info.infos.size()-1).content);
			}
		}else
		{
			bt_report.setVisibility(View.VISIBLE);
		}
	}
}
