/*
 * Holds a doctor's clinic price, address and time.
 */
package com.pelbetia.info;

/**
 * 出诊信息
 */
public class OfficeInfo {
	public String price;
	public String address;
	public String time;
}
