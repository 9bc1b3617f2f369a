/*
 * Holds the message id an order belongs to.
 */
package com.pelbetia.info;

/**
 * 订单对应的问诊
 */
public class OrderMessageInfo {
	public String msgid;
}
