/*
 * Wraps a ProxyServer that talks to two endpoints, gwHost for sending and wsHost for queries, and
 * adds failover on top of it. Each public call forwards to the current proxy. If that call throws,
 * a private doRe helper checks a failure counter, may ask the matching HostInfo to change host and
 * rebuild the proxy, and then calls the same public method again recursively. Sending uses
 * sendFailCount and reSendTimes. The query methods that have doRe helpers all share
 * moQueryFailCount, reMoQueryTimes and the isMoReQuerySuccess flag, so that state carries over
 * between calls of different kinds. The deprecated members keep an older style built around a
 * stored account and int result codes.
 */
package com.norsarex;

import com.norsarex.common.MTSupport;
import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.AccountInfo;
import com.norsarex.common.entity.BindChannel;
import com.norsarex.common.entity.BusinessType;
import com.norsarex.common.entity.GsmsResponse;
import com.norsarex.common.entity.MTPack;
import com.norsarex.common.entity.MTReport;
import com.norsarex.common.entity.MTResponse;
import com.norsarex.common.entity.TicketInfo;
import com.norsarex.common.util.CommonUtil;
import com.norsarex.common.util.Interceptor;
import com.xuanwu.msggate.common.protobuf.CommonItem;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PostMsg
{
	/**
	 * Kept here so that each rebuilt ProxyServer gets the same setting; the proxy built in the
	 * constructor receives it only when setAutoConfirm is called.
	 */
	private boolean autoConfirm = true;

	/**
	 * Stored so that proxies rebuilt after a host change get the same interceptor; the first proxy
	 * receives it only through setInterceptor.
	 */
	private Interceptor interceptor;

	/**
	 * Endpoint for the query calls; changeMOAddress asks it to change host and then rebuilds the
	 * proxy around it.
	 */
	private HostInfo wsHost = new HostInfo("203.0.113.10", 8080);

	/**
	 * Endpoint for sending; getCmHost returns this same object, and the host-and-port constructors
	 * call setHost on it after the proxy has already been built from it.
	 */
	private HostInfo gwHost = new HostInfo("203.0.113.10", 18013);

	/**
	 * Replaced by a new instance whenever either host changes, so a reference obtained earlier
	 * through getProxy keeps pointing at the old instance.
	 */
	private ProxyServer proxy;
	/**
	 * These three are kept so that a rebuilt proxy uses the same connection mode, timeout and
	 * connection limit as the first one.
	 */
	private boolean isInShortMode;
	private int soTimeout;
	private int maxConns;

	/**
	 * With the default of 0 there is no same-host retry: the first failure goes straight to a host
	 * change.
	 */
	private int reSendTimes = 0;
	private int reMoQueryTimes = 0;
	/**
	 * Count failures since the last host switch; they are reset only when they reach their limit,
	 * never after a success.
	 */
	private int sendFailCount = 0;
	private int moQueryFailCount = 0;

	public PostMsg()
	{
		// Chains to the defaults of long-connection mode, a 50000 timeout and 2 connections.
		this(false);
	}

	public PostMsg(boolean isInShortMode)
	{
		this(isInShortMode, 50000);
	}

	public PostMsg(boolean shortConnMode, int soTimeout)
	{
		this(shortConnMode, soTimeout, 2);
	}

	public PostMsg(boolean shortConnMode, int soTimeout, int maxConns)
	{
		this.isInShortMode = shortConnMode;
		this.soTimeout = soTimeout;
		this.maxConns = maxConns;

		proxy = new ProxyServer(gwHost, wsHost, shortConnMode, soTimeout, maxConns);
	}

	public PostMsg(String host, int port)
	{
		// Builds with the defaults first, then points the send endpoint at the given host and
		// port.
		this(false, 50000, 2);
		
		getCmHost().setHost(host, port);
	}

	public PostMsg(String host, int port, boolean shortConnMode, int soTimeout, int maxConns)
	{
		this(shortConnMode, soTimeout, maxConns);
		
		getCmHost().setHost(host, port);
	}
	
	public HostInfo getCmHost()
	{
		return gwHost;
	}

	public HostInfo getWsHost()
	{
		return wsHost;
	}

	public ProxyServer getProxy()
	{
		return proxy;
	}

	public GsmsResponse post(Account account, MTPack pack) throws Exception
	{
		// An invalid pack throws here, outside the try, so it never starts a retry.
		MTSupport.verifyPack(pack);

		try
		{
			return proxy.sendMessage(account, pack);
		} catch (Exception e)
		{
			// doReSend may call post again recursively; a non-null response means a retry
			// succeeded. When no retry is allowed, this attempt's exception is rethrown and passes
			// up through any outer retry frames.
			GsmsResponse resp = doReSend(account, pack);
			if (resp != null)
			{
				return resp;
			}
			throw e;
		}
	}

	private GsmsResponse doReSend(Account account, MTPack pack) throws Exception
	{
		if (isNeedRePost())
		{
			return post(account, pack);
		}
		return null;
	}

	// Retries on the same host until reSendTimes is reached, then switches to the next host
	private boolean isNeedRePost()
	{
		// Example with reSendTimes 2: the first two failures raise sendFailCount to 1 and then 2
		// and retry the same host. The third failure finds 2 >= 2, resets the count to 0 and
		// switches host. If changeMTAddress returns false, retrying stops.
		boolean flag = true;
		if (sendFailCount >= reSendTimes)
		{
			sendFailCount = 0;
			flag = changeMTAddress();
		} else
		{
			sendFailCount++;
		}
		return flag;
	}

	private boolean changeMTAddress()
	{
		// The proxy is rebuilt only when the host really changed, and the stored autoConfirm and
		// interceptor are reapplied to the new instance.
		boolean isChanged = getCmHost().changeHost();
		if (isChanged)
		{
			System.out.println("change mt address");
			proxy = new ProxyServer(getCmHost(), wsHost, isInShortMode, soTimeout, maxConns);
			proxy.setAutoConfirm(autoConfirm);
			proxy.setInterceptor(interceptor);
		}

		return isChanged;
	}

	/**
	 * Signals from a doRe query helper to its caller's catch block that a recursive retry
	 * returned. The catch clears it right away so the next failure starts at false. Because it is
	 * one field, every query method shares it.
	 */
	boolean isMoReQuerySuccess = false;

	public static final int E_INVALID_USER_PASSWORD = -6;

	/**
	 * Returned by getRemainFee and modifyPassword(String) when the failure is a ConnectException.
	 */
	public static final int E_FAILED_CONNECTED_TO_SERVER = -3;

	public static final int E_FAILED_TO_POST_MESSAGE = -99;

	/**
	 * Returned by the deprecated array post methods when CommonUtil.isValidArray rejects the input
	 * array.
	 */
	public static final int E_INVALID_MESSAGE_DATA = -5;

	public MTReport[] getReports(Account account, int fetchSize) throws Exception
	{
		// A non-positive fetchSize returns null without contacting the server.
		if (fetchSize <= 0)
		{
			return null;
		}

		try
		{
			return proxy.getReports(account, fetchSize, 3);
		} catch (Exception e)
		{
			// If the first call throws and the retry succeeds, the helper sets the flag, and this
			// catch sees true, clears it and returns the retry's reports. If no retry is allowed,
			// the flag is still false and e is rethrown.
			MTReport[] reports = doReMoQueryReport(account, fetchSize);
			if (isMoReQuerySuccess)
			{
				isMoReQuerySuccess = false;
				return reports;
			}
			throw e;
		}
	}

	private MTReport[] doReMoQueryReport(Account account, int fetchSize) throws Exception
	{
		if (ifNeedMoReQuery())
		{
			// If this recursive call also fails, its own catch may retry further, and any
			// exception it throws propagates before the flag is set.
			MTReport[] reports = getReports(account, fetchSize);

			isMoReQuerySuccess = true;
			return reports;
		}
		return null;
	}

	private boolean ifNeedMoReQuery()
	{
		// Same counting scheme as isNeedRePost but with the query counters. With reMoQueryTimes 1,
		// one same-host retry is made before the query host is switched.
		boolean flag = true;
		if (moQueryFailCount >= reMoQueryTimes)
		{
			moQueryFailCount = 0;
			flag = changeMOAddress();
		} else
		{
			moQueryFailCount++;
		}
		return flag;
	}

	private boolean changeMOAddress()
	{
		// Rebuilds around the current gwHost field and the changed wsHost, so the send endpoint is
		// kept.
		boolean isChanged = getWsHost().changeHost();
		if (isChanged)
		{
			System.out.println("change mo address");
			proxy = new ProxyServer(gwHost, getWsHost(), isInShortMode, soTimeout, maxConns);
			proxy.setAutoConfirm(autoConfirm);
			proxy.setInterceptor(interceptor);
		}
		return isChanged;
	}

	public MOMsg[] getMOMsgs(Account account, int fetchSize) throws Exception
	{
		if (fetchSize <= 0)
		{
			return null;
		}
		try
		{
			return proxy.getMOMsgs(account, fetchSize);
		} catch (Exception e)
		{
			// Follows the getReports retry pattern and shares the query counters and flag with it.
			MOMsg[] msgs = doReMoQueryMO(account, fetchSize);
			if (isMoReQuerySuccess)
			{
				isMoReQuerySuccess = false;
				return msgs;
			}
			throw e;
		}
	}

	private MOMsg[] doReMoQueryMO(Account account, int fetchSize) throws Exception
	{
		if (ifNeedMoReQuery())
		{
			MOMsg[] msgs = getMOMsgs(account, fetchSize);
			isMoReQuerySuccess = true;
			return msgs;
		}
		return null;
	}

	public WechatMOMsg[] getWechatMOMsgs(Account account, int fetchSize) throws Exception
	{
		if (fetchSize <= 0)
		{
			return null;
		}
		try
		{
			return proxy.getWechatMOMsgs(account, fetchSize);
		} catch (Exception e)
		{
			WechatMOMsg[] msgs = doReQueryWechatMO(account, fetchSize);
			if (isMoReQuerySuccess)
			{
				isMoReQuerySuccess = false;
				return msgs;
			}
			throw e;
		}
	}

	private WechatMOMsg[] doReQueryWechatMO(Account account, int fetchSize) throws Exception
	{
		if (ifNeedMoReQuery())
		{
			WechatMOMsg[] msgs = getWechatMOMsgs(account, fetchSize);
			isMoReQuerySuccess = true;
			return msgs;
		}
		return null;
	}
	
	public void setInterceptor(Interceptor interceptor) {
		this.interceptor = interceptor;
		// Also stored so that proxies rebuilt after a host change keep the interceptor.
		proxy.setInterceptor(interceptor);
	}

	public AccountInfo getAccountInfo(Account account) throws Exception
	{
		try
		{
			return proxy.getAccountInfo(account);
		} catch (Exception e)
		{
			// Account info lookups fail over through the query host and its counters, the same as
			// message queries.
			AccountInfo accountInfo = doReGetAccountInfo(account);
			if (isMoReQuerySuccess)
			{
				isMoReQuerySuccess = false;
				return accountInfo;
			}
			throw e;
		}
	}

	private AccountInfo doReGetAccountInfo(Account account) throws Exception
	{
		if (ifNeedMoReQuery())
		{
			AccountInfo ai = getAccountInfo(account);
			isMoReQuerySuccess = true;
			return ai;
		}
		return null;
	}

	public MTResponse[] getResps(Account account, int fetchSize) throws Exception
	{
		if (fetchSize <= 0)
		{
			return null;
		}

		try
		{
			return proxy.getResps(account, fetchSize, 3);
		} catch (Exception e)
		{
			MTResponse[] reps = doReGetResps(account, fetchSize);
			if (isMoReQuerySuccess)
			{
				isMoReQuerySuccess = false;
				return reps;
			}
			throw e;
		}
	}

	private MTResponse[] doReGetResps(Account account, int fetchSize) throws Exception
	{
		if (ifNeedMoReQuery())
		{
			MTResponse[] resps = getResps(account, fetchSize);
			isMoReQuerySuccess = true;
			return resps;
		}
		return null;
	}

	public MTResponse[] findResps(Account account, int pageIndex, UUID batchID, String phone, int method) throws Exception
	{
		if (pageIndex <= 0)
		{
			return null;
		}
		// At least one of batchID or a non-blank phone is required; the check runs before any
		// server call, so it never starts a retry.
		if (batchID == null && CommonUtil.isBlank(phone))
		{
			throw new IllegalArgumentException("参数无效（批次ID和手机号码其中一项不能为空）");
		}

		try
		{
			// A method value of 1 becomes false in the proxy call, and any other value becomes
			// true.
			return proxy.findResps(account, pageIndex, batchID, phone, method != 1);
		} catch (Exception e)
		{
			MTResponse[] resps = doReFindResps(account, pageIndex, batchID, phone, method);
			if (isMoReQuerySuccess)
			{
				isMoReQuerySuccess = false;
				return resps;
			}
			throw e;
		}
	}

	private MTResponse[] doReFindResps(Account account, int pageIndex, UUID batchID, String phone, int method) throws Exception
	{
		if (ifNeedMoReQuery())
		{
			MTResponse[] resp = findResps(account, pageIndex, batchID, phone, method);
			isMoReQuerySuccess = true;
			return resp;
		}
		return null;
	}

	@Deprecated
	public TicketInfo findTickets(Account account, String phone, Date startTime, Date endTime, String userName, int pageIndex)
			throws Exception
	{
		if (pageIndex <= 0)
		{
			return null;
		}

		try
		{
			return proxy.findTickets(account, phone, startTime, endTime, userName, pageIndex);
		} catch (Exception e)
		{
			TicketInfo ti = doReFindTickets(account, phone, startTime, endTime, userName, pageIndex);
			if (isMoReQuerySuccess)
			{
				isMoReQuerySuccess = false;
				return ti;
			}
			throw e;
		}
	}

	private TicketInfo doReFindTickets(Account account, String phone, Date startTime, Date endTime, String userName, int pageIndex)
			throws Exception
	{
		if (ifNeedMoReQuery())
		{
			TicketInfo ti = findTickets(account, phone, startTime, endTime, userName, pageIndex);
			isMoReQuerySuccess = true;
			return ti;
		}
		return null;
	}

	public MTReport[] findReports(Account account, int pageIndex, UUID batchID, String phone, int method) throws Exception
	{
		if (pageIndex <= 0)
		{
			return null;
		}
		// Same argument rule as findResps, checked before the server is contacted.
		if (batchID == null && CommonUtil.isBlank(phone))
		{
			throw new IllegalArgumentException("参数无效（批次ID和手机号码其中一项不能为空）");
		}
		try
		{
			return proxy.findReports(account, pageIndex, batchID, phone, method != 1);
		} catch (Exception e)
		{
			MTReport[] reports = doReFindReports(account, pageIndex, batchID, phone, method);
			if (isMoReQuerySuccess)
			{
				isMoReQuerySuccess = false;
				return reports;
			}
			throw e;
		}
	}

	private MTReport[] doReFindReports(Account account, int pageIndex, UUID batchID, String phone, int method) throws Exception
	{
		if (ifNeedMoReQuery())
		{
			MTReport[] reports = findReports(account, pageIndex, batchID, phone, method);
			isMoReQuerySuccess = true;
			return reports;
		}
		return null;
	}

	public int modifyPassword(Account account, String newPwd) throws Exception
	{
		// The password format is checked locally, so a rejected value throws without reaching the
		// server or the retry logic.
		if (!CommonUtil.checkPwd(newPwd))
		{
			throw new IllegalArgumentException("参数无效(newPwd:参数值错误,要求为8-20位数字和字母的组合,且不能为空)");
		}

		try
		{
			return proxy.modifyPassword(account, newPwd);
		} catch (Exception e)
		{
			int result = doReModifyPassword(account, newPwd);
			if (isMoReQuerySuccess)
			{
				isMoReQuerySuccess = false;
				return result;
			}
			throw e;
		}
	}

	private int doReModifyPassword(Account account, String newPwd) throws Exception
	{
		if (ifNeedMoReQuery())
		{
			int result = modifyPassword(account, newPwd);
			isMoReQuerySuccess = true;
			return result;
		}
		// This -100 only reaches the catch in modifyPassword, where the flag is still false, so
		// the original exception is thrown instead.
		return -100;
	}

	public BusinessType[] getBizTypes(Account account) throws Exception
	{
		try
		{
			return proxy.getBizTypes(account);
		} catch (Exception e)
		{
			BusinessType[] types = doReGetBizTypes(account);
			if (isMoReQuerySuccess)
			{
				isMoReQuerySuccess = false;
				return types;
			}
			throw e;
		}
	}

	private BusinessType[] doReGetBizTypes(Account account) throws Exception
	{
		if (ifNeedMoReQuery())
		{
			BusinessType[] types = getBizTypes(account);
			isMoReQuerySuccess = true;
			return types;
		}
		return null;
	}

	public boolean confirmRespRequest(Account account, CommonItem.UUID uuid) throws Exception
	{
		// Confirmation calls go straight to the current proxy with no retry or host change.
		return proxy.confirmRequest(account, CommonItem.OMsgType.RESP, uuid);
	}

	public boolean confirmReportRequest(Account account, CommonItem.UUID uuid) throws Exception
	{
		return proxy.confirmRequest(account, CommonItem.OMsgType.REPORT, uuid);
	}

	public boolean confirmMoRequest(Account account, CommonItem.UUID uuid) throws Exception
	{
		return proxy.confirmRequest(account, CommonItem.OMsgType.MO, uuid);
	}

	public void setAutoConfirm(boolean autoConfirm)
	{
		this.autoConfirm = autoConfirm;
		// Updates the current proxy and remembers the value for proxies rebuilt later.
		proxy.setAutoConfirm(autoConfirm);
	}

	public boolean isAutoConfirm()
	{
		return autoConfirm;
	}

	public int getReSendTimes()
	{
		return reSendTimes;
	}

	public void setReSendTimes(int reSendTimes)
	{
		// Read on the next send failure; a value at or below the current sendFailCount makes that
		// failure switch host at once.
		this.reSendTimes = reSendTimes;
	}

	public int getReMoQueryTimes()
	{
		return reMoQueryTimes;
	}

	public void setReMoQueryTimes(int reMoQueryTimes)
	{
		this.reMoQueryTimes = reMoQueryTimes;
	}

	/**
	 * Used only by the deprecated members; set through setUser or the name/password constructor.
	 */
	private Account account;

	@Deprecated
	public PostMsg(String name, String password)
	{
		this(false);

		setUser(name, password);
	}

	@Deprecated
	public void setUser(String name, String password)
	{
		this.account = new Account(name, password);
	}

	@Deprecated
	public void getUser(StringBuilder name, StringBuilder password)
	{
		// Replaces the builders' whole contents rather than appending to them.
		name.replace(0, name.length(), account.getName());
		password.replace(0, password.length(), account.getPassword());
	}

	@Deprecated
	public int getRemainFee()
	{
		try
		{
			AccountInfo acInfo = getAccountInfo(account);
			// A null AccountInfo reads as 0; otherwise the balance is cast to int.
			return acInfo == null ? 0 : (int) acInfo.getBalance();
		} catch (Exception e)
		{
			// A ConnectException maps to E_FAILED_CONNECTED_TO_SERVER (-3); any other exception is
			// rethrown unchecked, carrying only its message.
			if (e instanceof ConnectException)
			{
				return E_FAILED_CONNECTED_TO_SERVER;
			}
			throw new RuntimeException(e.getMessage());
		}
	}

	@Deprecated
	public MOMsg[] getMOMsg() throws ConnectException
	{
		try
		{
			// Fetches up to 100 messages for the stored account.
			return getMOMsgs(account, 100);
		} catch (Exception e)
		{
			if (e instanceof ConnectException)
			{
				// Rewraps the exception with only its message, so the original stack trace is not
				// carried along.
				throw new ConnectException(e.getMessage());
			}
			throw new RuntimeException(e.getMessage());
		}
	}

	@Deprecated
	public ConfigInfo getConfigInfo() throws ConnectException
	{
		try
		{
			ConfigInfo cInfo = new ConfigInfo(getAccountInfo(account));

			BusinessType[] bizTypes = getBizTypes(account);
			if (bizTypes != null)
			{
				// A set, so a spec number bound to several channels or business types appears only
				// once; the array follows the set's iteration order.
				Set<String> specNums = new HashSet<String>();
				for (BusinessType bizType : bizTypes)
				{
					if (bizType.getBindChs() != null)
					{
						for (BindChannel bindCh : bizType.getBindChs())
						{
							specNums.add(bindCh.getSpecNumber());
						}
					}
				}
				cInfo.setCanumber(specNums.toArray(new String[specNums.size()]));
			}
			return cInfo;
		} catch (Exception e)
		{
			if (e instanceof ConnectException)
			{
				throw new ConnectException(e.getMessage());
			}
			throw new RuntimeException(e.getMessage());
		}
	}

	@Deprecated
	public int modifyPassword(String newPwd)
	{
		try
		{
			return modifyPassword(account, newPwd);
		} catch (Exception e)
		{
			if (e instanceof ConnectException)
			{
				return E_FAILED_CONNECTED_TO_SERVER;
			}
			throw new RuntimeException(e.getMessage());
		}
	}

	@Deprecated
	private int finalPost(Account account, MTPack pack)
	{
		// Each call gets a fresh random batch ID and is forced to SMS, overwriting whatever the
		// pack held.
		pack.setBatchID(UUID.randomUUID());
		pack.setMsgType(MTPack.MsgType.SMS);
		try
		{
			// Only the response's result code is returned; any failure becomes an unchecked
			// exception.
			return post(account, pack).getResult();
		} catch (Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	@Deprecated
	public int post(String phone, String content, String subId)
	{
		MessageData msg = new MessageData(phone, content);

		MTPack pack = new MTPack();
		// A single recipient, sent as MASS with subId as the custom number.
		pack.setSendType(MTPack.SendType.MASS);
		pack.setCustomNum(subId);
		ArrayList<MessageData> msgs = new ArrayList<MessageData>();
		msgs.add(msg);
		pack.setMsgs(msgs);
		return finalPost(account, pack);
	}

	@Deprecated
	public int post(String[] phones, String content, String subId)
	{
		// An invalid array returns -5 without building a pack.
		if (!CommonUtil.isValidArray(phones))
		{
			return E_INVALID_MESSAGE_DATA;
		}

		MTPack pack = new MTPack();
		pack.setSendType(MTPack.SendType.MASS);
		ArrayList<MessageData> msgs = new ArrayList<MessageData>();
		for (String phone : phones)
		{
			// Every phone gets the same content.
			msgs.add(new MessageData(phone, content));
		}
		pack.setMsgs(msgs);
		pack.setCustomNum(subId);
		return finalPost(account, pack);
	}

	@Deprecated
	public int post(MessageData[] msgs, String subId)
	{
		if (!CommonUtil.isValidArray(msgs))
		{
			return E_INVALID_MESSAGE_DATA;
		}

		MTPack pack = new MTPack();
		// Caller-built messages can differ per recipient, and this pack is marked GROUP rather
		// than MASS.
		pack.setSendType(MTPack.SendType.GROUP);
		pack.setCustomNum(subId);
		ArrayList<MessageData> msgList = new ArrayList<MessageData>();
		for (MessageData msg : msgs)
		{
			msgList.add(msg);
		}
		pack.setMsgs(msgList);
		return finalPost(account, pack);
	}

	@Deprecated
	public int postUmp(String phone, String content, String subId, String orgCode)
	{
		// Like post(String, String, String), but the message is built through
		// MessageData.getInstance with the extra orgCode.
		MessageData msg = MessageData.getInstance(phone, content, orgCode);

		MTPack pack = new MTPack();
		pack.setSendType(MTPack.SendType.MASS);
		pack.setCustomNum(subId);
		ArrayList<MessageData> msgs = new ArrayList<MessageData>();
		msgs.add(msg);
		pack.setMsgs(msgs);
		return finalPost(account, pack);
	}

	@Deprecated
	public int postUmp(String[] phones, String content, String subId, String orgCode)
	{
		if (!CommonUtil.isValidArray(phones))
		{
			return E_INVALID_MESSAGE_DATA;
		}

		MTPack pack = new MTPack();
		pack.setSendType(MTPack.SendType.MASS);
		ArrayList<MessageData> msgs = new ArrayList<MessageData>();
		for (String phone : phones)
		{
			// Each phone gets the same content and orgCode, and the pack is sent as MASS.
			msgs.add(MessageData.getInstance(phone, content, orgCode));
		}
		pack.setMsgs(msgs);
		pack.setCustomNum(subId);
		return finalPost(account, pack);
	}
}
