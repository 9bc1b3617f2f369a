/*
 * Holds an article's id, text, category, cover and update time.
 */
package com.pelbetia.info;

/**
 * 本草文章
 */
public class HerbalistArticleInfo {
	public String aid;
	public String title;
	public String body;
	public String category;
	public String cover;
	public String updatetime;
}
