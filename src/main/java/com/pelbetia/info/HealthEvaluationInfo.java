/*
 * Holds a health evaluation: vital signs, diet and family-history lists filled by the parser after
 * Gson, and the doctor's suggestions. Every list starts empty.
 */
package com.pelbetia.info;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 健康评估
 */
public class HealthEvaluationInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String updatetime;
	public String name;
	public String sex;
	public String age;
	/** 体征: 身高(cm), 体重(kg), 血压 */
	public String height;
	public String weight;
	public String blood_pressure;
	/** 饮食, 家族病史; ParserManager 在 Gson 之后逐个添加, 所以 Gson 不读这两个键 (否则重复) */
	@SerializedName("yinshi_local")
	public List<String> yinshi = new ArrayList<String>();
	@SerializedName("familydisease_local")
	public List<String> familydisease = new ArrayList<String>();
	public List<Health_suggInfo> suglist = new ArrayList<Health_suggInfo>();

	/** 健康建议 */
	public static class Health_suggInfo implements Serializable {
		/**
		 * A static nested class, so unlike the inner classes elsewhere it carries no reference to
		 * an enclosing object.
		 */
		private static final long serialVersionUID = 1L;

		public String content;
	}
}
