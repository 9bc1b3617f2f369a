/*
 * Builds a home screen with a title bar menu button, shortcut views that each open an activity, an
 * auto-scrolling banner pager and an auto-scrolling vertical pager of question messages.
 * onCreateView sets up the views, then sends two GET requests, each tagged with a message what
 * constant. handler dispatches on that tag to build the banner pager or the question pager. The
 * banner's page dots in tips follow the pager through onPageSelected, using a modulo. getListener
 * supplies a callback that switches the menu icon depending on the reply count in sqliteManager.
 */
package com.pelbetia.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelbetia.activity.AdvertisesUserDetailActivity;
import com.pelbetia.activity.AskDoctorSubmitActivity;
import com.pelbetia.activity.BaseActivity;
import com.pelbetia.activity.ChineseCyclopediaActivity;
import com.pelbetia.activity.ConstitutionSelfActivity;
import com.pelbetia.activity.FamousDoctorActivity;
import com.pelbetia.activity.FreeDoctorActivity;
import com.pelbetia.activity.GroupListActivity;
import com.pelbetia.activity.HerbalistMsgActivity;
import com.pelbetia.activity.PavilionOfRegimenActivity;
import com.pelbetia.adapter.SlideQuestionAdapter;
import com.pelbetia.adapter.SlidingContentAdapter;
import com.pelbetia.info.AdvertisesUserInfo;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.ImageLoaderUtils;
import com.pelbetia.utils.TextContentUtils;
import com.pelbetia.view.autoscrollviewpager.AutoScrollViewPager;
import com.pelbetia.view.verticalviewpager.AutoScrollVerticalViewPager;

import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

