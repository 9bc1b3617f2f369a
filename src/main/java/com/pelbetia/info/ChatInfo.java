/*
 * Holds one reply in a question's thread, together with its health-plan entries. It is
 * Serializable so it can be passed between screens. The plan list starts empty.
 */
package com.pelbetia.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 问诊回复(评论)信息
 */
public class ChatInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String cid;
	public String uid;
	public String doctor;
	public String msgid;
	public String rating;
	public String createtime;
	public String content;
	public String floor;
	public String vip;
	public String gvip;
	/** 养生方案 */
	public List<YangShengInfo> YangShengList = new ArrayList<YangShengInfo>();

	/** 养生方案, 由所属回复创建 (chatInfo.new YangShengInfo()) */
	public class YangShengInfo implements Serializable {
		/**
		 * Inner class, so each entry holds its enclosing reply and is serialized along with it.
		 */
		private static final long serialVersionUID = 1L;

		public String tizhi;
		public String zangfu;
		public String bianzhen;
		public String yuanzhe;
		public String yinshi;
		public String shiliao;
		public String qiju;
		public String baojian;
		public String yaocha;
		public String chengyao;
		public String baojianping;
	}
}
