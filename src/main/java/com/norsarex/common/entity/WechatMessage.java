/*
 * Carries a template message for one WeChat user: template ID, parameter map, message kind, link
 * and openId. Every field is null until it is set, and nothing here checks that the required ones
 * are present.
 */
package com.norsarex.common.entity;

import java.util.Map;

/**
 * 微信模板消息，序列化为JSON后作为消息内容发送
 */
public class WechatMessage {

	/**
	 * TEMPLATE is the only kind defined, so wechatType is either TEMPLATE or null.
	 */
	public static enum WechatType {
		TEMPLATE
	}

	/**
	 * 模板ID
	 */
	private String templateId;

	/**
	 * 模板数据
	 */
	private Map<String, TemplateData> templateDatas;

	/**
	 * 消息类型
	 */
	private WechatType wechatType;

	/**
	 * 跳转链接
	 */
	private String url;

	/**
	 * 用户openId
	 */
	private String openId;

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public Map<String, TemplateData> getTemplateDatas() {
		return templateDatas;
	}

	public void settTemplateDatas(Map<String, TemplateData> templateDatas) {
		this.templateDatas = templateDatas;
	}

	public WechatType getWechatType() {
		return wechatType;
	}

	public void setWechatType(WechatType wechatType) {
		this.wechatType = wechatType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