@SuppressLint("ValidFragment")
public class SlidingContentFragment2 extends BaseFragment implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	
	private View view;

	private AutoScrollViewPager viewpager;
	private AutoScrollVerticalViewPager verticalViewPager;
	private ImageView iv_ask_doctor, iv_banner;
	private TextView iv_myt, iv_zdzk, iv_zyj, iv_ysg, iv_tzzc, iv_zyzx, iv_zybk;
	/**
	 * Banner page views. Each copy is a fixed banner_04 image followed by one view per
	 * advertisement, and copies are repeated until there are at least 5 views.
	 */
	private List<View> imgs;

	private LinearLayout ll_viewgroup;
	/**
	 * One dot per distinct page, so repeated copies share dots.
	 */
	private ImageView[] tips;

	private TextView tv_title;
	private ImageView iv_back;

	private SlidingLeftFragment.OnChangeUpdateListener updateListener = null;

	/**
	 * Message what tags that tell handler which reply arrived.
	 */
	private static final int advertises_user = 1;
	private static final int ask_doctor_classfication = 2;

	/**
	 * Each call makes and stores a new listener. Its update swaps iv_back between left_menu (reply
	 * count 0) and left_menu2 (any other count), so it needs onCreateView to have run first.
	 */
	public SlidingLeftFragment.OnChangeUpdateListener getListener() {
		updateListener = new SlidingLeftFragment.OnChangeUpdateListener() {

			@Override
			public void update() {
				if (sqliteManager.getReplyCount() == 0) {
					iv_back.setBackgroundResource(R.drawable.left_menu);
				} else {
					iv_back.setBackgroundResource(R.drawable.left_menu2);
				}
			}
		};

		return updateListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_content2, null);
		// Views are found before the requests go out, because handler writes to them when the
		// replies arrive.
		initView(view);
		initData();
		getQuestionData();
		return view;
	}

	private void initView(View view) {
		viewpager = (AutoScrollViewPager) view.findViewById(R.id.viewpager);
		verticalViewPager = (AutoScrollVerticalViewPager) view.findViewById(R.id.vertical_viewpager);
		ll_viewgroup = (LinearLayout) view.findViewById(R.id.ll_viewgroup);
		iv_back = (ImageView) view.findViewById(R.id.iv_back);
		// Starts with the plain menu icon; the update listener may switch it later.
		iv_back.setBackgroundResource(R.drawable.left_menu);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("示例诊所");
		iv_myt = (TextView) view.findViewById(R.id.iv_myt);
		iv_myt.setOnClickListener(this);
		iv_zdzk = (TextView) view.findViewById(R.id.iv_zdzk);
		iv_zdzk.setOnClickListener(this);
		iv_zyj = (TextView) view.findViewById(R.id.iv_zyj);
		iv_zyj.setOnClickListener(this);
		iv_ysg = (TextView) view.findViewById(R.id.iv_ysg);
		iv_ysg.setOnClickListener(this);
		iv_ask_doctor = (ImageView) view.findViewById(R.id.iv_ask_doctor);
		iv_ask_doctor.setOnClickListener(this);
		iv_tzzc = (TextView) view.findViewById(R.id.iv_tzzc);
		iv_tzzc.setOnClickListener(this);
		iv_zyzx = (TextView) view.findViewById(R.id.iv_zyzx);
		iv_zyzx.setOnClickListener(this);
		iv_zybk = (TextView) view.findViewById(R.id.iv_zybk);
		iv_zybk.setOnClickListener(this);
		iv_banner = (ImageView) view.findViewById(R.id.iv_banner);
		iv_banner.setOnClickListener(this);
	}

	private void initData() {
		getImageUrls();
	}

	private void initViewpager(List<AdvertisesUserInfo> list) {
		// Once advertisements arrive, the static iv_banner is hidden in favour of the pager.
		iv_banner.setVisibility(View.GONE);
		viewpager.setVisibility(View.VISIBLE);
		viewpager.setInterval(4000);
		viewpager.setDirection(AutoScrollViewPager.RIGHT);
		viewpager.setCycle(true);
		viewpager.startAutoScroll();
		viewpager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_CYCLE);

		imgs = new ArrayList<View>();// 每页显示的图片
		addImages(list);
		// jiabei counts the copies added to imgs. With 1 advertisement each copy is 2 views, so 3
		// copies give 6 views, jiabei 3 and 6/3 = 2 dots. With none, jiabei reaches 5 with 1 dot.
		// With 4 or more there is a single copy.
		int jiabei = 1;
		while (imgs.size() < 5) {
			jiabei++;
			addImages(list);
		}
		viewpager.setAdapter(new SlidingContentAdapter(imgs));
		// The starting index is a multiple of imgs.size(). tips.length divides that size, so the
		// index falls on dot 0, which matches the dot preset as selected below.
		viewpager.setCurrentItem(imgs.size() * 1000);// 设置当前页面为第几项
		viewpager.setOnPageChangeListener(this);
		// imgs.size()/jiabei equals the views per copy, which is 1 plus the number of
		// advertisements.
		tips = new ImageView[imgs.size() / jiabei];
		for (int i = 0; i < imgs.size() / jiabei; i++) {
			// 创造点点
			ImageView imageView = new ImageView(mActivity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(TextContentUtils.Dp2Px(getActivity(), 3), 0, 0, 0);
			imageView.setLayoutParams(params);
			tips[i] = imageView;
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.first_top_selected);
			} else {
				tips[i].setBackgroundResource(R.drawable.first_top_normal);
			}
			ll_viewgroup.addView(imageView);
		}
	}

	private void addImages(List<AdvertisesUserInfo> list) {

		// Every copy opens with this fixed image, which opens FreeDoctorActivity just like
		// iv_banner.
		ImageView img = new ImageView(mActivity);
		img.setBackgroundResource(R.drawable.banner_04);
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, FreeDoctorActivity.class);
				startActivity(intent);
			}
		});
		imgs.add(img);
		for (int i = 0; i < list.size(); i++) {
			// Each advertisement gets its own view inflated from fragment_content_image. pic_nomal
			// is passed as the default drawable, and the loaded bitmap is set when loading
			// completes.
			final ImageView imageView = (ImageView) getActivity()
					.getLayoutInflater().inflate(
							R.layout.fragment_content_image, null);

			ImageLoaderUtils.displayImage(list.get(i).image, imageView,
					R.drawable.pic_nomal, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							imageView.setImageBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

			// The detail page address is built from the advertisement's _id and passed to
			// AdvertisesUserDetailActivity as "url".
			final String urlString = "http://203.0.113.10/advertises/html/"
					+ list.get(i)._id;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转页面
					Intent intent = new Intent(getActivity(),
							AdvertisesUserDetailActivity.class);
					intent.putExtra("url", urlString);
					getActivity().startActivity(intent);
				}
			});
			imgs.add(imageView);
		}
	}

	private void getImageUrls() {
		// The progress dialog shown here is dismissed at the top of handler.
		showDialogFragment(null, "");
		String url = "http://203.0.113.10/advertises/user/";
		Message message = handler.obtainMessage();
		message.what = advertises_user;
		requestData(Request.Method.GET, url, null, message);
	}
	
	private void initQuestionPager(){
		verticalViewPager.setVisibility(View.VISIBLE);
		// The adapter receives the list object current at this moment. handler replaces the list
		// just before calling this.
		verticalViewPager.setAdapter(new SlideQuestionAdapter(list, getActivity()));
		verticalViewPager.setInterval(4000);
		verticalViewPager.setDirection(AutoScrollVerticalViewPager.RIGHT);
		verticalViewPager.setCycle(true);
		verticalViewPager.startAutoScroll();
		verticalViewPager.setSlideBorderMode(AutoScrollVerticalViewPager.SLIDE_BORDER_MODE_CYCLE);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed for both reply types, before any detach check.
			dismissDialogFragment();
			String response = msg.obj.toString();
			switch (msg.what) {
			case advertises_user:
				// 解析获取数据
				Object adObject = onHandleErrorMessage(ParserManager
						.getadvertisesUser(response));
				// When the parse yields null or the fragment is detached, initViewpager is
				// skipped, so iv_banner stays as it was and no dots are built.
				if (adObject == null || getActivity() == null || !isAdded()) {
					return;
				}
				initViewpager((List<AdvertisesUserInfo>) adObject);

				break;

			case ask_doctor_classfication:
				
				// This branch also stops when the activity is finishing.
				if (getActivity() == null || getActivity().isFinishing()
						|| !isAdded()) {
					return;
				}
				// The reply is checked through the host's onHandleErrorMessage, so the host must
				// be a BaseActivity for this cast.
				Object object = ((BaseActivity) getActivity())
						.onHandleErrorMessage(ParserManager
								.getAskDoctorListParser(response));
				if (object == null) {
					return;
				}

				// Replaces the field wholesale with the parsed messages rather than adding to it.
				list = (List<AskDoctorMessageInfo>) object;
				
				initQuestionPager();

				break;
			}
		}
	};
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		setImageBackground(position);
	}

	private void setImageBackground(int selectItems) {
		// The page position is folded into a dot index. With 2 dots, position 2001 selects dot 1.
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems % tips.length) {
				tips[i].setBackgroundResource(R.drawable.first_top_selected);
			} else {
				tips[i].setBackgroundResource(R.drawable.first_top_normal);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_myt:

			Intent intent = new Intent(mActivity, FamousDoctorActivity.class);
			startActivity(intent);

			break;
		case R.id.iv_zdzk:
			// iv_zdzk and iv_zyj open the same GroupListActivity and differ only in the "title"
			// extra.
			Intent intent11 = new Intent(mActivity, GroupListActivity.class);
			intent11.putExtra("title", "重点科室");
			startActivity(intent11);
			break;
		case R.id.iv_zyj:

			Intent intent2 = new Intent(mActivity, GroupListActivity.class);
			intent2.putExtra("title", "中医街");
			startActivity(intent2);

			break;
		case R.id.iv_ysg:
			Intent intent3 = new Intent(mActivity, PavilionOfRegimenActivity.class);
			startActivity(intent3);
			break;
		case R.id.iv_ask_doctor:
			Intent intent4 = new Intent(mActivity, AskDoctorSubmitActivity.class);
			intent4.putExtra("flag", 1);
			startActivity(intent4);
			break;
		case R.id.iv_tzzc:
			Intent intent5 = new Intent(mActivity, ConstitutionSelfActivity.class);
			startActivity(intent5);
			break;
		case R.id.iv_zyzx:
			Intent intent6 = new Intent(mActivity, HerbalistMsgActivity.class);
			startActivity(intent6);
			break;
		case R.id.iv_zybk:
			Intent intent7 = new Intent(mActivity, ChineseCyclopediaActivity.class);
			startActivity(intent7);
			break;
		case R.id.iv_back:
			// Opens the sliding side menu held by the host activity.
			mActivity.mSlidingMenu.showMenu();
			break;
		case R.id.iv_banner:
			Intent intent1 = new Intent(mActivity, FreeDoctorActivity.class);
			startActivity(intent1);
			break;

		}

	}
	
	
	/**
	 * Messages for the vertical pager. It is empty until the ask_doctor_classfication reply
	 * replaces it.
	 */
	List<AskDoctorMessageInfo> list = new ArrayList<AskDoctorMessageInfo>();
	private void getQuestionData(){
		String url = "http://203.0.113.10/query/messages/classfication/all/all";
		Message msg = handler.obtainMessage();
		msg.what = ask_doctor_classfication;
		// This request goes through the activity's requestData rather than the fragment's. The
		// message is still obtained from this fragment's handler and tagged
		// ask_doctor_classfication.
		mActivity.requestData(Request.Method.GET, url, null,msg);
	}
	
}
