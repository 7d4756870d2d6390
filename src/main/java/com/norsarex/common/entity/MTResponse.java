/*
 * Holds the gateway's per-message submit result and serves as the base of MTReport, so one routine
 * in MOSupport can fill both. batchID is a java.util.UUID converted from the wire form, while
 * respId keeps the protobuf CommonItem.UUID so it can be passed unchanged into a confirm request.
 * A batchID or customMsgID that is absent from the answer stays null.
 */
package com.norsarex.common.entity;

import com.norsarex.common.util.UUIDUtil;
import com.xuanwu.msggate.common.protobuf.CommonItem;

import java.util.UUID;

/**
 * 提交响应：网关对一条消息的提交结果
 */
public class MTResponse {

	/**
	 * 批次ID
	 */
	private UUID batchID;

	/**
	 * 手机号码
	 */
	private String phone;

	/**
	 * 自定义消息ID
	 */
	private String customMsgID;

	/**
	 * 状态，0为成功
	 */
	private int state;

	/**
	 * 提交时间
	 */
	private long submitTime;

	/**
	 * 所在应答的ID，关闭自动确认时用于确认
	 */
	private CommonItem.UUID respId;

	public UUID getBatchID() {
		return batchID;
	}

	public void setBatchID(UUID batchID) {
		this.batchID = batchID;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCustomMsgID() {
		return customMsgID;
	}

	public void setCustomMsgID(String customMsgID) {
		this.customMsgID = customMsgID;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(long submitTime) {
		this.submitTime = submitTime;
	}

	public CommonItem.UUID getRespId() {
		return respId;
	}

	public void setRespId(CommonItem.UUID respId) {
		this.respId = respId;
	}

	@Override
	public String toString() {
		// respId goes through UUIDUtil.tranUUID2String, while batchID relies on UUID.toString.
		return "MTResponse [batchID=" + batchID + ", phone=" + phone + ", customMsgID=" + customMsgID + ", state="
				+ state + ", submitTime=" + submitTime + ", respId=" + UUIDUtil.tranUUID2String(respId) + "]";
	}
}
