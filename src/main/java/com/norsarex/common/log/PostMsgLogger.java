/*
 * Gates all SDK logging behind one process-wide switch and forwards enabled messages to
 * LogWrapper's common, communication or business logs. Every method returns at once while the
 * switch is off, which is the starting state, so nothing is written until setEnableLogger(true)
 * runs. The overloads that take a method name prefix the message with a timestamp and that name,
 * joined by SEPARATOR.
 */
package com.norsarex.common.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PostMsgLogger {
	/**
	 * 是否能记录日志，默认不记录
	 */
	private static volatile boolean enableLogger = false;

	private static final String SEPARATOR = "@_@";
	
	/**
	 * 设置记录日志开关
	 * 
	 * @param enable
	 *            数值
	 */
	public static void setEnableLogger(boolean enable) {
		// The field is volatile, so a switch flipped by one thread, such as the config reload
		// thread, is seen by logging calls on other threads without locking.
		enableLogger = enable;
	}

	/**
	 * 记录日志开关
	 * 
	 * @return 数值
	 */
	public static boolean isEnableLogger() {
		return enableLogger;
	}

	/**
	 * 普通日志
	 * 
	 * @param message 信息
	 */
	public static void logInfo(String message) {
		if (!enableLogger) {
			return;
		}
		
		LogWrapper.logInfo(message);
	}

	/**
	 * 警告日志
	 * 
	 * @param message 信息
	 */
	public static void logWarn(String message) {
		if (!enableLogger) {
			return;
		}
		
		LogWrapper.logWarn(message);
	}

	/**
	 * 错误日志
	 * 
	 * @param message 信息
	 */
	public static void logError(String message) {
		if (!enableLogger) {
			return;
		}
		
		LogWrapper.logError(message);
	}

	/**
	 * 通信错误日志
	 * @param message 信息
	 */
	public static void logCommError(String method, String message) {
		if (!enableLogger) {
			return;
		}
		// A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
		// not meant to be shared between threads. The zone is pinned to GMT+8 so timestamps don't
		// depend on the host's default zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		StringBuilder sb = new StringBuilder();
		sb.append(df.format(new Date())).append(SEPARATOR).append(method).append(SEPARATOR).append(message);
		LogWrapper.logCommError(sb.toString());
	}

	/**
	 * 业务警告日志
	 * 
	 * @param message 信息
	 */
	public static void logBizWarn(String message) {
		if (!enableLogger) {
			return;
		}
		
		LogWrapper.logBizWarn(message);
	}

	/**
	 * 业务警告日志
	 *
	 * @param message 信息
	 */
	public static void logBizWarn(String method, String message) {
		if (!enableLogger) {
			return;
		}
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		StringBuilder sb = new StringBuilder();
		sb.append(df.format(new Date())).append(SEPARATOR).append(method).append(SEPARATOR).append(message);
		LogWrapper.logBizWarn(sb.toString());
	}

	/**
	 * 业务错误日志
	 * 
	 * @param message 信息
	 */
	public static void logBizError(String message) {
		if (!enableLogger) {
			return;
		}
		
		LogWrapper.logBizError(message);
	}

	/**
	 * 业务错误日志
	 *
	 * @param message 信息
	 */
	public static void logBizError(String method, String message) {
		if (!enableLogger) {
			return;
		}
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		StringBuilder sb = new StringBuilder();
		sb.append(df.format(new Date())).append(SEPARATOR).append(method).append(SEPARATOR).append(message);
		LogWrapper.logBizError(sb.toString());
	}
}
