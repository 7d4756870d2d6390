/*
 * Holds how many times to try switching to another uplink server after a failure; a new instance
 * starts at Integer.MIN_VALUE rather than 0.
 */
package com.norsarex.profiles.ha;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 上行服务属性
 * 
 */
public class MoServerAttributes {
	
	/**
	 * 服务不可用尝试切换到其它服务次数
	 */
	@XStreamAlias("trySwitchTimes")
	private int trySwitchTimes = Integer.MIN_VALUE;

	public int getTrySwitchTimes() {
		return trySwitchTimes;
	}

	public void setTrySwitchTimes(int trySwitchTimes) {
		this.trySwitchTimes = trySwitchTimes;
	}

	
	

}
