/*
 * A Volley string request that carries a Message: on success the body goes into message.obj and
 * the message goes to its Handler, and on failure the message is stored against the error so an
 * error listener can get it back with msgOf.
 */
package com.pelbetia.application;

import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 返回结果放入 message.obj 并发送给 message 的 Handler
 */
public class MyStringRequest extends StringRequest {

	/** 失败请求的错误 -> 该请求的 Message */
	private static final Map<VolleyError, Message> failedMessages = Collections
			.synchronizedMap(new WeakHashMap<VolleyError, Message>());

	private final Message message;

	public MyStringRequest(int method, String url, Response.ErrorListener errorListener, final Message message) {
		super(method, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				message.obj = response;
				message.sendToTarget();
			}
		}, errorListener);
		this.message = message;
	}

	@Override
	public void deliverError(VolleyError error) {
		// The entry is stored before super.deliverError calls the error listener, so msgOf already
		// finds it there; weak keys drop it once the error is no longer referenced.
		failedMessages.put(error, message);
		super.deliverError(error);
	}

	/** 失败的 MyStringRequest 的 Message；其他请求的错误返回 null */
	public static Message msgOf(VolleyError error) {
		return error == null ? null : failedMessages.get(error);
	}
}
