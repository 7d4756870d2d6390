/*
 * Pairs MoServerAttributes with the list of MoServer entries, both bound by alias. The getter
 * returns the stored list itself, so changes a caller makes to it alter this profile.
 */
package com.norsarex.profiles.ha;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * 上行服务配置
 * 
 */
@XStreamAlias("moServerConfig")
public class MoServerConfig {
	
	@XStreamAlias("attributes")
	private MoServerAttributes attributes;
	
	@XStreamAlias("moServers")
	private List<MoServer> moServers;

	public MoServerAttributes getAttributes() {
		return attributes;
	}

	public void setAttributes(MoServerAttributes attributes) {
		this.attributes = attributes;
	}

	public List<MoServer> getMoServers() {
		return moServers;
	}

	public void setMoServers(List<MoServer> moServers) {
		this.moServers = moServers;
	}
	
	
	
}
