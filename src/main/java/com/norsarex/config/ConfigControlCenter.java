/*
 * Applies SDK feature switches read from configuration and keeps them current. initialize stores
 * the PostMsg instance, applies all switches once, and then starts a daemon thread that reloads
 * the properties and reapplies the switches every ten seconds. Each pass turns logging,
 * user-profile fetching, high availability and performance monitoring on or off to match the
 * loaded values. A shared lock keeps two passes from overlapping.
 */
package com.norsarex.config;

import com.norsarex.PostMsg;
import com.norsarex.ams.AmsMonitor;
import com.norsarex.common.log.PostMsgLogger;
import com.norsarex.ha.HAMonitor;
import com.norsarex.profiles.UserProfilesService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 短信发送通道配置控制中心，重新加载配置文件，构建控制中心
 *
 */
public class ConfigControlCenter {

	/**
	 * 是否第一次初始化成功
	 */
	private static volatile boolean initialize = false;

	/**
	 * 10秒重新读取配置
	 */
	private static final int RELOAD_INTERVAL_SECONDS = 10;

	/**
	 * 是否停止重新加载配置
	 */
	private static boolean stopReloadConfig = false;

	/**
	 * 配置文件加载锁，防止自运行中重新加载配置和用户线程中，使用重载方法时，同时对配置文件加锁
	 */
	private static Lock configLoadLock = new ReentrantLock();

	private static PostMsg postMsg;

	public static volatile String accountName = null;

	/**
	 * 初始化短信发送通道，包括：
	 * 启动重新加载配置的线程
	 * 
	 * @param postMsg
	 */
	public static synchronized void initialize(PostMsg postMsg) {
		// Stored on every call, even after the first, and read later by settingHighAvailability to
		// seed the HA servers.
		ConfigControlCenter.postMsg = postMsg;

		if (PostMsg.isHighAvailability()) {
			HAMonitor haMonitor = HAMonitor.getInstance();
			haMonitor.setInitMtServer(ConfigControlCenter.postMsg.getCmHost());
			haMonitor.setInitMoServer(ConfigControlCenter.postMsg.getWsHost());

			PostMsg.setHaMonitor(haMonitor);
		}

		// This check comes after the HA block, so repeated calls still refresh the HA servers from
		// the new PostMsg but never start a second reload thread.
		if (initialize) {
			return;
		}

		// Applied synchronously before the thread starts, because the thread waits ten seconds
		// before its first reload.
		onConfigLoad();
		startConfigReloadThread();

		initialize = true;
	}


	/**
	 * 启动重新加载配置线程
	 */
	private static void startConfigReloadThread() {
		Thread reloadConfigThread = new Thread() {
			@Override
			public void run() {
				while (!stopReloadConfig) {
					try {
						TimeUnit.SECONDS.sleep(RELOAD_INTERVAL_SECONDS);

						/*
						 * 可能涉及的动作包括
						 * PostMsgLogger开关等
						 */
						PostMsgConfigReader.reloadProperties();
						onConfigLoad();
					} catch (Exception e) {
						// A failure is logged and the loop continues, so one bad reload does not
						// end periodic reloading.
						PostMsgLogger.logError("ConfigControlCenter: realod config error: " + e.getMessage());
					}
				}
			}
		};
		reloadConfigThread.setName("PostMsg Config Reload");
		// As a daemon thread, this loop does not keep the JVM alive.
		reloadConfigThread.setDaemon(true); //设置为后台线程
		reloadConfigThread.start();
	}

	/**
	 * 加载配置文件的动作，所有配置加载成功将利用加载的数据重建关联的模块
	 */
	private static void onConfigLoad() {
		// tryLock is used instead of lock: if another pass holds the lock, this one is skipped
		// rather than queued, and the next tick picks up the changes.
		if (configLoadLock.tryLock()) {
			try {
				// The logging switch is applied first so the later steps log according to the
				// value just read.
				settingLogger(); //日志开关

				settingFetchUserProfiles(); //用户画像开关

				settingHighAvailability();//高可用开关

				settingMonitor(); //性能监控开关
			} finally {
				configLoadLock.unlock();
			}
		}
	}
	
	/**
	 * 设置日志开关
	 */
	private static void settingLogger() {
		try {
			if (PostMsgConfig.isLoggeEnable()) {
				PostMsgLogger.setEnableLogger(true);
			} else {
				PostMsgLogger.setEnableLogger(false);
			}
		} catch (Exception e) {
			//ignore
		}
	}
	
	/**
	 * 设置定时拉取用户画像开关
	 */
	private static void settingFetchUserProfiles() {
		UserProfilesService inst = UserProfilesService.getInstance();

		try {
			if (PostMsgConfig.isUserProfilesEnable()) {
				// Starts the fetch thread only when it is stopped, and stops it only when it is
				// running, so repeated passes with an unchanged value do nothing.
				if (!inst.isStopFetch()) {
					return;
				}
				inst.startFetchThread();
			} else {
				if (!inst.isStopFetch()) {
					inst.stopFetchThread();
				}
			}
		} catch (Exception e) {
			PostMsgLogger.logError("Read config: user profiles error: " + e.getMessage());
		}
	}
	
	/**
	 * 设置高可用开关
	 */
	private static void settingHighAvailability() {
		HAMonitor haMonitor = HAMonitor.getInstance();
		
		try {
			if (PostMsgConfig.isHighAvailabilityEnable()) {
				// If HA is already on, return here so the monitor is not started a second time.
				if (PostMsg.isHighAvailability()) {
					return;
				}
				
				PostMsgLogger.logInfo("Starting enable high availability function ...");
				// Seeds the monitor from the PostMsg stored by initialize, which sets it before
				// any onConfigLoad pass runs.
				haMonitor.setInitMtServer(postMsg.getCmHost());
				haMonitor.setInitMoServer(postMsg.getWsHost());
				haMonitor.startMonitor();
				PostMsg.setHaMonitor(haMonitor);
				PostMsg.setHighAvailability(true);
				PostMsgLogger.logInfo("High availability function enabled");
			} else {
				if (PostMsg.isHighAvailability()) {
					PostMsgLogger.logInfo("Starting disable high availability function ...");
					haMonitor.closeMonitor();
					PostMsg.setHaMonitor(null);
					PostMsg.setHighAvailability(false);
					PostMsgLogger.logInfo("High availability function disabled");
				}
			}
		} catch (Exception e) {
			PostMsgLogger.logError("Read config: high availability error: "
					+ e.getMessage());
		}
	}
	
	/**
	 * 设置性能监控开关
	 */
	private static void settingMonitor() {
		try {
			if (PostMsgConfig.isMonitorEnable()) {
				AmsMonitor.setMonitoring(true);
			} else {
				AmsMonitor.setMonitoring(false);
			}
		} catch (Exception e) {
			PostMsgLogger.logError("Read config: performance monitor error: " + e.getMessage());
		}
	}
}
