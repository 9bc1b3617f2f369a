/*
 * Holds one constitution quiz result: score, constitution and time.
 */
package com.pelbetia.info;

/**
 * 体质测评记录
 */
public class PhysicalChangesInfo {
	public String uid;
	public String score;
	public String createtime;
	public String tizhi;
}
