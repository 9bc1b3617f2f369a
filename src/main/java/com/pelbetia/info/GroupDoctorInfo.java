/*
 * Holds the profile of one doctor listed under a department.
 */
package com.pelbetia.info;

/**
 * 科室的医生
 */
public class GroupDoctorInfo {
	public String uuid;
	public String updatetime;
	public String name;
	public String title;
	public String orgnization;
	public String skill;
	public String brief;
}
