/*
 * Holds the interval in seconds between checks of failed servers, read from
 * checkFailureServerInterval; when the element is absent, the value stays 0.
 */
package com.norsarex.profiles.ha;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 可用性属性
 * 
 */
public class HaAttributes {

	/**
	 * 检测不可用服务间隔时间（秒）
	 */
	@XStreamAlias("checkFailureServerInterval")
	private int checkFailureServerInterval;

	public int getCheckFailureServerInterval() {
		return checkFailureServerInterval;
	}

	public void setCheckFailureServerInterval(int checkFailureServerInterval) {
		this.checkFailureServerInterval = checkFailureServerInterval;
	}
	
	
}
