/*
 * Holds an order that can be applied to a message, with its statuses.
 */
package com.pelbetia.info;

/**
 * 可用的订单
 */
public class UseOrderMessageInfo {
	public String _id;
	public String msgid;
	public String msgstatus;
	public String status;
	public String type;
	public String uid;
}
