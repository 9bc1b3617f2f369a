/*
 * Base page for article lists split into categories. On create it requests the category names for
 * the subclass's section, builds one radio button per name and checks the first. Each check clears
 * the list and requests page one of that category. Pulling down reloads page one, and pulling up
 * asks for articles older than the last one's updatetime. Replies of all three kinds pass through
 * one Handler and are told apart by what. Every article request carries its category, and replies
 * for a category that is no longer selected are dropped. Tapping a row opens the detail page.
 */
package com.pelbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.info.HerbalistArticleInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.utils.TimeUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import zjtr.client.android.R;

/**
 * 文章列表：中医资讯、中医百科、养生馆共用。上方是分类，下方是所选分类的文章，点开看详情。
 * 子类只给出标题和栏目（服务器按栏目给出分类，栏目名取首页入口的 id：zyzx、zybk、ysg）。
 */
public abstract class HerbalistArticleListActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2, RadioGroup.OnCheckedChangeListener {

	/**
	 * Message codes: the category list, a first page that replaces the list, and a next page that
	 * is appended to it.
	 */
	private static final int WHAT_CATEGORIES = 0;
	private static final int WHAT_REFRESH = 1;
	private static final int WHAT_MORE = 2;

	private ImageView iv_back;
	private TextView tv_title;
	private TextView tv_empty;
	private RadioGroup rg_category;
	private LinearLayout ll_public_error_data, ll_public_no_data;
	private PullToRefreshListView mPullRefreshListView;
	private ListView listview;
	private ArticleAdapter adapter;
	/**
	 * Category names in button order. The button with id i+1 maps to categories.get(i).
	 */
	private List<String> categories = new ArrayList<String>();
	private List<HerbalistArticleInfo> list = new ArrayList<HerbalistArticleInfo>();
	// 当前分类
	private String category;

	/** 标题栏文字 */
	protected abstract String getTitleText();

