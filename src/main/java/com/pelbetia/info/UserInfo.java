/*
 * Holds basic user details: uuid, name, sex and age.
 */
package com.pelbetia.info;

/**
 * 用户信息
 */
public class UserInfo {
	public String uuid;
	public String updatetime;
	public String name;
	public String sex;
	public String age;
}
