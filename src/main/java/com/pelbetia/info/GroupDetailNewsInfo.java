/*
 * Holds a department news item, which carries only its title.
 */
package com.pelbetia.info;

/**
 * 科室动态
 */
public class GroupDetailNewsInfo {
	public String title;
}
