/*
 * Holds what registration returns: ids, API key and VIP level.
 */
package com.pelbetia.info;

/**
 * 注册返回的信息
 */
public class RegisterInfo {
	public String uid;
	public String uuid;
	public String apikey;
	public String vip;
	public String vip_title;
}
