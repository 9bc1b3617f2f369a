/*
 * Holds VIP health data, which VipHealthServiceFragment reads from its "info" argument, hence
 * Serializable. The lists start empty, so when a key is missing the page shows its "无" placeholder
 * instead of failing on null.
 */
package com.pelbetia.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * VIP 健康信息
 */
public class VipPersonalInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _id;
	public String name;
	public String sex;
	public String age;
	/** 体征: 身高(cm), 体重(kg), 血压 */
	public String height;
	public String weight;
	public String blood_pressure;
	public List<String> yinshi_list = new ArrayList<String>();
	public List<String> familydisease_list = new ArrayList<String>();
	public List<Health_suggestion> suglist = new ArrayList<Health_suggestion>();

	/** 健康建议 */
	public static class Health_suggestion implements Serializable {
		private static final long serialVersionUID = 1L;

		public String content;
	}
}
