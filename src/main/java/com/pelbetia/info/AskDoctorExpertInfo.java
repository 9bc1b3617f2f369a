/*
 * Holds a doctor's or department's profile as parsed strings. It is Serializable so it can travel
 * in intents and bundles. subject starts empty so the parser can add to it without a null check,
 * and Gson fills that field only from a "subject_local" key.
 */
package com.pelbetia.info;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 专家(医生)信息; 科室也用它
 */
public class AskDoctorExpertInfo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored or passed instances readable while compatible fields
	 * are added.
	 */
	private static final long serialVersionUID = 1L;

	public String uuid;
	public String name;
	public String title;
	public String orgnization;
	public String area;
	public String brief;
	public String skill;
	public String price;
	public String vip;
	public String gvip;
	public String rate;
	public String rated;
	public String bought;
	public String updatetime;
	public String family;
	public String family_weekprice;
	public String family_monthprice;
	public String family_yearprice;
	public String family_start;
	public String family_end;
	public String callenable;
	public String visit;
	/** 类别, 由界面设置 */
	public String categary;
	/** 在线状态 "1"/"0", 由界面设置 */
	public String isOnline;
	/** 擅长科目; ParserManager 在 Gson 之后逐个添加, 所以 Gson 不读 "subject" (否则重复) */
	@SerializedName("subject_local")
	public List<String> subject = new ArrayList<String>();
}
