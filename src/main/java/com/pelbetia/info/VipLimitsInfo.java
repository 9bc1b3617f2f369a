package com.pelbetia.info;

/**
 * VIP 套餐
 */
public class VipLimitsInfo {
}
