/*
 * Wraps one spec number; MOSupport.toBizType builds one of these for each number listed under a
 * business type.
 */
package com.norsarex.common.entity;

/**
 * 业务类型绑定的通道
 */
public class BindChannel {

	/**
	 * 特服号
	 */
	private String specNumber;

	public String getSpecNumber() {
		return specNumber;
	}

	public void setSpecNumber(String specNumber) {
		this.specNumber = specNumber;
	}
}
