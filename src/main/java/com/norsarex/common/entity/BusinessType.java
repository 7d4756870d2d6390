/*
 * A business type as read by MOSupport.toBizType: its id, its name, and one BindChannel per spec
 * number. bindChs is null until it is set; toBizType always sets it, possibly to an empty list.
 */
package com.norsarex.common.entity;

import java.util.List;

/**
 * 业务类型
 */
public class BusinessType {

	/**
	 * 业务类型ID，发送时填入MTPack.bizType
	 */
	private int id;

	/**
	 * 名称
	 */
	private String name;

	/**
	 * 绑定的通道
	 */
	private List<BindChannel> bindChs;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<BindChannel> getBindChs() {
		return bindChs;
	}

	public void setBindChs(List<BindChannel> bindChs) {
		this.bindChs = bindChs;
	}
}
