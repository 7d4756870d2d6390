/*
 * Keeps one shared copy of the latest downloaded UserProfiles and refreshes it over HTTP.
 * startFetchThread runs a daemon loop that sleeps a configured interval, picks an account name and
 * calls fetchUserProfiles. That method does a GET, parses the XML into UserProfiles, stores it and
 * then notifies the registered listeners. The volatile stopFetch flag is shared by start, stop and
 * the loop. The listener list is guarded by listenersLock, and getUserProfiles returns null until
 * a fetch succeeds.
 */
package com.norsarex.profiles;

import com.norsarex.common.log.PostMsgLogger;
import com.norsarex.common.util.StringUtils;
import com.norsarex.common.util.http.HttpResponse;
import com.norsarex.common.util.http.WebUtils;
import com.norsarex.common.util.xml.XStreamUtil;
import com.norsarex.config.ConfigControlCenter;
import com.norsarex.config.PostMsgConfig;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 访问用户Profiles信息的服务类
 * 用户Profiles（配置）信息包括高可用策略、监控策略等.
 * 本服务根据账户名从管理后台下载用户profiles信息，并启动一独立线程定时检测更新
 * 
 */
public class UserProfilesService {
	
	/**
	 * The holder class is initialized only on the first getInstance call, and JVM class
	 * initialization makes that single construction thread-safe.
	 */
	private static class UserProfilesServiceHolder {
		private static final UserProfilesService INSTANCE = new UserProfilesService();
	}
	
	public static UserProfilesService getInstance() {
		return UserProfilesServiceHolder.INSTANCE;
	}
	

	/**
	 * Guarded by listenersLock; the add method keeps entries unique by equals.
	 */
	private List<UserProfilesListener> listeners = new ArrayList<UserProfilesListener>(5);
	private final Object listenersLock = new Object(); // lock for listeners
	private Thread fetchThread; // 下载线程
	/**
	 * Starts true, meaning no thread is running; it is volatile so the loop sees a stop request
	 * made from another thread.
	 */
	private volatile boolean stopFetch = true; // 是否停止下载
	/**
	 * Null until the first successful fetch, and replaced whole by each later one.
	 */
	private UserProfiles userProfiles;
	/**
	 * When non-null, it overrides ConfigControlCenter.accountName; it is read on every cycle, so a
	 * change applies to the next fetch.
	 */
	private String globalProfilesAccount; 
	
	
	private UserProfilesService() {
		// Registers the root alias before any fromXML call, so a userProfiles root element parses
		// to UserProfiles.
		XStreamUtil.alias("userProfiles", UserProfiles.class);
	}
	
	
	public void setGlobalProfilesAccount(String accountName) {
		this.globalProfilesAccount = accountName;
	}
	
	
	
	/**
	 * Null is ignored, and a listener that is already present is not added twice.
	 */
	public static void addUserProfilesListener(UserProfilesListener listener) {
		if(listener == null) return;
		UserProfilesService inst = UserProfilesService.getInstance();
		synchronized(inst.listenersLock) {
			if(!inst.listeners.contains(listener)) {
				inst.listeners.add(listener);
			}
		}
	}
	
	
	/**
	 * Null is ignored, and removing an absent listener changes nothing.
	 */
	public static void removeUserProfilesListener(UserProfilesListener listener) {
		if(listener == null) return;
		UserProfilesService inst = UserProfilesService.getInstance();
		synchronized(inst.listenersLock) {
			inst.listeners.remove(listener);
		}
	}
	
	

