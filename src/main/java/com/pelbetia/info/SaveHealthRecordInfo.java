/*
 * Holds the ids returned after a health record is saved.
 */
package com.pelbetia.info;

/**
 * 保存健康档案的结果
 */
public class SaveHealthRecordInfo {
	public String type;
	public String _id;
	public String uuid;
}
