/*
 * Holds a VIP clinic entry and the department behind it.
 */
package com.pelbetia.info;

/**
 * VIP 私人诊所
 */
public class PrivateClinicInfo {
	public String uuid;
	public GroupExpertInfo group;
}