	/**
	 * 启动线程定时从管理后台检测更新本用户Profiles
	 */
	public synchronized void startFetchThread() {
		// The method is synchronized and returns here while a thread is running, so repeated calls
		// start at most one fetch thread.
		if(!this.stopFetch) return;
		
		PostMsgLogger.logInfo("Starting user profiles update thread...");
		this.fetchThread = new Thread() {
			@Override
			public void run() {
				while(!UserProfilesService.this.stopFetch) {
					try {
						// The interval is re-read every cycle and falls back to 30 when it is not
						// a number or is below 1; a configured 0, for example, gives 30.
						int fetchIntervalSeconds = 30;
						try {
							fetchIntervalSeconds = PostMsgConfig.getUserProfilesFetchIntervalSeconds();
						}
						catch (NumberFormatException ignore) {} // 未配置或非数字时用默认值
						if(fetchIntervalSeconds < 1) fetchIntervalSeconds = 30;
						// The loop sleeps before fetching, so the first download happens one
						// interval after start, not at once.
						TimeUnit.SECONDS.sleep(fetchIntervalSeconds);
						
						String accountName = null;
						if(UserProfilesService.this.globalProfilesAccount != null) {
							accountName = UserProfilesService.this.globalProfilesAccount;
						}
						else {
							accountName = ConfigControlCenter.accountName;
						}
						// With no account name, this cycle is skipped and the loop waits another
						// interval.
						if(accountName == null) continue;
						
						UserProfilesService.this.fetchUserProfiles(PostMsgConfig.getUserProfilesServerUrl(), accountName);
					}
					catch (InterruptedException e) {
						// An interrupt from stopFetchThread that arrives during the sleep ends the
						// thread here.
						return;
					}
					catch (Exception e) {
						// Any other failure, such as a bad status or bad XML, is only logged, and
						// the loop goes on to the next cycle.
						PostMsgLogger.logError("Fetch user profiles error: "+e.getMessage());
					}
				}
			}
		};
		// Cleared before start so the loop condition holds on the thread's first check.
		this.stopFetch = false;
		this.fetchThread.setName("Fetch user-profiles thread");
		// As a daemon, the thread does not keep the JVM alive.
		this.fetchThread.setDaemon(true);
		this.fetchThread.start();
		PostMsgLogger.logInfo("User profiles update thread started");
	}
	
	
	/**
	 * 停止下载remote服务器端用户Profiles
	 */
	public synchronized void stopFetchThread() {
		// Interrupt wakes a sleeping loop. Setting stopFetch below makes the loop exit at its next
		// check if the interrupt arrived outside the sleep.
		if(this.stopFetch) return;
		try {
			if(this.fetchThread != null) {
				this.fetchThread.interrupt();
				PostMsgLogger.logInfo("User profiles update thread stoped");
			}
		}
		catch (Exception ignore) {}
		this.stopFetch = true;
	}
	
	
	/**
	 * 从远程（web）服务，下载用户Profiles
	 * <pre>
	 * [http request]
	 * GET {serverUrl}?account={accountName}
	 *                                                   
	 *                                                
	 * [http response] (成功返回)
	 * &lt;userProfiles&gt;
	 * 
	 * 
	 * &lt;/userProfiles&gt;
	 * </pre>
	 * @param serverUrl 连接地址url
	 * @param accountName 用户账户名
	 * @return 下载到的UserProfiles
	 * @throws Exception
	 */
	public UserProfiles fetchUserProfiles(String serverUrl, String accountName) throws Exception {
		if(StringUtils.isBlank(serverUrl)) throw new IllegalArgumentException("serverUrl is blank");
		PostMsgLogger.logInfo("Starting fetch user profiles ...");
		// The account is URL-encoded, so server "S" with account "a b" gives "S?account=a+b". A
		// null account makes URLEncoder throw before any request.
		String reqUrl = serverUrl + "?account="+URLEncoder.encode(accountName, "UTF-8");
		HttpResponse response = WebUtils.doGet(reqUrl, null, 3000, 5000);
		// Any status other than 200 throws with the response body included, leaving the stored
		// profiles and listeners untouched.
		if(response.getStatusCode() != 200) {
			throw new RuntimeException("Fetch user profiles http code: " + response.getStatusCode()+", content: "+response.getContent());
		}
		String content = response.getContent();
		if(StringUtils.isBlank(content)) {
			throw new RuntimeException("Fetch user profiles return empty content");
		}
		
		// The result is stored only once parsing and the cast succeed, so a failed parse keeps the
		// previous profiles.
		this.userProfiles = (UserProfiles) XStreamUtil.fromXML(content);
		
		// notify listeners
		synchronized(listenersLock) {
			// Listeners run on the fetching thread while the lock is held, and each one's
			// exception is logged without skipping the rest. A listener must not add or remove
			// listeners from inside notifyWhenRefresh, because that would change this list during
			// the loop.
			for(UserProfilesListener listener : listeners) {
				try {
					listener.notifyWhenRefresh();
				}catch(Exception e) {
					PostMsgLogger.logError("Notify user profiles listener error: "+e.getMessage());
				}
			}
		}

		
		return this.userProfiles;
	}

	
	public static UserProfiles getUserProfiles() {
		return getInstance().userProfiles;
	}
	
	
	/**
	 * True before the first start and after stopFetchThread.
	 */
	public boolean isStopFetch() {
		return this.stopFetch;
	}
	
	

}
