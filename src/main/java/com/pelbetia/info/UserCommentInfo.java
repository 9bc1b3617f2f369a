/*
 * Holds a user's question and rating text, shown as a comment.
 */
package com.pelbetia.info;

/**
 * 用户的提问(评价)
 */
public class UserCommentInfo {
	public String pn;
	public String question;
	public String ratecontent;
	public String updatetime;
}
