/*
 * Static helpers that hand an image address and a target view to the shared Universal Image
 * Loader. The options show one placeholder while loading, for an empty address and on failure, and
 * cache in memory and on disk. The loader must already be configured before any call.
 */
package com.pelbetia.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 网络图片显示（ImageLoader 在 ClientApplication 中初始化）
 */
public class ImageLoaderUtils {

	private ImageLoaderUtils() {
	}

	/**
	 * A fresh options object is built for each call.
	 */
	public static void displayImage(String uri, ImageView imageView, int defaultRes) {
		ImageLoader.getInstance().displayImage(uri, imageView, options(defaultRes));
	}

	public static void displayImage(String uri, ImageView imageView, int defaultRes, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(uri, imageView, options(defaultRes), listener);
	}

	/**
	 * Same options as the resource variants, but with a Drawable as the placeholder.
	 */
	public static void displayImage(String uri, ImageView imageView, Drawable defaultDrawable) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultDrawable)
				.showImageForEmptyUri(defaultDrawable)
				.showImageOnFail(defaultDrawable)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}

	/** 加载中、地址为空、加载失败都显示 defaultRes */
	private static DisplayImageOptions options(int defaultRes) {
		// With both caches on, a repeated address can be shown without downloading it again.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultRes)
				.showImageForEmptyUri(defaultRes)
				.showImageOnFail(defaultRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}
