/*
 * Holds one advertisement entry: its id and image.
 */
package com.pelbetia.info;

/**
 * 广告
 */
public class AdvertisesUserInfo {
	public String _id;
	public String image;
}
