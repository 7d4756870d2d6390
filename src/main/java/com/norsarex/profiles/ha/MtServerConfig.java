/*
 * Pairs MtServerAttributes with the list of MtServer entries, both bound by alias. The getter
 * returns the stored list itself, not a copy.
 */
package com.norsarex.profiles.ha;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * 下行服务配置
 * 
 */
public class MtServerConfig {
	
	@XStreamAlias("attributes")
	private MtServerAttributes attributes;
	
	@XStreamAlias("mtServers")
	private List<MtServer> mtServers;

	public MtServerAttributes getAttributes() {
		return attributes;
	}

	public void setAttributes(MtServerAttributes attributes) {
		this.attributes = attributes;
	}

	public List<MtServer> getMtServers() {
		return mtServers;
	}

	public void setMtServers(List<MtServer> mtServers) {
		this.mtServers = mtServers;
	}
	
	
	
}
