/*
 * One attachment, made up of a type number, a descriptive meta string and raw bytes. There are no
 * setters, and getData returns the stored array itself, not a copy.
 */
package com.norsarex.common.entity;

/**
 * 附件
 */
public class MediaItem {

	/**
	 * 附件类型
	 */
	private int mediaType;

	/**
	 * 附件描述，如文件名
	 */
	private String meta;

	/**
	 * 附件数据
	 */
	private byte[] data;

	public MediaItem(int mediaType, String meta, byte[] data) {
		this.mediaType = mediaType;
		this.meta = meta;
		this.data = data;
	}

	public int getMediaType() {
		return mediaType;
	}

	public String getMeta() {
		return meta;
	}

	public byte[] getData() {
		return data;
	}
}
