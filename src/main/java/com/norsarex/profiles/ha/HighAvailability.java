/*
 * Groups the high-availability profile into shared HaAttributes, an MtServerConfig and a
 * MoServerConfig, each bound by its XML alias. A section missing from the XML stays null, so
 * callers must check before reading into it.
 */
package com.norsarex.profiles.ha;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 可用性
 * 
 */
public class HighAvailability {

	
	@XStreamAlias("attributes")
	private HaAttributes attributes;
	
	
	@XStreamAlias("mtServerConfig")
	private MtServerConfig mtServerConfig;
	
	
	@XStreamAlias("moServerConfig")
	private MoServerConfig moServerConfig;


	public HaAttributes getAttributes() {
		return attributes;
	}


	public void setAttributes(HaAttributes attributes) {
		this.attributes = attributes;
	}


	public MtServerConfig getMtServerConfig() {
		return mtServerConfig;
	}


	public void setMtServerConfig(MtServerConfig mtServerConfig) {
		this.mtServerConfig = mtServerConfig;
	}


	public MoServerConfig getMoServerConfig() {
		return moServerConfig;
	}


	public void setMoServerConfig(MoServerConfig moServerConfig) {
		this.moServerConfig = moServerConfig;
	}


	
	
	
}
