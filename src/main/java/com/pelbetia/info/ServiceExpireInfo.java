/*
 * Holds a service-expiry push, with the expiry and its message text.
 */
package com.pelbetia.info;

/**
 * 服务到期推送
 */
public class ServiceExpireInfo {
	public String type;
	public String expire;
	public String Msg;
}
