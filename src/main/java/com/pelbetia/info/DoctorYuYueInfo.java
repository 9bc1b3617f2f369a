/*
 * Holds one bookable slot of a doctor or department, with its remaining numbers.
 */
package com.pelbetia.info;

import java.io.Serializable;

/**
 * 医生(科室)可预约的时段
 */
public class DoctorYuYueInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _id;
	public String uuid;
	public String address;
	public String price;
	public String date;
	public String time;
	public String number;
	public String yuyuenumber;
}
