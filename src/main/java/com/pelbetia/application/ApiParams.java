/*
 * A string map whose with method puts one pair and returns the map itself, so calls can be
 * chained.
 */
package com.pelbetia.application;

import java.util.HashMap;

/**
 * 请求参数/请求头，可链式添加
 */
public class ApiParams extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public ApiParams with(String key, String value) {
		put(key, value);
		return this;
	}
}
