/*
 * Polls the server for new replies while the user is logged in, using a main-thread Handler.
 * onStartCommand starts an immediate check, and each response or error schedules the next one. The
 * loop stops the service once the saved login flag is false. Each reply is recorded in
 * SqliteManager's reply table, shown as a notification, and handed to the bound screen through the
 * callback registered via ChatBinder. Login state, uuid and session key are read from shared
 * preferences on every check.
 */
package com.pelbetia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelbetia.activity.ChatActivity;
import com.pelbetia.activity.ChatNoSendActivity;
import com.pelbetia.application.ApiParams;
import com.pelbetia.application.RequestManager;
import com.pelbetia.info.PushInfo;
import com.pelbetia.manager.SPManager;
import com.pelbetia.manager.SqliteManager;
import com.pelbetia.parse.ParserManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 新回复提醒：登录后定时查询 chk_message/，新回复记入数据库（未读数），
 * 告诉绑定的界面，并发通知（点开为该提问的聊天详情）
 */
public class ChatService extends Service {

	/**
	 * 30 seconds between checks when nothing more is pending or after a failed request.
	 */
	private static final long check_time = 30 * 1000;
	/**
	 * Notification channel id used on Android 8 and later; creating a channel that already exists
	 * doesn't add a second one.
	 */
	private static final String channel_id = "chat_reply";

	private ChatBinder binder = new ChatBinder();
	/**
	 * One callback at a time: addCallback replaces any earlier one.
	 */
	private ICallbackResult callback;
	private SharedPreferences prefrences;
	private SqliteManager sqliteManager;
	/**
	 * Created while the service is constructed on the main thread, so checks, responses and
	 * callbacks all run there.
	 */
	private Handler handler = new Handler();

	/**
	 * 绑定的界面收到新回复（PushInfo）
	 */
	public interface ICallbackResult {
		void OnBackResult(Object result);
	}

	public class ChatBinder extends Binder {
		public void addCallback(ICallbackResult mCallback) {
			callback = mCallback;
		}

		public void removeCallback() {
			callback = null;
		}
	}

	private Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			checkMessage();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		prefrences = getSharedPreferences(SPManager.sp_name, Context.MODE_PRIVATE);
		sqliteManager = SqliteManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 每次启动都马上查一次
		schedule(0);
		// START_STICKY lets the system restart the service after it is killed; the intent, which
		// may then be null, is never read.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Drops a pending check so that the Handler no longer runs it.
		handler.removeCallbacks(checkRunnable);
		super.onDestroy();
	}

	private void schedule(long delay) {
		// Removing first keeps at most one pending check, so repeated starts don't create parallel
		// polling loops.
		handler.removeCallbacks(checkRunnable);
		handler.postDelayed(checkRunnable, delay);
	}

	private void checkMessage() {
		// Once logged out the service stops and schedules nothing, so polling resumes only when it
		// is started again.
		if (!prefrences.getBoolean("login_status", false)) {
			stopSelf();
			return;
		}
		String url = "http://203.0.113.10/chk_message/" + prefrences.getString("login_uuid", "");
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// 还有未取的就接着取
				schedule(onMessage(response) ? 0 : check_time);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				schedule(check_time);
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The session key goes in a header and is sent as "" when no key is saved.
				return new ApiParams().with("x-etcm-sid", prefrences.getString("login_sessionkey", ""));
			}
		};
		RequestManager.addRequest(request);
	}

	/**
	 * 一次一条：{type:"Comment"|"GroupComment", uid, msgid, content, more}，没有时 {type:"None"}。
	 * 只处理医生/科室的回复；返回是否还有未取的
	 */
	private boolean onMessage(String json) {
		// Only reply types the parser accepts are recorded and notified; other messages still go
		// through the "more" check below.
		if (ParserManager.getCommentType(json)) {
			String msgId = ParserManager.getCommentMsgId(json);
			// Recorded before the screen is told, so the unread count already includes this reply
			// when the callback runs.
			sqliteManager.insertReply(msgId);
			PushInfo info = (PushInfo) ParserManager.getChatServiceParser(json);
			// The message type decides whether the notification opens the department chat or the
			// doctor chat.
			showNotification(msgId, info.content, "GroupComment".equalsIgnoreCase(info.type));
			if (callback != null) {
				callback.OnBackResult(info);
			}
		}
		try {
			// optString turns a JSON true into "true", so both the boolean and the string work; a
			// missing field or bad JSON counts as nothing more.
			return "true".equals(new JSONObject(json).optString("more"));
		} catch (JSONException e) {
			return false;
		}
	}

	private void showNotification(String msgId, String content, boolean group) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later need a channel before a notification can be posted on it.
			manager.createNotificationChannel(new NotificationChannel(channel_id, "医生回复",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, channel_id);
		} else {
			builder = new Notification.Builder(this);
		}
		// ChatNoSendActivity 只读医生的提问；科室的提问在 ChatActivity 里读
		Intent intent = new Intent(this, group ? ChatActivity.class : ChatNoSendActivity.class);
		intent.putExtra("msgId", msgId);
		intent.putExtra("isGroup", group);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The msgId hash is both the request code and the notification id. Each question gets its
		// own PendingIntent, and a newer reply to the same question replaces its notification,
		// with FLAG_UPDATE_CURRENT refreshing the extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, msgId.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Uses the app's launcher icon; setAutoCancel removes the notification once it is tapped.
		builder.setSmallIcon(getApplicationInfo().icon).setContentTitle("您的提问有新回复")
				.setContentText(content).setContentIntent(pendingIntent).setAutoCancel(true);
		manager.notify(msgId.hashCode(), builder.build());
	}
}
