/*
 * Holds one entry of the user's family doctors, naming the doctor and institution.
 */
package com.pelbetia.info;

/**
 * 我的家庭医生
 */
public class MyDoctorListInfo {
	public String _id;
	public String uuid;
	public String did;
	public String title;
	public String orgnization;
	public String name;
	public String sex;
	public String createtime;
}
