/*
 * Shows one question with its reply thread, lets the user send replies, close the consultation and
 * rate it. onCreate picks the base url from isGroup and calls getQuestionData. Once the question
 * response has stored info, getData loads the replies. Every network result arrives at one handler
 * keyed by msg.what, which updates list and hands it, with info, to the adapter. While resumed,
 * the screen is bound to ChatService and reloads the replies when a push for this msgId arrives.
 */
package com.pelbetia.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.pelbetia.adapter.ChatAdapter;
import com.pelbetia.info.AskDoctorMessageInfo;
import com.pelbetia.info.ChatInfo;
import com.pelbetia.info.PushInfo;
import com.pelbetia.parse.ParserManager;
import com.pelbetia.service.ChatService;
import com.pelbetia.utils.ToastUtil;
import com.pelbetia.view.EllipsizeTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zjtr.client.android.R;

/**
 * 聊天：提问与回复，发送消息，结束咨询后评价。extras: msgId, isGroup
 */
public class ChatActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>,
		View.OnClickListener {

	/**
	 * msg.what codes that tell handler which request a response belongs to.
	 */
	private static final int question_data = -1;
	private static final int request_data = 0;
	private static final int refresh = 1;
	private static final int send_message = 2;
	private static final int close_message = 3;
	/**
	 * Request code for the rating screen, checked in onActivityResult; it is separate from the
	 * what codes even though it shares the value 1 with refresh.
	 */
	private static final int request_comment = 1;

	private PullToRefreshListView mPullRefreshListView;
	private ListView listview;
	/**
	 * Replies ordered oldest first; list.get(0) is the oldest one loaded and anchors the request
	 * for earlier replies.
	 */
	private List<ChatInfo> list = new ArrayList<ChatInfo>();
	private ChatAdapter adapter;
	/**
	 * Null until the question_data response has been parsed.
	 */
	private AskDoctorMessageInfo info;
	private String msgId;
	private boolean isGroup;
	// 单位（科室）的提问在 group/ 之下
	private String url;
	private LinearLayout ll_chat;
	private EditText et_content;
	private EllipsizeTextView tv_top;
	private Button bt_right;
	private ChatService.ChatBinder chatBinder;

	/**
	 * Compares createtime as strings, so the order is lexicographic.
	 */
	private Comparator<ChatInfo> comparator = new Comparator<ChatInfo>() {
		@Override
		public int compare(ChatInfo p1, ChatInfo p2) {
			return p1.createtime.compareTo(p2.createtime);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat2);
		ImageView iv_home = (ImageView) findViewById(R.id.iv_home);
		if (activityCount >= 3 || activityCount == -1) {
			iv_home.setVisibility(View.VISIBLE);
		}
		iv_home.setOnClickListener(this);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("聊天详情");
		bt_right = (Button) findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);

		msgId = getIntent().getStringExtra("msgId");
		isGroup = getIntent().getBooleanExtra("isGroup", false);
		// Every path below is appended to this base, so a group chat uses the same paths under
		// group/, except sending, which uses post_comment.
		url = isGroup ? "http://203.0.113.10/group/" : "http://203.0.113.10/";

		ll_chat = (LinearLayout) findViewById(R.id.ll_chat);
		// The input bar stays hidden until the question loads and setQuestion decides whether the
		// chat is still open.
		ll_chat.setVisibility(View.GONE);
		et_content = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.bt_send).setOnClickListener(this);
		tv_top = (EllipsizeTextView) findViewById(R.id.tv_top);
		tv_top.setOnClickListener(this);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(this);
		listview = mPullRefreshListView.getRefreshableView();
		adapter = new ChatAdapter(mContext, list, null);
		listview.setAdapter(adapter);
		getQuestionData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Bound in onResume and unbound in onPause, so push callbacks reach the screen only while
		// it is in the foreground.
		bindService(new Intent(mContext, ChatService.class), conn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The callback is removed before unbinding so the service stops calling into the paused
		// screen.
		if (chatBinder != null) {
			chatBinder.removeCallback();
		}
		unbindService(conn);
	}

	// 本提问有新回复时重新加载
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			chatBinder = (ChatService.ChatBinder) service;
			chatBinder.addCallback(new ChatService.ICallbackResult() {
				@Override
				public void OnBackResult(Object result) {
					// Only a PushInfo for this msgId triggers a reload; the local reply record for
					// it is deleted first, as after the question loads.
					if (result instanceof PushInfo && msgId.equals(((PushInfo) result).msgid) && !isFinishing()) {
						sqliteManager.deleteReply(msgId);
						getData();
					}
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * 未结束时可发消息、可结束咨询；结束后未评价的可评价
	 */
	private void setQuestion() {
		// When a constitution text is present it is shown on its own line above the question; the
		// second argument is true when the question has attached files.
		if (!TextUtils.isEmpty(info.tizhi)) {
			tv_top.setContent(info.tizhi + "\n" + info.question, info.files.size() != 0);
		} else {
			tv_top.setContent(info.question, info.files.size() != 0);
		}
		adapter.setData(list, isGroup, info);
		// Three states: open shows the input bar and the end button; closed but unrated hides the
		// input and offers rating; closed and rated hides the button.
		boolean closed = "true".equalsIgnoreCase(info.closed);
		ll_chat.setVisibility(closed ? View.GONE : View.VISIBLE);
		bt_right.setVisibility(View.VISIBLE);
		if (!closed) {
			bt_right.setText("结束咨询");
		} else if (!"true".equalsIgnoreCase(info.rated)) {
			bt_right.setText("评价");
		} else {
			bt_right.setVisibility(View.GONE);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			// Each response dismisses the dialog and ends any pull-refresh, whichever request it
			// answers.
			dismissDialogFragment();
			mPullRefreshListView.onRefreshComplete();
			String json = msg.obj.toString();
			Object object;
			switch (msg.what) {
			case question_data:
				object = onHandleErrorMessage(ParserManager.getAskDoctorSingleParser(json));
				if (object != null) {
					// Only the first entry of the parsed list is used.
					info = ((List<AskDoctorMessageInfo>) object).get(0);
					sqliteManager.deleteReply(msgId);
					setQuestion();
					// Replies are requested after info is set, so setData gets the question
					// together with them.
					getData();
				}
				break;
			case request_data:
			case refresh:
				object = onHandleErrorMessage(ParserManager.getChatDataParser(json));
				if (object != null) {
					List<ChatInfo> mList = (List<ChatInfo>) object;
					// Each page is sorted oldest first before it is merged.
					Collections.sort(mList, comparator);
					if (msg.what == request_data) {
						// A full load replaces the list and scrolls to the end.
						list.clear();
						list.addAll(mList);
						listview.setSelection(list.size());
					} else {
						// Older replies are put in front; selecting mList.size() keeps the former
						// first reply in view, e.g. 5 earlier replies put it at position 5.
						list.addAll(0, mList);
						listview.setSelection(mList.size());
					}
					adapter.setData(list, isGroup, info);
				}
				break;
			case send_message:
				object = onHandleErrorMessage(ParserManager.getChatDataSingleParser(json));
				if (object != null) {
					et_content.setText("");
					// The sent reply is appended from the response instead of reloading the
					// thread.
					list.add((ChatInfo) object);
					adapter.setData(list, isGroup, info);
					listview.setSelection(list.size());
				} else {
					ToastUtil.show(mContext, "发送失败", true);
				}
				break;
			case close_message:
				object = onHandleErrorMessage(ParserManager.getHealthPlanMeasurrParser(json));
				// Closing succeeds only when the result prints as "true"; the question is then
				// marked closed locally and the rating screen opens at once.
				if (object != null && "true".equalsIgnoreCase(object.toString())) {
					info.closed = "true";
					setQuestion();
					startComment();
				} else {
					ToastUtil.show(mContext, "结束咨询失败", true);
				}
				break;
			default:
				break;
			}
		}
	};

	private void getQuestionData() {
		showDialogFragment("");
		Message msg = handler.obtainMessage();
		msg.what = question_data;
		// Path is message/<uuid>/<msgId>, and it is the only request that shows the progress
		// dialog on load.
		requestData(Request.Method.GET, url + "message/" + uuid + "/" + msgId, null, msg);
	}

	private void getData() {
		Message msg = handler.obtainMessage();
		msg.what = request_data;
		requestData(Request.Method.GET, url + "comments/" + msgId, null, msg);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// 下拉加载更早的消息
		if (list.size() != 0) {
			Message msg = handler.obtainMessage();
			msg.what = refresh;
			// Requests the replies older than the oldest loaded one, using its createtime in the
			// path.
			requestData(Request.Method.GET, url + "comments/" + msgId + "/" + list.get(0).createtime, null, msg);
		} else {
			// With nothing loaded there is no anchor, so the pull just ends.
			mPullRefreshListView.onRefreshComplete();
		}
	}

	private void sendMessage() {
		String content = et_content.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			ToastUtil.show(mContext, "请输入内容", true);
			return;
		}
		showDialogFragment("");
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uuid);
		map.put("msgid", msgId);
		map.put("content", content);
		Message msg = handler.obtainMessage();
		msg.what = send_message;
		// Group chats post to post_comment, single chats to comment.
		requestData(Request.Method.POST, isGroup ? url + "post_comment" : url + "comment", map, msg);
	}

	private void closeMessage() {
		showDialogFragment("");
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uuid);
		map.put("msgid", msgId);
		Message msg = handler.obtainMessage();
		msg.what = close_message;
		requestData(Request.Method.POST, url + "message/close", map, msg);
	}

	private void startComment() {
		Intent intent = new Intent(mContext, CommentActivity.class);
		intent.putExtra("info", info);
		intent.putExtra("isGroup", isGroup);
		// CommentActivity receives the full question and the group flag.
		startActivityForResult(intent, request_comment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rating counts as done only when CommentActivity returns result code 100; setQuestion
		// then hides the right button.
		if (requestCode == request_comment && resultCode == 100) {
			info.rated = "true";
			setQuestion();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_home:
			screenManager.backMainActivity();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_top:
			if (info != null) {
				Intent intent = new Intent(mContext, ChatProblemActivity.class);
				intent.putExtra("info", info);
				startActivity(intent);
			}
			break;
		case R.id.bt_send:
			sendMessage();
			break;
		case R.id.bt_right:
			// The button's action follows info.closed: a closed question opens rating, an open one
			// is closed.
			if ("true".equalsIgnoreCase(info.closed)) {
				startComment();
			} else {
				closeMessage();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		mPullRefreshListView.onRefreshComplete();
	}
}
