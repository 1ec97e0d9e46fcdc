/*
 * Immutable record of one banner from the server: its sequence id, the page opened on click, the
 * image address, the md5 string used as a local file name, and a title.
 */
package com.nnk.ka007.entity;

/**
 * 服务器返回的一张banner图片的数据
 */
public class ImageDataEntity {
	private int id; // 序号
	private String url; // 点击后打开的网页
	private String imageUrl; // 图片地址
	private String md5; // 图片地址的md5，作为本地文件名
	private String title;

	public ImageDataEntity(int id, String url, String imageUrl, String md5, String title) {
		this.id = id;
		this.url = url;
		this.imageUrl = imageUrl;
		this.md5 = md5;
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getMd5() {
		return md5;
	}

	public String getTitle() {
		return title;
	}
}
