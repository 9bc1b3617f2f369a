/*
 * Holds one question and its reply state, and is passed whole as an intent extra, which is why it
 * is Serializable. Its attachment list starts empty and is filled by the parser rather than by
 * Gson. Every field is a raw string.
 */
package com.pelbetia.info;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 问诊消息(提问)信息
 */
public class AskDoctorMessageInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String type;
	public String uid;
	public String did;
	public String gid;
	public String msgid;
	public String question;
	public String pn;
	public String ps;
	public String pa;
	public String category;
	public String classfication;
	public String createtime;
	public String updatetime;
	public String reply;
	public String replyid;
	public String replymsg;
	public String replytime;
	public String closed;
	public String rated;
	public String vip;
	public String gvip;
	public String tizhi;
	/** 附件; ParserManager 逐个添加, 所以 Gson 不读 "files" (否则重复) */
	@SerializedName("files_local")
	public List<FileInfo> files = new ArrayList<FileInfo>();

	/** 附件, 由所属消息创建 (messageInfo.new FileInfo()) */
	public class FileInfo implements Serializable {
		/**
		 * FileInfo is an inner class, so each attachment keeps a reference to its enclosing
		 * message, and serializing an attachment also writes that message.
		 */
		private static final long serialVersionUID = 1L;

		public String _id;
		public String name;
		public String uid;
		public String module;
		public String objectid;
		public String filename;
		public String size;
		public String updatetime;
	}
}
