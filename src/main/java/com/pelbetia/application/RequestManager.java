/*
 * Holds the single Volley queue, whose HTTP stack passes every URL through rewrite, which swaps a
 * known backend prefix for the clinic.server.url system property when it is set. init must run
 * before any addRequest, because the queue is null until then.
 */
package com.pelbetia.application;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * 全局的Volley请求队列
 */
public class RequestManager {

	/** 服务器地址的系统属性，如 "http://127.0.0.1:8765/"；未设置时地址不变 */
	private static final String SERVER_URL_PROPERTY = "clinic.server.url";

	private static final String[] BACKEND_PREFIXES = { "http://203.0.113.10/", "http://203.0.113.1/" };

	private static RequestQueue mRequestQueue;

	private RequestManager() {
	}

	public static void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String originalUrl) {
				return rewrite(originalUrl);
			}
		}));
	}

	/** 把后台地址的前缀换成 clinic.server.url */
	public static String rewrite(String url) {
		String server = System.getProperty(SERVER_URL_PROPERTY);
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		for (String prefix : BACKEND_PREFIXES) {
			// The first matching prefix wins, and only rewritten URLs are percent-encoded;
			// unmatched URLs are returned unchanged.
			if (url.startsWith(prefix)) {
				return encodeNonAscii(server + url.substring(prefix.length()));
			}
		}
		return url;
	}

	/** 中文等非ASCII字符按UTF-8转成%XX（设备上的HTTP栈会这样做，JVM的不会） */
	private static String encodeNonAscii(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			// Java bytes are signed, so every UTF-8 byte of a non-ASCII character is negative; &
			// 0xff restores 0 to 255 for formatting, turning 中 into %E4%B8%AD and a space into
			// %20.
			if (b < 0 || b == ' ') {
				sb.append(String.format("%%%02X", b & 0xff));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	public static void addRequest(Request<?> request) {
		mRequestQueue.add(request);
	}

	public static void addRequest(Request<?> request, Object tag) {
		if (tag != null) {
			request.setTag(tag);
		}
		mRequestQueue.add(request);
	}
}
