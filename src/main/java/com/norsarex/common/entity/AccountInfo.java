/*
 * Holds only the balance, a double that stays 0 until setBalance is called; MOSupport.toAcInfo
 * fills it.
 */
package com.norsarex.common.entity;

/**
 * 帐户信息
 */
public class AccountInfo {

	/**
	 * 余额
	 */
	private double balance;

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}
}
