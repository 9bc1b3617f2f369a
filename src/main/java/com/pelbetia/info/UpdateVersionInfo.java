/*
 * Holds update details: version, download url, changelog and an md5 digest for checking the
 * downloaded file.
 */
package com.pelbetia.info;

import java.io.Serializable;

/**
 * 版本更新信息
 */
public class UpdateVersionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String version;
	public String url;
	public String updatetime;
	public String md5;
	public String changelog;
}
