/*
 * Plain data holder for one inbound message, built by MOSupport.toWechatMOMsgs and returned by
 * ProxyServer.getWechatMOMsgs, with content, type, app id, receive time, open id and a respId.
 */
package com.norsarex;

import com.norsarex.common.util.UUIDUtil;
import com.xuanwu.msggate.common.protobuf.CommonItem;

/**
* 微信MO消息
*/
public class WechatMOMsg {
	
	/**
	 * 消息内容
	 */
	private String content;
	
	/**
	 * 消息类型
	 */
	private String type;
	
	/**
	 * 公众号
	 */
	private String officalAccountAppId;
	
	/**
	 * 接收时间
	 */
	private long recevieTime;
	
	/**
	 * 用户openId
	 */
	private String openId;
	
	/**
	 * 上行id
	 */
	private CommonItem.UUID respId;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getRecevieTime() {
		return recevieTime;
	}

	public void setRecevieTime(long recevieTime) {
		this.recevieTime = recevieTime;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getOfficalAccountAppId() {
		return officalAccountAppId;
	}

	public void setOfficalAccountAppId(String officalAccountAppId) {
		this.officalAccountAppId = officalAccountAppId;
	}

	/**
	 * respId is a CommonItem.UUID, the same type ProxyServer.confirmRequest takes.
	 */
	public CommonItem.UUID getRespId() {
		return respId;
	}

	public void setRespId(CommonItem.UUID respId) {
		this.respId = respId;
	}

	@Override
	public String toString() {
		// respId is printed through UUIDUtil.tranUUID2String rather than through the protobuf
		// object's own toString.
		return "WechatMOMsg [content=" + content + ", type=" + type + ", officalAccountAppId=" + officalAccountAppId
				+ ", recevieTime=" + recevieTime + ", openId=" + openId + ", respId=" + UUIDUtil.tranUUID2String(respId)
				+ "]";
	}

}
