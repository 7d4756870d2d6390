/*
 * Adds the time of final delivery to the fields of a submit response. MOSupport.toReports fills
 * the inherited fields through the same fill routine used for MTResponse, then sets doneTime.
 */
package com.norsarex.common.entity;

import com.norsarex.common.util.UUIDUtil;

/**
 * 状态报告：一条消息的投递结果，另带投递完成时间
 */
public class MTReport extends MTResponse {

	/**
	 * 投递完成时间
	 */
	private long doneTime;

	public long getDoneTime() {
		return doneTime;
	}

	public void setDoneTime(long doneTime) {
		this.doneTime = doneTime;
	}

	@Override
	public String toString() {
		// Builds the whole text itself instead of calling super.toString, so the label reads
		// MTReport and doneTime appears before respId.
		return "MTReport [batchID=" + getBatchID() + ", phone=" + getPhone() + ", customMsgID=" + getCustomMsgID()
				+ ", state=" + getState() + ", submitTime=" + getSubmitTime() + ", doneTime=" + doneTime
				+ ", respId=" + UUIDUtil.tranUUID2String(getRespId()) + "]";
	}
}
