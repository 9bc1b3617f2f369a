/*
 * Holds a report submission with up to three photos and a list of doctor readings that starts
 * empty. It is Serializable, and the nested class is static, so a reading carries no reference to
 * its report.
 */
package com.pelbetia.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报告解读
 */
public class ReportAnalyzeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _id;
	public String uuid;
	public String type;
	public String createtime;
	public String status;
	public String suggestion;
	public String content;
	public String photo1;
	public String photo2;
	public String photo3;
	public List<SuggestionInfo> infos = new ArrayList<SuggestionInfo>();

	/** 医生的解读 */
	public static class SuggestionInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public String content;
	}
}
