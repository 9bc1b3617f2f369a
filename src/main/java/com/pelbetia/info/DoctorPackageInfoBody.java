/*
 * Holds one content item of a service package.
 */
package com.pelbetia.info;

/**
 * 服务包内容的一项
 */
public class DoctorPackageInfoBody {
	public String title;
	public String content;
	public String image;
}