	/** 栏目，服务器据此给出本页的文章分类 */
	protected abstract String getSection();

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing())
				return;
			// Category replies return here, so the stale-category check below applies only to
			// article pages.
			if (msg.what == WHAT_CATEGORIES) {
				Object obj = onHandleErrorMessage(ParserManager.getHerbalistIndicatorParser(msg.obj.toString()));
				if (obj == null) {
					showView(ll_public_error_data);
				} else {
					setCategories((List<String>) obj);
				}
				return;
			}
			// 已切换到别的分类时，丢弃旧分类的回复
			if (!TextUtils.equals(msg.getData().getString("category"), category))
				return;
			// The spinner is stopped only for replies of the current category. A dropped stale
			// reply therefore cannot end a refresh started for the newly selected category.
			mPullRefreshListView.onRefreshComplete();
			Object obj = onHandleErrorMessage(ParserManager.getHerbalistHealthListParser(msg.obj.toString()));
			if (obj == null) {
				// A failed first page empties the list and shows the error panel. A failed next
				// page keeps the articles already loaded.
				if (msg.what == WHAT_REFRESH) {
					list.clear();
					adapter.notifyDataSetChanged();
					showView(ll_public_error_data);
				}
				return;
			}
			if (msg.what == WHAT_REFRESH) {
				list.clear();
			}
			list.addAll((List<HerbalistArticleInfo>) obj);
			adapter.notifyDataSetChanged();
			// This text is reset on every reply, because setCategories reuses tv_empty for the
			// no-category message.
			tv_empty.setText(R.string.article_category_empty);
			// For example, a first page with 0 articles shows the no-data panel, while a next page
			// with 0 articles after 20 loaded keeps the list visible.
			showView(list.size() == 0 ? ll_public_no_data : mPullRefreshListView);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_herbalist_article_list);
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
		tv_title.setText(getTitleText());
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		rg_category = (RadioGroup) findViewById(R.id.rg_category);
		rg_category.setOnCheckedChangeListener(this);
		ll_public_error_data = (LinearLayout) findViewById(R.id.ll_public_error_data);
		ll_public_error_data.setOnClickListener(this);
		ll_public_no_data = (LinearLayout) findViewById(R.id.ll_public_no_data);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-up paging as well as pull-down refresh.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(this);
		listview = mPullRefreshListView.getRefreshableView();
		adapter = new ArticleAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表头占位置 0
				HerbalistArticleInfo info = list.get(position - 1);
				Intent intent = new Intent(mContext, HerbalistArticleDetailActivity.class);
				intent.putExtra("aid", info.aid);
				// The detail page uses this string as its bar title.
				intent.putExtra("title", getTitleText());
				startActivity(intent);
			}
		});
		// No articles load until the categories arrive. The first article request starts when
		// setCategories checks a button.
		getCategoryData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name comes from getClass, so each subclass is tracked under its own name.
		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	private void getCategoryData() {
		showDialogFragment("");
		Message message = handler.obtainMessage();
		message.what = WHAT_CATEGORIES;
		requestData(Request.Method.GET, "http://203.0.113.10/categories/article/" + getSection(), null, message);
	}

	/**
	 * 每个分类一个按钮（id 为序号加一），并选中第一个
	 */
	private void setCategories(List<String> all) {
		// Earlier names and buttons are replaced, so a retry after an error does not add
		// duplicates.
		categories.clear();
		categories.addAll(all);
		rg_category.removeAllViews();
		for (int i = 0; i < categories.size(); i++) {
			RadioButton rb = (RadioButton) LayoutInflater.from(mContext).inflate(
					R.layout.activity_herbalist_category_item, rg_category, false);
			// Ids start at 1 so that every button id is positive. For example, the third name gets
			// id 3, and onCheckedChanged maps it back to categories.get(2).
			rb.setId(i + 1);
			rb.setText(categories.get(i));
			rg_category.addView(rb);
		}
		// With no categories, the no-data panel shows the no-category text instead of the
		// article-empty text.
		if (categories.size() == 0) {
			tv_empty.setText(R.string.article_no_category);
			showView(ll_public_no_data);
		} else {
			// Checking id 1 fires onCheckedChanged, which loads the first category.
			rg_category.check(1);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// RadioGroup reports -1 when its check is cleared. Any id at or below 0 has no category,
		// so it is ignored.
		if (checkedId <= 0)
			return;
		// For example, checkedId 2 selects categories.get(1).
		category = categories.get(checkedId - 1);
		list.clear();
		adapter.notifyDataSetChanged();
		showView(mPullRefreshListView);
		// Ends any pull still spinning from the previous category, since that category's reply
		// will now be dropped.
		mPullRefreshListView.onRefreshComplete();
		showDialogFragment("");
		getData("", WHAT_REFRESH);
	}

	/**
	 * updatetime 为空取第一页，否则取这一时间之前的文章
	 */
	private void getData(String updatetime, int what) {
		try {
			// The category name is URL-encoded as UTF-8 before it goes into the path. If anything
			// in this block throws, the stack trace is printed and no request is sent.
			String url = "http://203.0.113.10/query/articles/category/" + URLEncoder.encode(category, "utf-8");
			if (!TextUtils.isEmpty(updatetime)) {
				url += "/" + updatetime;
			}
			Message message = handler.obtainMessage();
			message.what = what;
			// The message is tagged with the category it asks for, so handleMessage can drop
			// replies for a category that is no longer selected.
			message.getData().putString("category", category);
			requestData(Request.Method.GET, url, null, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the view passed in is made visible. The other two of the three views are hidden.
	 */
	private void showView(View view) {
		ll_public_error_data.setVisibility(view == ll_public_error_data ? View.VISIBLE : View.GONE);
		ll_public_no_data.setVisibility(view == ll_public_no_data ? View.VISIBLE : View.GONE);
		mPullRefreshListView.setVisibility(view == mPullRefreshListView ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		if (category == null) {
			mPullRefreshListView.onRefreshComplete();
		} else {
			getData("", WHAT_REFRESH);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// A next page needs a selected category and a last item whose updatetime marks where to
		// continue.
		if (category == null || list.size() == 0) {
			mPullRefreshListView.onRefreshComplete();
		} else {
			// For example, if the last loaded article has updatetime T, the request asks for
			// articles before T and the reply is appended.
			getData(list.get(list.size() - 1).updatetime, WHAT_MORE);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// After a failed request the spinner stops. The error panel appears only when no articles
		// are loaded, so a failed next page keeps the list on screen.
		super.onErrorResponse(error);
		if (isFinishing())
			return;
		mPullRefreshListView.onRefreshComplete();
		if (list.size() == 0) {
			showView(ll_public_error_data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.ll_public_error_data:
				// 重试：分类还没取到就重取分类，否则重取当前分类的文章
				if (categories.size() == 0) {
					getCategoryData();
				} else {
					// The list is shown again to hide the error panel. Its contents are replaced
					// when the first-page reply arrives.
					showView(mPullRefreshListView);
					showDialogFragment("");
					getData("", WHAT_REFRESH);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Adapter over the shared list field. The pull-to-refresh header shifts row positions by one,
	 * and the item click listener accounts for that.
	 */
	private class ArticleAdapter extends BaseAdapter {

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
				convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_herbalist_article_item, parent,
						false);
			}
			HerbalistArticleInfo info = list.get(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(info.title);
			((TextView) convertView.findViewById(R.id.tv_time)).setText(TimeUtils.millisToDate(info.updatetime));
			((TextView) convertView.findViewById(R.id.tv_content)).setText(Html.fromHtml(info.body).toString()
					.trim());
			return convertView;
		}
	}
}
