/*
 * Holds one of the user's appointments: slot, patient details, payment id and status. doctorInfo
 * is not read by Gson by default and stays null unless it is set.
 */
package com.pelbetia.info;

/**
 * 用户的预约
 */
public class UserYuYueInfo {
	public String _id;
	public String uuid;
	public String address;
	public String price;
	public String date;
	public String time;
	public String name;
	public String age;
	public String phone;
	public String did;
	public String gid;
	public String payid;
	public String status;
	public String createtime;
	public AskDoctorExpertInfo doctorInfo;
}
