/*
 * Root object of the profiles XML, bound to the userProfiles alias; it holds a high-availability
 * section and an ams section, and either field stays null when its element is absent.
 */
package com.norsarex.profiles;

import com.norsarex.profiles.ams.Ams;
import com.norsarex.profiles.ha.HighAvailability;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("userProfiles")
public class UserProfiles {

	@XStreamAlias("highAvailability")
	private HighAvailability highAvailability;
	
	@XStreamAlias("ams")
	private Ams ams;
	
	
	public HighAvailability getHighAvailability() {
		return highAvailability;
	}

	public void setHighAvailability(HighAvailability highAvailability) {
		this.highAvailability = highAvailability;
	}

	public Ams getAms() {
		return ams;
	}

	public void setAms(Ams ams) {
		this.ams = ams;
	}
	
	

}
