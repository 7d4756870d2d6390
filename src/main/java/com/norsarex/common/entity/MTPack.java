/*
 * Describes one outgoing batch: the messages in msgs plus settings that apply to the whole batch,
 * such as send type, schedule, deadline, business type and attachments. A caller fills it through
 * setters and passes it with an Account to PostMsg.post, as SendExample does. msgType and msgTypes
 * interact: getMsgType falls back to the first entry of msgTypes when msgType is unset. Numeric
 * settings default to 0 and object fields to null until they are set.
 */
package com.norsarex.common.entity;

import com.norsarex.MessageData;

import java.util.List;
import java.util.UUID;

/**
 * 下行消息包：一个批次的消息及其发送参数
 */
public class MTPack {

	/**
	 * 消息类型，序号随请求发送
	 */
	public static enum MsgType {
		/**
		 * Each constant has a fixed index starting at 1, so reordering the constants does not
		 * change what is sent; SMS is sent as 1.
		 */
		SMS(1),
		WECHAT(2),
		EMAIL(3);

		private final int index;

		MsgType(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}

	/**
	 * 发送方式，序数随请求发送：MASS为一个内容多个号码，GROUP为每个号码各自的内容
	 */
	public static enum SendType {
		/**
		 * This enum has no explicit code, so its ordinal is sent: MASS is 0 and GROUP is 1.
		 * Inserting a constant before GROUP would change the value GROUP sends.
		 */
		MASS,
		GROUP
	}

	/**
	 * 批次ID，为空时发送前生成
	 */
	private UUID batchID;

	/**
	 * 扩展号
	 */
	private String customNum;

	/**
	 * 消息类型
	 */
	private MsgType msgType;

	/**
	 * 组合消息的各消息类型
	 */
	private List<MsgType> msgTypes;

	/**
	 * 发送方式
	 */
	private SendType sendType;

	/**
	 * 定时发送时间，0为立即发送
	 */
	private long scheduleTime;

	/**
	 * 截止时间，0为不限
	 */
	private long deadline;

	/**
	 * 备注
	 */
	private String remark;

	/**
	 * 业务类型
	 */
	private int bizType;

	/**
	 * 批次名称
	 */
	private String batchName;

	/**
	 * 是否过滤重复号码
	 */
	private boolean distinctFlag;

	/**
	 * 批次附件
	 */
	private List<MediaItem> medias;

	/**
	 * 消息
	 */
	private List<MessageData> msgs;

	/**
	 * 模板编号
	 */
	private String templateNo;

	/**
	 * 是否组合消息
	 */
	private boolean compositeMsg;

	/**
	 * 组合消息等待补发的分钟数
	 */
	private int waitResendMinute;

	public UUID getBatchID() {
		return batchID;
	}

	public void setBatchID(UUID batchID) {
		this.batchID = batchID;
	}

	public String getCustomNum() {
		return customNum;
	}

	public void setCustomNum(String customNum) {
		this.customNum = customNum;
	}

	/**
	 * 未设置消息类型时取组合消息的第一个类型
	 */
	public MsgType getMsgType() {
		// Trace: with msgType null and msgTypes [EMAIL, SMS], the result is EMAIL. An explicit
		// msgType of SMS wins over any list. When both are null, or the list is empty, the result
		// is null.
		if (msgType == null && msgTypes != null && msgTypes.size() > 0) {
			return msgTypes.get(0);
		}
		return msgType;
	}

	/**
	 * Setting msgType back to null re-enables the fallback to msgTypes.
	 */
	public void setMsgType(MsgType msgType) {
		this.msgType = msgType;
	}

	public List<MsgType> getMsgTypes() {
		return msgTypes;
	}

	public void setMsgTypes(List<MsgType> msgTypes) {
		this.msgTypes = msgTypes;
	}

	public SendType getSendType() {
		return sendType;
	}

	public void setSendType(SendType sendType) {
		this.sendType = sendType;
	}

	public long getScheduleTime() {
		return scheduleTime;
	}

	public void setScheduleTime(long scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public long getDeadline() {
		return deadline;
	}

	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getBizType() {
		return bizType;
	}

	public void setBizType(int bizType) {
		this.bizType = bizType;
	}

	public String getBatchName() {
		return batchName;
	}

	public void setBatchName(String batchName) {
		this.batchName = batchName;
	}

	public boolean isDistinctFlag() {
		return distinctFlag;
	}

	public void setDistinctFlag(boolean distinctFlag) {
		this.distinctFlag = distinctFlag;
	}

	public List<MediaItem> getMedias() {
		return medias;
	}

	public void setMedias(List<MediaItem> medias) {
		this.medias = medias;
	}

	public List<MessageData> getMsgs() {
		return msgs;
	}

	/**
	 * The list is stored as given, so later changes the caller makes to it show up in the pack.
	 */
	public void setMsgs(List<MessageData> msgs) {
		this.msgs = msgs;
	}

	public String getTemplateNo() {
		return templateNo;
	}

	public void setTemplateNo(String templateNo) {
		this.templateNo = templateNo;
	}

	public boolean isCompositeMsg() {
		return compositeMsg;
	}

	public void setCompositeMsg(boolean compositeMsg) {
		this.compositeMsg = compositeMsg;
	}

	public int getWaitResendMinute() {
		return waitResendMinute;
	}

	public void setWaitResendMinute(int waitResendMinute) {
		this.waitResendMinute = waitResendMinute;
	}
}
