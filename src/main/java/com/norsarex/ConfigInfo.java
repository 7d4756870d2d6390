/*
 * Holds an account's AccountInfo, fixed at construction, with a settable array of canumber values.
 * canumber stays null until setCanumber is called, and the getter returns the stored array itself
 * rather than a copy.
 */
package com.norsarex;

import com.norsarex.common.entity.AccountInfo;

/**
 * 帐户配置信息：余额与绑定通道的特服号
 */
public class ConfigInfo {

	/**
	 * 帐户信息
	 */
	private AccountInfo accountInfo;

	/**
	 * 特服号
	 */
	private String[] canumber;

	public ConfigInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	public String[] getCanumber() {
		return canumber;
	}

	public void setCanumber(String[] canumber) {
		this.canumber = canumber;
	}
}
