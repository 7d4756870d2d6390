/*
 * Credentials handed to every PostMsg call. Name and password come from the constructor, while
 * from and privateKey stay null until their setters are called, so code that reads them must allow
 * for null.
 */
package com.norsarex.common.entity;

/**
 * 网关帐户
 */
public class Account {

	/**
	 * 帐户名
	 */
	private String name;

	/**
	 * 密码
	 */
	private String password;

	/**
	 * 接入来源，登录时作为附加信息发送
	 */
	private String from;

	/**
	 * 私钥，使用key验证时用于生成签名
	 */
	private String privateKey;

	public Account(String name, String password) {
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}
}
