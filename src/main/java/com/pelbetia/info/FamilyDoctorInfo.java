package com.pelbetia.info;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的家庭医生服务
 */
public class FamilyDoctorInfo {
	public String expire;
	/** 医生或科室的 id, 二者有一 */
	public String did;
	public String gid;
	/** 服务的医生或科室 (Gson 从 "doctor" / "group" 读出) */
	public AskDoctorExpertInfo doctor;
	public GroupExpertInfo group;
	public String skill;
	public String updatetime;
	public String area;
	public List<String> sub_types = new ArrayList<String>();
	public List<String> subject = new ArrayList<String>();
}
