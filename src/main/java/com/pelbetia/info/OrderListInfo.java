/*
 * Holds an order and its payment status. It is Serializable for passing between screens.
 * doctorInfo is not filled by Gson and stays null until the parser sets it.
 */
package com.pelbetia.info;

import java.io.Serializable;

/**
 * 订单
 */
public class OrderListInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _id;
	public String did;
	public String gid;
	public String category;
	public String paystatus;
	public String status;
	public String updatetime;
	/** 订单的医生或科室, 由 ParserManager 设置 */
	public AskDoctorExpertInfo doctorInfo;
}
