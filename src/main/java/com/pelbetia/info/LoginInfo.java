/*
 * Holds what a login returns: session key, token, user uuid and VIP level.
 */
package com.pelbetia.info;

/**
 * 登录返回的信息
 */
public class LoginInfo {
	public String sessionkey;
	public String token;
	public String uuid;
	public String vip;
	public String vip_title;
}
