/*
 * Holds a favourite entry, with the profile of the doctor it points to.
 */
package com.pelbetia.info;

/**
 * 收藏
 */
public class CollretListInfo {
	public String uuid;
	public String objectid;
	public String type;
	public String createtime;
	public AskDoctorExpertInfo doctorInfo;
}
