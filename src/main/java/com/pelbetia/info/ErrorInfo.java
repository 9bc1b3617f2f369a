/*
 * Holds the code and detail of a server error reply.
 */
package com.pelbetia.info;

/**
 * 服务器返回的错误信息 {"type":"error","code":...,"detail":...}
 */
public class ErrorInfo {
	public String code;
	public String detail;
}
