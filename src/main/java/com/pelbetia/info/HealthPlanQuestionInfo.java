/*
 * Holds a constitution quiz question: an int id, the question text, the constitution it counts
 * toward, and an answered flag.
 */
package com.pelbetia.info;

import java.io.Serializable;

/**
 * 体质测评题目
 */
public class HealthPlanQuestionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	/** 题目 */
	public String value;
	/** 所属体质 */
	public int flag;
	/** 已答 1, 未答 0 */
	public int completed;
}
