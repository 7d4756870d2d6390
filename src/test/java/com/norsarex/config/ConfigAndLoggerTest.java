/*
 * Checks the settings PostMsgConfig reads and the on/off switch of PostMsgLogger. The log test
 * hangs a handler on the parent logger that records logger name, level and message. It then makes
 * three logger calls and checks what arrived. Teardown turns logging off and removes the handler
 * so later tests start clean.
 */
package com.norsarex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsarex.common.log.PostMsgLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

public class ConfigAndLoggerTest {

	private final List<String> records = new ArrayList<String>();

	/** 另两个日志器的父日志器，记录都传到这里 */
	private final Logger logger = Logger.getLogger("sdk.postmsg");

	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			records.add(record.getLoggerName() + " " + record.getLevel() + " " + record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@After
	public void tearDown() {
		PostMsgLogger.setEnableLogger(false);
		logger.removeHandler(handler);
	}

	@Test
	public void settingsComeFromPostmsgConfOnTheClasspath() {
		// Expected settings: a 300-second profile fetch interval, with logging, high availability
		// and monitoring all off.
		assertEquals(300, PostMsgConfig.getUserProfilesFetchIntervalSeconds());
		assertFalse(PostMsgConfig.isLoggeEnable());
		assertFalse(PostMsgConfig.isHighAvailabilityEnable());
		assertFalse(PostMsgConfig.isMonitorEnable());
	}

	@Test
	public void loggerWritesToTheThreeNamedLoggersOnlyWhenSwitchedOn() {
		logger.addHandler(handler);
		// Logging starts switched off, so this error never reaches the handler.
		PostMsgLogger.logError("dropped");
		assertTrue(records.isEmpty());

		PostMsgLogger.setEnableLogger(true);
		PostMsgLogger.logInfo("common");
		PostMsgLogger.logCommError("send", "timeout");
		PostMsgLogger.logBizWarn("over quota");

		assertEquals(3, records.size());
		assertEquals("sdk.postmsg INFO common", records.get(0));
		// Communication errors go to sdk.postmsg.comm at SEVERE, with the operation and the detail
		// each preceded by the "@_@" separator.
		assertTrue(records.get(1), records.get(1).matches("sdk\\.postmsg\\.comm SEVERE .+@_@send@_@timeout"));
		// Business warnings go to sdk.postmsg.biz at WARNING.
		assertEquals("sdk.postmsg.biz WARNING over quota", records.get(2));
	}
}
