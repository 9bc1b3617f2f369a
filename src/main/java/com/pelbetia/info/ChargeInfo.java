package com.pelbetia.info;

/**
 * 支付凭据 (charge)
 */
public class ChargeInfo {
	public String channel;
}
