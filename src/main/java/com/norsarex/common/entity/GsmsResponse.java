/*
 * The outcome of a login or send as the gateway reports it: a numeric result, its message, the
 * request UUID and an attributes string. Every field starts at 0 or null and is filled through
 * setters.
 */
package com.norsarex.common.entity;

import java.util.UUID;

/**
 * 网关对登录和发送的应答
 */
public class GsmsResponse {

	/**
	 * 结果，0为成功
	 */
	private int result;

	/**
	 * 结果说明
	 */
	private String message;

	/**
	 * 请求ID，发送时为批次ID
	 */
	private UUID uuid;

	/**
	 * 附加属性
	 */
	private String attributes;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		// uuid prints in java.util.UUID's standard form, not through UUIDUtil as the protobuf IDs
		// in MTResponse do.
		return "GsmsResponse [result=" + result + ", message=" + message + ", uuid=" + uuid + ", attributes="
				+ attributes + "]";
	}
}
