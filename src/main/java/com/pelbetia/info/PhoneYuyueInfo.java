/*
 * Holds a phone appointment with its charge, date and time.
 */
package com.pelbetia.info;

/**
 * 电话预约
 */
public class PhoneYuyueInfo {
	public String type;
	public String id;
	public String call_yuyueid;
	public String charge;
	public String date;
	public String time;
}
