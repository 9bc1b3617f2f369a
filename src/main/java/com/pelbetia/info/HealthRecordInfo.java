/*
 * Holds a health record entry; its content is carried separately as teaInfo.
 */
package com.pelbetia.info;

/**
 * 健康档案记录
 */
public class HealthRecordInfo {
	public String _id;
	public String uuid;
	public String type;
	public String createtime;
	public String content;
	public String status;
	public HealthrecordTeaInfo teaInfo;
}
