/*
 * Holds one uplink message read from the gateway: sender phone, content, the spec number it
 * arrived on, its time, and the ID of the fetch answer that carried it. MOSupport.toMos fills
 * every field, and all messages from one fetch share the same respId.
 */
package com.norsarex;

import com.norsarex.common.util.UUIDUtil;
import com.xuanwu.msggate.common.protobuf.CommonItem;

/**
 * 上行消息
 */
public class MOMsg {

	/**
	 * 手机号码
	 */
	private String phone;

	/**
	 * 消息内容
	 */
	private String content;

	/**
	 * 特服号
	 */
	private String specNumber;

	/**
	 * 上行时间
	 */
	private long moTime;

	/**
	 * 所在应答的ID，关闭自动确认时用于确认
	 */
	private CommonItem.UUID respId;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSpecNumber() {
		return specNumber;
	}

	public void setSpecNumber(String specNumber) {
		this.specNumber = specNumber;
	}

	public long getMoTime() {
		return moTime;
	}

	public void setMoTime(long moTime) {
		this.moTime = moTime;
	}

	public CommonItem.UUID getRespId() {
		return respId;
	}

	public void setRespId(CommonItem.UUID respId) {
		this.respId = respId;
	}

	@Override
	public String toString() {
		// respId is rendered through UUIDUtil.tranUUID2String, while the other fields are printed
		// as they are.
		return "MOMsg [phone=" + phone + ", content=" + content + ", specNumber=" + specNumber + ", moTime=" + moTime
				+ ", respId=" + UUIDUtil.tranUUID2String(respId) + "]";
	}
}
