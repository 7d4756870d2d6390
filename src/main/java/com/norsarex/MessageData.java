/*
 * Describes one recipient of a batch and what they receive; MTPack holds a list of these. The
 * constructors set only phone and content. The channel-specific fields (openId, email and
 * emailContent, templateDatas and url, medias) stay null unless they are set. SendExample builds
 * two of these with identical content for a MASS send.
 */
package com.norsarex;

import com.norsarex.common.entity.MediaItem;
import com.norsarex.common.entity.TemplateData;

import java.util.List;
import java.util.Map;

/**
 * 单条消息：接收号码与内容
 */
public class MessageData {

	/**
	 * 手机号码
	 */
	private String phone;

	/**
	 * 消息内容
	 */
	private String content;

	/**
	 * 自定义消息ID
	 */
	private String customMsgID;

	/**
	 * 扩展号
	 */
	private String customNum;

	/**
	 * 是否VIP
	 */
	private boolean vipFlag;

	/**
	 * 机构代码
	 */
	private String orgCode;

	/**
	 * 消息格式，0为不设置
	 */
	private int msgFmt;

	/**
	 * 微信用户openId
	 */
	private String openId;

	/**
	 * 邮件地址
	 */
	private String email;

	/**
	 * 邮件内容
	 */
	private String emailContent;

	/**
	 * 模板数据
	 */
	private Map<String, TemplateData> templateDatas;

	/**
	 * 微信模板消息跳转链接
	 */
	private String url;

	/**
	 * 附件
	 */
	private List<MediaItem> medias;

	public MessageData() {
	}

	/**
	 * All other fields keep their Java defaults: vipFlag is false, msgFmt is 0 and the references
	 * are null.
	 */
	public MessageData(String phone, String content) {
		this.phone = phone;
		this.content = content;
	}

	/**
	 * Same as the two-argument constructor plus orgCode, so a caller can set the organisation in
	 * one expression.
	 */
	public static MessageData getInstance(String phone, String content, String orgCode) {
		MessageData msg = new MessageData(phone, content);
		msg.setOrgCode(orgCode);
		return msg;
	}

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

	public String getCustomMsgID() {
		return customMsgID;
	}

	public void setCustomMsgID(String customMsgID) {
		this.customMsgID = customMsgID;
	}

	public String getCustomNum() {
		return customNum;
	}

	public void setCustomNum(String customNum) {
		this.customNum = customNum;
	}

	public boolean isVipFlag() {
		return vipFlag;
	}

	public void setVipFlag(boolean vipFlag) {
		this.vipFlag = vipFlag;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public int getMsgFmt() {
		return msgFmt;
	}

	public void setMsgFmt(int msgFmt) {
		this.msgFmt = msgFmt;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmailContent() {
		return emailContent;
	}

	public void setEmailContent(String emailContent) {
		this.emailContent = emailContent;
	}

	public Map<String, TemplateData> getTemplateDatas() {
		return templateDatas;
	}

	public void setTemplateDatas(Map<String, TemplateData> templateDatas) {
		this.templateDatas = templateDatas;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<MediaItem> getMedias() {
		return medias;
	}

	public void setMedias(List<MediaItem> medias) {
		this.medias = medias;
	}
}
