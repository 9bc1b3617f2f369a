/*
 * Holds a service package. Price, order and timestamps are primitives, so a missing value reads as
 * 0, and info holds unparsed JSON text.
 */
package com.pelbetia.info;

import java.io.Serializable;

/**
 * 服务包
 */
public class DoctorPackageInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _id;
	public String name;
	public String alias;
	public String type;
	public String image;
	public int price;
	public int order;
	public long createtime;
	public long updatetime;
	/** 服务包内容, JSON 文本 {body:[...]} */
	public String info;
}
