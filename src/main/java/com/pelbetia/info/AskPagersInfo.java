/*
 * Holds a questionnaire question. The answer page matches each option's first character against
 * the answer letter. Option lists start empty, so a question without options simply shows the
 * letter.
 */
package com.pelbetia.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 问卷题目
 */
public class AskPagersInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 题目 */
	public String title;
	/** 选项原文, 如 "A.是"; 答卷页面自己拆分 */
	public List<String> options = new ArrayList<String>();
	public List<String> show_options = new ArrayList<String>();
	public List<String> hide_options = new ArrayList<String>();
}
