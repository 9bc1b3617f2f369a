package com.pelbetia.info;

/**
 * 健康档案记录的内容 (HealthRecordInfo.content)
 */
public class HealthrecordTeaInfo {
}
