package com.pelbetia.info;

/**
 * 服务包
 */
public class ServicePackageInfo {
}
