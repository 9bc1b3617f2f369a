/*
 * Holds a department's profile, prices and family-doctor terms, all as raw strings. It is
 * Serializable for passing between screens. subject starts empty and, unlike the doctor class, has
 * no alternate key name, so Gson fills it straight from "subject".
 */
package com.pelbetia.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 科室(医院)信息
 */
public class GroupExpertInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String uuid;
	public String price;
	public String orgnization;
	public String skill;
	public String phone;
	public String brief;
	public String bphoto;
	public String updatetime;
	public String updatesource;
	public String bought;
	public String rated;
	public String rate;
	public String rating;
	public String hidden;
	public String status;
	public String area;
	public String gvip;
	public String family;
	public String family_weekprice;
	public String family_monthprice;
	public String family_yearprice;
	public String family_start;
	public String family_end;
	public String callenable;
	public List<String> subject = new ArrayList<String>();
}
