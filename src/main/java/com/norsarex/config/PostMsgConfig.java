/*
 * Names the configuration keys the SDK reads and exposes each as a typed getter over
 * PostMsgConfigReader. Every call reads the current properties, so values picked up by a reload
 * are seen at once.
 */
package com.norsarex.config;

public class PostMsgConfig {

    private static final String LOGGER_ENABLE = "sdk.logger.enable";

    private static final String USER_PROFILES_ENABLE = "sdk.userProfiles.enable";
    private static final String USER_PROFILES_SERVER_URL = "sdk.userProfiles.serverUrl";
    private static final String USER_PROFILES_FETCH_INTERVAL_SECONDS = "sdk.userProfiles.fetchIntervalSeconds";
    
    private static final String HIGH_AVAILABILITY_ENABLE = "sdk.highAvailability.enable";
    
    private static final String MONITOR_ENABLE = "sdk.monitor.enable";
    
    /**
     * Like the other boolean getters, this uses Boolean.parseBoolean, which is true only for
     * "true" in any case; a missing key or any other value reads as false.
     */
    public static boolean isLoggeEnable() {
    	return PostMsgConfigReader.getBoolean(LOGGER_ENABLE);
    }
    
	public static boolean isUserProfilesEnable() {
		return PostMsgConfigReader.getBoolean(USER_PROFILES_ENABLE);
	}

	public static String getUserProfilesServerUrl() {
		return PostMsgConfigReader.getString(USER_PROFILES_SERVER_URL);
	}

	/**
	 * Throws NumberFormatException if the key is missing or is not an integer.
	 */
	public static int getUserProfilesFetchIntervalSeconds() {
		return PostMsgConfigReader.getInt(USER_PROFILES_FETCH_INTERVAL_SECONDS);
	}

	public static boolean isHighAvailabilityEnable() {
		return PostMsgConfigReader.getBoolean(HIGH_AVAILABILITY_ENABLE);
	}

	public static boolean isMonitorEnable() {
		return PostMsgConfigReader.getBoolean(MONITOR_ENABLE);
	}
}
