/*
 * Maps each category to its sub-categories.
 */
package com.pelbetia.info;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 问诊分类: 类别 -> 其下的分类, 按返回的顺序
 */
public class AskDoctorIndicatorInfo {
	/**
	 * LinkedHashMap keeps keys in insertion order, and getMap returns this live map for callers to
	 * fill and read.
	 */
	private Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();

	public Map<String, List<String>> getMap() {
		return map;
	}
}
