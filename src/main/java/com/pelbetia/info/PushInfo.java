/*
 * Holds a pushed reply notice, with the message id it refers to.
 */
package com.pelbetia.info;

/**
 * 回复推送
 */
public class PushInfo {
	public String type;
	public String uid;
	public String title;
	public String msgid;
	public String content;
}
