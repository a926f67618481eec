package com.rd.model;

/**
 * A banner of the discover pages: its picture (normal and HD), title and the page it opens, or
 * an app to download (package, file address and size).
 */
public class VideoTypeAdvertisItem {

	private String bigTitle;

	private String jumpUr;

	private String imgUrl;

	private String imgUrlHd;

	private String apk_package;

	private String fileurl;

	private long filesize;

	public String getBigTitle() {
		return bigTitle;
	}

	public void setBigTitle(String bigTitle) {
		this.bigTitle = bigTitle;
	}

	/** The web page the banner opens. */
	public String getJumpUr() {
		return jumpUr;
	}

	public void setJumpUr(String jumpUr) {
		this.jumpUr = jumpUr;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgUrlHd() {
		return imgUrlHd;
	}

	public void setImgUrlHd(String imgUrlHd) {
		this.imgUrlHd = imgUrlHd;
	}

	public String getApk_package() {
		return apk_package;
	}

	public void setApk_package(String apk_package) {
		this.apk_package = apk_package;
	}

	public String getFileurl() {
		return fileurl;
	}

	public void setFileurl(String fileurl) {
		this.fileurl = fileurl;
	}

	/** In bytes. */
	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}
}
