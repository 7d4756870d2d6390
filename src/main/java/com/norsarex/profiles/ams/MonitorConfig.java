/*
 * Holds three monitoring settings, each filled from the XML element of the same alias: the monitor
 * server URL, the report interval in seconds, and a group name that separates data from different
 * server clusters. An absent reportInterval stays 0.
 */
package com.norsarex.profiles.ams;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 帐户监控
 * 
 */
public class MonitorConfig {
	
	/**
	 * 监控服务器地址url
	 */
	@XStreamAlias("serverUrl")
	private String serverUrl;
	
	/**
	 * 上报监控指标频率（秒）
	 */
	@XStreamAlias("reportInterval")
	private int reportInterval;
	
	/**
	 * 监控标识，用于区分“不同集群服务器之间”监控数据的区别
	 */
	@XStreamAlias("serverGroupName")
	private String serverGroupName;

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public int getReportInterval() {
		return reportInterval;
	}

	public void setReportInterval(int reportInterval) {
		this.reportInterval = reportInterval;
	}

	public String getServerGroupName() {
		return serverGroupName;
	}

	public void setServerGroupName(String serverGroupName) {
		this.serverGroupName = serverGroupName;
	}
	
	

}
