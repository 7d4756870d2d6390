/*
 * Wraps a message gateway behind two keyed socket pools: mtPool carries outgoing sends, and moPool
 * carries every pull, query, confirm and password request. Each pool is keyed by account name, so
 * an account reuses its own connections. Each public call borrows a socket, logs in once if that
 * pooled socket is not yet marked logged in, exchanges one length-prefixed frame through transfer,
 * decodes the reply with MTSupport or MOSupport, and hands the socket back. The UseKey variants
 * differ only in passing the mode string "1" to the login and send builders. When autoConfirm is
 * on, pull methods send a confirm frame on the same socket for non-empty batches.
 */
package com.norsarex;

import com.norsarex.common.MOSupport;
import com.norsarex.common.MTSupport;
import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.AccountInfo;
import com.norsarex.common.entity.BusinessType;
import com.norsarex.common.entity.GsmsResponse;
import com.norsarex.common.entity.MTPack;
import com.norsarex.common.entity.MTReport;
import com.norsarex.common.entity.MTResponse;
import com.norsarex.common.entity.TicketInfo;
import com.norsarex.common.pool.SocketObject;
import com.norsarex.common.pool.SocketObjectFactory;
import com.norsarex.common.util.Interceptor;
import com.xuanwu.msggate.common.protobuf.CommonItem;
import com.xuanwu.msggate.common.protobuf.mo.MOResponse;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * 
 * <p>Description: 
 * 代理服务类，用于发送消息，查询数据，是消息网关提供的最高级封装接口。
 */
public class ProxyServer {
	
	/**
	 * 代理主机地址
	 */
	private HostInfo proxyHost = new HostInfo("192.168.0.1", 0);

	/**
	 * 最大帧长度，默认10M
	 */
	private static int maxFrameLen = 10*1024*1024;
	
	/**
	 * 拉取数据后，是否自动回复确认
	 */
	private boolean autoConfirm = true;
	
	/**
	 * 拦截器
	 */
	private Interceptor interceptor;
	
	/**
	 * 成功状态值
	 */
	private final int successFlag = 0;
	
	/**
	 * mo读取消息连接池
	 */
	private GenericKeyedObjectPool moPool;
	
	/**
	 * mt发送消息连接池
	 */
	private GenericKeyedObjectPool mtPool;
	
	/**
	 * 构造函数
	 * @param gwHost
	 * @param wsHost
	 * @param shortConnMode
	 * @param soTimeout
	 * @param maxConns
	 */
	public ProxyServer(HostInfo gwHost, HostInfo wsHost, boolean shortConnMode, int soTimeout, int maxConns){
		
		// Only maxConns is validated; moPool always gets a fixed cap of 2 whatever this value is.
		if(maxConns < 1)
			throw new IllegalArgumentException("Max connection invalid: " + maxConns);
		
		// The MO pool connects to wsHost and the MT pool to gwHost; both share shortConnMode,
		// soTimeout and proxyHost.
		this.moPool = newPool(wsHost, shortConnMode, soTimeout, 2);
		this.mtPool = newPool(gwHost, shortConnMode, soTimeout, maxConns);
	}
	
	/**
	 * Builds one keyed pool whose factory creates SocketObjects toward host, going through the
	 * shared proxyHost.
	 */
	private GenericKeyedObjectPool newPool(HostInfo host, boolean shortConnMode, int soTimeout, int maxConns){

		SocketObjectFactory factory = new SocketObjectFactory();
		factory.setProxyHost(proxyHost);
		factory.setHost(host);
		factory.setShortConnMode(shortConnMode);
		factory.setSoTimeout(soTimeout);
		
		GenericKeyedObjectPool pool = new GenericKeyedObjectPool(factory);
		// Sockets are validated through the factory both when borrowed and when returned.
		pool.setTestOnBorrow(true);
		pool.setTestOnReturn(true);
		// maxActive applies per key, so each account name can hold up to maxConns sockets at once;
		// maxTotal -1 puts no cap on all accounts together.
		pool.setMaxActive(maxConns);
		// At most one idle socket per account is kept, so sockets returned beyond that are
		// destroyed instead of parked.
		pool.setMaxIdle(1);
		pool.setMaxTotal(-1);
		// A borrower whose account is already at the maxActive cap waits for a socket to come back
		// rather than failing at once.
		pool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
	
		return pool;
	}
	
	/**
	 * 设置代理地址
	 * @param proxyHost
	 */
	public void setProxy(HostInfo proxyHost) {
		// Copies field by field into the existing instance, so the object handed to the factories
		// carries the new values; a null argument throws NullPointerException on the first getter.
		this.proxyHost.setType(proxyHost.getType());
		this.proxyHost.setIp(proxyHost.getIp());
		this.proxyHost.setPort(proxyHost.getPort());
		this.proxyHost.setUsername(proxyHost.getUsername());
		this.proxyHost.setPassword(proxyHost.getPassword());
	}

	/**
	 * Returns the live instance, so any change the caller makes to it is a change to the object
	 * the pool factories were given.
	 */
	public HostInfo getProxy() {
		return proxyHost;
	}
	
	/**
	 * 发送短信
	 * @param account
	 * @param pack
	 * @return
	 * @throws Exception
	 */
	public GsmsResponse sendMessage(Account account, MTPack pack) throws Exception{

		// Checked before borrowing, because account.getName() is the pool key.
		if(account == null)
			throw new NullPointerException("account");

		// t0 and t1 bracket the borrow, so t1-t0 is the time spent waiting for a socket, and
		// end-t1 later covers the login step, which is near zero when the socket was already
		// logged in.
		long t0 = System.currentTimeMillis();
		
		// Stays null until the first gateway response arrives; the finally block treats null as
		// failure.
		GsmsResponse resp = null;
		
		SocketObject sockObj = (SocketObject)mtPool.borrowObject(account.getName());

		try{	
			long t1 = System.currentTimeMillis();	
			
			//未登录的连接先发送登陆命令给消息网关
			if(!sockObj.isLogin()){
				// A failed login returns the gateway's login response as is; since its result is
				// not successFlag, the finally block invalidates the socket instead of returning
				// it.
				resp = MTSupport.getResponse(transfer(sockObj, MTSupport.getLoginBytes(account)));
				if(resp.getResult() != successFlag)
					return resp;
				else
					sockObj.setLogin(true);
			}
			
			if(interceptor != null)
			{
				// Example: a socket obtained 30 ms after t0 and logged in 50 ms later gives the
				// interceptor 30 and 50.
				long end = System.currentTimeMillis();
				interceptor.beforeMtSend(t1-t0, end-t1, pack);
			}
			//发送消息
			resp = MTSupport.getResponse(transfer(sockObj, MTSupport.getSendBytes(account, pack)));
		}finally{
			// Only a successful result returns the socket for reuse by the same account; any other
			// result, including a null resp, invalidates it, so the next borrow gets a new
			// connection that must log in again.
			if(resp != null && resp.getResult() == successFlag)
				mtPool.returnObject(account.getName(), sockObj);
			else
				mtPool.invalidateObject(account.getName(), sockObj);
		}

		return resp;
	}
	
	/**
	 * 发送短信(使用key验证)
	 * @param account
	 * @param pack
	 * @return
	 * @throws Exception
	 */
	public GsmsResponse sendMessageUseKey(Account account, MTPack pack) throws Exception{

		if(account == null)
			throw new NullPointerException("account");

		long t0 = System.currentTimeMillis();
		
		GsmsResponse resp = null;
		
		SocketObject sockObj = (SocketObject)mtPool.borrowObject(account.getName());

		try{	
			long t1 = System.currentTimeMillis();	
			
			//未登录的连接先发送登陆命令给消息网关
			if(!sockObj.isLogin()){
				// Same flow as sendMessage, except that the string "1" is passed to both the login
				// builder and the send builder.
				resp = MTSupport.getResponse(transfer(sockObj, MTSupport.getLoginBytes(account, "1")));
				if(resp.getResult() != successFlag)
					return resp;
				else
					sockObj.setLogin(true);
			}
			
			if(interceptor != null)
			{
				long end = System.currentTimeMillis();
				interceptor.beforeMtSend(t1-t0, end-t1, pack);
			}
			//发送消息
			resp = MTSupport.getResponse(transfer(sockObj, MTSupport.getSendBytes(account, "1", pack)));
		}finally{
			if(resp != null && resp.getResult() == successFlag)
				mtPool.returnObject(account.getName(), sockObj);
			else
				mtPool.invalidateObject(account.getName(), sockObj);
		}

		return resp;
	}

	/**
	 * 拉取单个账户余额
	 * @param account
	 * @return
	 * @throws Exception
	 */
	public AccountInfo getAccountInfo(Account account) throws Exception{
		
		// A null account fails here on getName(), before doMoLogin's own null check; the MO
		// methods below share this order.
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			// Null, not an exception, signals that the gateway rejected the login; the socket
			// still goes back to the pool, still marked not logged in.
			if(!doMoLogin(sockObj, account))
				return null;

			return MOSupport.toAcInfo(transfer(sockObj, MOSupport.getAcInfoReq()));
		}finally{
			// Returned even if transfer threw and destroyed it; unlike the MT sends, the MO calls
			// never invalidate a socket themselves.
			moPool.returnObject(account.getName(), sockObj);
		}		
	}
	
	/**
	 * 拉取单个账户余额(使用key验证)
	 * @param account
	 * @return
	 * @throws Exception
	 */
	public AccountInfo getAccountInfoUseKey(Account account) throws Exception{
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			// Passing "1" as loginMode is the only difference from getAccountInfo.
			if(!doMoLogin(sockObj, account, "1"))
				return null;

			return MOSupport.toAcInfo(transfer(sockObj, MOSupport.getAcInfoReq()));
		}finally{
			moPool.returnObject(account.getName(), sockObj);
		}		
	}
	
	/**
	 * 拉取业务类型
	 * @param account
	 * @return
	 * @throws Exception
	 */
	public BusinessType[] getBizTypes(Account account) throws Exception{
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		
		try{
			// On success the reply is decoded by toBizType; a rejected login yields null.
			if(!doMoLogin(sockObj, account))
				return null;

			return MOSupport.toBizType(transfer(sockObj, MOSupport.getBizTypeReq()));
		}finally{
			moPool.returnObject(account.getName(), sockObj);
		}	
	}

	/**
	 * 拉取账户业务类型(使用key验证)
	 * 
	 * @param account
	 * @return
	 * @throws Exception
	 */
	public BusinessType[] getBizTypesUseKey(Account account) throws Exception{
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		
		try{
			// Logs in with mode "1"; otherwise identical to getBizTypes.
			if(!doMoLogin(sockObj, account, "1"))
				return null;

			return MOSupport.toBizType(transfer(sockObj, MOSupport.getBizTypeReq()));
		}finally{
			moPool.returnObject(account.getName(), sockObj);
		}	
	}
	
	/**
	 * 拉取上行数据
	 * @param account
	 * @param fetchSize
	 * @return
	 * @throws Exception
	 */
	public MOMsg[] getMOMsgs(Account account, int fetchSize) throws Exception {

		SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

		try {
			if (!doMoLogin(sockObj, account))
				return null;

			// fetchSize goes straight into the request; the reply is decoded into a builder so its
			// result and message can be checked before any conversion.
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getMOReq(fetchSize)));
			// A non-SUCCESS result becomes an Exception carrying the gateway's message, and no
			// confirm is sent.
			if (resp.getResult() != CommonItem.Result.SUCCESS)
				throw new Exception(resp.getMessage());

			MOMsg[] mos = MOSupport.toMos(resp);

			// Confirms only a non-empty batch; the confirm frame is built from the same response,
			// and the gateway's reply to it is read by transfer but not inspected.
			if (autoConfirm && mos != null && mos.length > 0) {
				// 发送确认命令
				transfer(sockObj, MOSupport.getConfirmBytes(resp));
			}

			return mos;
		} finally {
			moPool.returnObject(account.getName(), sockObj);
		}
	}
	
	/**
	 * 拉取微信MO消息
	 * @param account
	 * @param fetchSize
	 * @return
	 * @throws Exception
	 */
	public WechatMOMsg[] getWechatMOMsgs(Account account, int fetchSize) throws Exception {
		
		// The same msgType goes into both the fetch request and the confirm frame, so the confirm
		// matches the kind of batch fetched.
		MTPack.MsgType msgType = MTPack.MsgType.WECHAT;
		
		SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

		try {
			if (!doMoLogin(sockObj, account))
				return null;

			// 拉取微信上行数据，获取长度为fetchSize
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getMOReq(fetchSize, msgType)));
			if (resp.getResult() != CommonItem.Result.SUCCESS)
				throw new Exception(resp.getMessage());

			// Decoded into WechatMOMsg rather than MOMsg; the rest of the flow matches getMOMsgs.
			WechatMOMsg[] mos = MOSupport.toWechatMOMsgs(resp);

			if (autoConfirm && mos != null && mos.length > 0) {
				// 发送确认命令: 确认收到微信上行数据
				transfer(sockObj, MOSupport.getConfirmBytes(resp, msgType));
			}

			return mos;
		} finally {
			moPool.returnObject(account.getName(), sockObj);
		}
	}
	
	
	/**
	 * 拉取上行数据(使用key验证)
	 * 
	 * @param account
	 * @param fetchSize
	 * @return
	 * @throws Exception
	 */
	public MOMsg[] getMOMsgsUseKey(Account account, int fetchSize) throws Exception {

		SocketObject sockObj = (SocketObject) moPool.borrowObject(account.getName());

		try {
			// Logs in with mode "1"; fetch, check and confirm follow getMOMsgs exactly.
			if (!doMoLogin(sockObj, account, "1"))
				return null;

			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getMOReq(fetchSize)));
			if (resp.getResult() != CommonItem.Result.SUCCESS)
				throw new Exception(resp.getMessage());

			MOMsg[] mos = MOSupport.toMos(resp);

			if (autoConfirm && mos != null && mos.length > 0) {
				// 发送确认命令
				transfer(sockObj, MOSupport.getConfirmBytes(resp));
			}

			return mos;
		} finally {
			moPool.returnObject(account.getName(), sockObj);
		}
	}

	/**
	 * 拉取最近状态报告
	 * @param account
	 * @param fetchSize 最大拉取消息数量
	 * @param limitDays 起始时间距今天数
	 * @return
	 */
	public MTResponse[] getResps(Account account, int fetchSize, int limitDays) throws Exception {
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account))
				return null;
			
			// getRespReq takes limitDays first and fetchSize second, the reverse of this method's
			// parameter order.
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getRespReq(limitDays, fetchSize)));
			// In this method conversion runs before the result check, so toResps receives the
			// response whatever its result; getRespsUseKey checks first.
			MTResponse[] resps = MOSupport.toResps(resp);

			if(resp.getResult() != CommonItem.Result.SUCCESS)
				throw new Exception(resp.getMessage());

			// Same confirm rule as getMOMsgs: only with autoConfirm on and at least one response
			// fetched.
			if(autoConfirm && resps != null && resps.length > 0){
				//自动确认
				transfer(sockObj, MOSupport.getConfirmBytes(resp));
			}

			return resps;
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}

	}
	
	/**
	 * 拉取最近状态报告(使用key验证)
	 * @param account
	 * @param fetchSize 最大拉取消息数量
	 * @param limitDays 起始时间距今天数
	 * @return
	 */
	public MTResponse[] getRespsUseKey(Account account, int fetchSize, int limitDays) throws Exception {
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account, "1"))
				return null;
			
			// getRespReq again takes limitDays before fetchSize.
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getRespReq(limitDays, fetchSize)));
			
			if(resp.getResult() != CommonItem.Result.SUCCESS)
				throw new Exception(resp.getMessage());
			
			MTResponse[] resps = MOSupport.toResps(resp);

			if(autoConfirm && resps != null && resps.length > 0){
				transfer(sockObj, MOSupport.getConfirmBytes(resp));
			}

			return resps;
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}

	}
	
	/**
	 * 条件查找状态报告
	 * @param account
	 * @param pageIndex 查询第几页
	 * @param batchID 关联查询的发送批次
	 * @param phone 关联查询的手机号码
	 * @param isSimple 是否需要极简报告
	 * 
	 * @return
	 */
	public MTResponse[] findResps(Account account, int pageIndex, UUID batchID, String phone, boolean isSimple) throws Exception {
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account))
				return null;
			
			// Queries never send a confirm, whatever autoConfirm is; batchID, phone, pageIndex and
			// isSimple reach the request builder in that order.
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getFindRespReq(batchID, phone, pageIndex, isSimple)));

			if(resp.getResult() != CommonItem.Result.SUCCESS)
				throw new Exception(resp.getMessage());
			
			return MOSupport.toResps(resp);
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}

	}
	
	/**
	 * 条件查找状态报告(使用key验证)
	 * 
	 * @param account
	 * @param pageIndex
	 *            查询第几页
	 * @param batchID
	 *            关联查询的发送批次
	 * @param phone
	 *            关联查询的手机号码
	 * @param isSimple
	 *            是否需要极简报告
	 * 
	 * @return
	 */
	public MTResponse[] findRespsUseKey(Account account, int pageIndex, UUID batchID, String phone, boolean isSimple) throws Exception {
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account, "1"))
				return null;
			
			// Same request as findResps after a mode "1" login.
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getFindRespReq(batchID, phone, pageIndex, isSimple)));

			if(resp.getResult() != CommonItem.Result.SUCCESS)
				throw new Exception(resp.getMessage());
			
			return MOSupport.toResps(resp);
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}

	}

	/**
	 * 条件查找发送小票
	 * @param account
	 * @param phone 关联查询的手机号码
	 * @param startTime 查询开始时间
	 * @param endTime 查询结束时间
	 * @param userName 查询企业端用户名称
	 * @param pageIndex 查询第几页
	 * @return
	 */
	public TicketInfo findTickets(Account account, String phone, Date startTime, Date endTime, String userName, int pageIndex) throws Exception {
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account))
				return null;
			
			// Unlike the other queries, the result code is not checked here; whatever the gateway
			// returns is handed to toTickets.
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(
					transfer(sockObj, MOSupport.findTicketReq(phone, startTime, endTime, userName, pageIndex)));
			
			return MOSupport.toTickets(resp);
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}
	}
	
	/**
	 * 条件查找发送小票(使用key验证)
	 * @param account
	 * @param phone 关联查询的手机号码
	 * @param startTime 查询开始时间
	 * @param endTime 查询结束时间
	 * @param userName 查询企业端用户名称
	 * @param pageIndex 查询第几页
	 * @return	 
	 */
	public TicketInfo findTicketsUseKey(Account account, String phone, Date startTime, Date endTime, String userName, int pageIndex) throws Exception {
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account, "1"))
				return null;
			
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(
					transfer(sockObj, MOSupport.findTicketReq(phone, startTime, endTime, userName, pageIndex)));
			
			return MOSupport.toTickets(resp);
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}
	}
	
	/**
	 * 拉取最近投递状态
	 * @param account
	 * @param fetchSize 最大拉取消息数量
	 * @param limitDays 起始时间距今天数 
	 * @return
	 */
	public MTReport[] getReports(Account account, int fetchSize, int limitDays) throws Exception {
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account))
				return null;

			// getReportReq also takes limitDays before fetchSize.
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getReportReq(limitDays, fetchSize)));

			if(resp.getResult() != CommonItem.Result.SUCCESS)
				throw new Exception(resp.getMessage());
			
			MTReport[] reports = MOSupport.toReports(resp);

			// Confirms only when autoConfirm is on and at least one report came back.
			if(autoConfirm && reports != null && reports.length > 0)
			{
				transfer(sockObj, MOSupport.getConfirmBytes(resp));
			}

			return reports;
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}

	}

	/**
	 * 拉取最近投递状态(使用key验证)
	 * @param account
	 * @param fetchSize 最大拉取消息数量
	 * @param limitDays 起始时间距今天数 
	 * @return
	 */
	public MTReport[] getReportsUseKey(Account account, int fetchSize, int limitDays) throws Exception {
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account, "1"))
				return null;

			// Same limitDays-then-fetchSize order as getReports.
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getReportReq(limitDays, fetchSize)));

			if(resp.getResult() != CommonItem.Result.SUCCESS)
				throw new Exception(resp.getMessage());
			
			MTReport[] reports = MOSupport.toReports(resp);

			if(autoConfirm && reports != null && reports.length >0)
			{
				transfer(sockObj, MOSupport.getConfirmBytes(resp));
			}

			return reports;
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}

	}
	
	/**
	* 条件查找投递状态报告
	* @param account
	* @param pageIndex 查询第几页
	* @param batchID 关联查询的发送批次
	* @param phone 关联查询的手机号码 
	* @param isSimple 是否需要极简报告
	* 
	* @return
	*/
	public MTReport[] findReports(Account account, int pageIndex, UUID batchID, String phone, boolean isSimple) throws Exception {

		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account))
				return null;
			
			// Paged lookup by batch and phone; the results are never confirmed.
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getFindReportReq(batchID, phone, pageIndex, isSimple)));

			if(resp.getResult() != CommonItem.Result.SUCCESS)
				throw new Exception(resp.getMessage());
			
			return MOSupport.toReports(resp);
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}
	}

	/**
	* 条件查找投递状态报告(使用key验证)
	* @param account
	* @param pageIndex 查询第几页
	* @param batchID 关联查询的发送批次
	* @param phone 关联查询的手机号码 
	* @param isSimple 是否需要极简报告
	* 
	* @return
	*/
	public MTReport[] findReportsUseKey(Account account, int pageIndex, UUID batchID, String phone, boolean isSimple) throws Exception {

		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account, "1"))
				return null;
			
			// Same lookup as findReports after a mode "1" login.
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getFindReportReq(batchID, phone, pageIndex, isSimple)));
			
			if(resp.getResult() != CommonItem.Result.SUCCESS)
				throw new Exception(resp.getMessage());
			
			return MOSupport.toReports(resp);
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}
	}
	
	/**
	 * 修改接口密码
	 * @param account
	 * @param newPwd
	 * @return
	 * @throws Exception
	 */
	public int modifyPassword(Account account, String newPwd) throws Exception
	{
		// Only the MD5 hex digest of newPwd, a 32-character lowercase hex string, is sent; it is
		// computed before borrowing, so a hashing failure never takes a socket.
		String md5Pwd = DigestUtils.md5Hex(newPwd);
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			// -100 is returned when login fails; any other value comes from toModifyPwdResult.
			if(!doMoLogin(sockObj, account))
				return -100 ;
			
			return MOSupport.toModifyPwdResult(transfer(sockObj, MOSupport.getModifyPwdReq(md5Pwd)));
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}
	}
	
	/**
	 * 修改接口密码(使用key验证)
	 * @param account
	 * @param newPwd
	 * @return
	 * @throws Exception
	 */
	public int modifyPasswordUseKey(Account account, String newPwd) throws Exception
	{
		// Same digest and flow as modifyPassword, with a mode "1" login.
		String md5Pwd = DigestUtils.md5Hex(newPwd);
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account, "1"))
				return -100 ;
			
			return MOSupport.toModifyPwdResult(transfer(sockObj, MOSupport.getModifyPwdReq(md5Pwd)));
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}
	}


	/**
	 * 私有方法：执行初始MO连接的登录操作
	 * @param sockObj
	 * @param account
	 * @return
	 * @throws IOException
	 */
	private boolean doMoLogin(SocketObject sockObj, Account account) throws IOException
	{
		// Login state lives on the pooled SocketObject, so only the first call on a new connection
		// pays for a login, and later borrows of that socket skip straight to the request.
		if(account == null)
			throw new NullPointerException("account");
		
		if(sockObj.isLogin())
			return true;
		
		// The MO login reuses MTSupport's login bytes and success test; a failed login leaves the
		// socket marked not logged in, so the next borrow of it tries again.
		if(MTSupport.isLoginSuc(transfer(sockObj, MTSupport.getLoginBytes(account))))
		{
			sockObj.setLogin(true);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same as the two-argument form, but passes loginMode to MTSupport.getLoginBytes; every caller
	 * shown passes "1".
	 */
	private boolean doMoLogin(SocketObject sockObj, Account account, String loginMode) throws IOException
	{
		if(account == null)
			throw new NullPointerException("account");
		
		if(sockObj.isLogin())
			return true;
		
		if(MTSupport.isLoginSuc(transfer(sockObj, MTSupport.getLoginBytes(account, loginMode))))
		{
			sockObj.setLogin(true);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Confirms by message type and UUID on the MO connection; any null argument returns false
	 * without borrowing, and the result is true only for a SUCCESS reply.
	 */
	public boolean confirmRequest(Account account, CommonItem.OMsgType msgType, CommonItem.UUID uuid) throws Exception {
		
		if(account == null || msgType == null || uuid == null)
			return false;
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account))
				return false;
			
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getConfirmBytes(msgType, uuid)));
			return resp.getResult() == CommonItem.Result.SUCCESS;
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}
	}
	
	/**
	 * Same as confirmRequest, logging in with mode "1".
	 */
	public boolean confirmRequestUseKey(Account account, CommonItem.OMsgType msgType, CommonItem.UUID uuid) throws Exception {
		
		if(account == null || msgType == null || uuid == null)
			return false;
		
		SocketObject sockObj = (SocketObject)moPool.borrowObject(account.getName());
		try{
			if(!doMoLogin(sockObj, account, "1"))
				return false;
			
			MOResponse.OResponse.Builder resp = MOSupport.toRespBuilder(transfer(sockObj, MOSupport.getConfirmBytes(msgType, uuid)));
			return resp.getResult() == CommonItem.Result.SUCCESS;
		}finally {
			moPool.returnObject(account.getName(), sockObj);
		}
	}
	
	/**
	 * Sends one frame and reads one reply on the same socket: a four-byte length written by
	 * writeInt, then the payload, with the reply in the same layout. Example: a 120-byte request
	 * goes out as the length 120 followed by 120 bytes, and a reply header of 0 yields an empty
	 * array.
	 */
	private final byte[] transfer(SocketObject sockObj, byte[] sendBytes) throws IOException{
		
		if(sendBytes == null)
			throw new NullPointerException("sendBytes");

		try {
			//发送
			sockObj.getDos().writeInt(sendBytes.length);
			sockObj.getDos().write(sendBytes);
			// Flushing before reading makes sure the request leaves the buffer before readInt
			// waits for the reply.
			sockObj.getDos().flush();
			
			//接收
			int recvLength = sockObj.getDis().readInt();
			
			// Checked before allocating, so a corrupt header cannot ask for a huge or negative
			// array: 10485760 passes, while 10485761 or -1 is rejected.
			if(recvLength > maxFrameLen || recvLength < 0){
				//不合法返回长度，直接断开连接
				sockObj.destory();
				// The socket is destroyed above by hand because this RuntimeException is not
				// caught by the IOException handler below.
				throw new RuntimeException("Adjusted frame length exceeds " + maxFrameLen + ": " + recvLength);
			}
			
			byte[] recvBytes = new byte[recvLength];
			// readFully blocks until all recvLength bytes arrive, so a stream that ends early
			// surfaces as an IOException.
			sockObj.getDis().readFully(recvBytes);

			return recvBytes;

		} catch (IOException e) {
			//服务器通信错误例如读写超时等，直接断开连接
			sockObj.destory();
			// The socket is passed to destory before rethrowing, so callers get the original
			// IOException on an already discarded connection.
			throw e;
		}
	}
	
	public boolean isAutoConfirm() {
		return autoConfirm;
	}

	/**
	 * Read by each pull only after its fetch succeeds, so the new value applies from the next pull
	 * on.
	 */
	public void setAutoConfirm(boolean autoConfirm) {
		this.autoConfirm = autoConfirm;
	}

	/**
	 * Passing null turns the send-time hook off.
	 */
	public void setInterceptor(Interceptor interceptor)
	{
		this.interceptor = interceptor;
	}
	
	/**
	 * getType returns ConnectionType.ordinal(), so these numbers agree with it only while the
	 * enum's declaration order matches 0 to 3 here.
	 */
	@Deprecated
	public static final int PROXY_TYPE_DIRECT = 0;
	@Deprecated
	public static final int PROXY_TYPE_HTTP = 1;
	@Deprecated
	public static final int PROXY_TYPE_SOCKS4 = 2;
	@Deprecated
	public static final int PROXY_TYPE_SOCKS5 = 3;
	
	/**
	 * 获取代理地址，直连时返回空
	 * @return
	 */
	@Deprecated
	public HostInfo getHost(){
		// A DIRECT connection yields null; any other type returns the live proxyHost.
		return proxyHost.getType() == HostInfo.ConnectionType.DIRECT ? null : proxyHost;
	}

	/**
	 * 获取代理密码
	 * @return
	 */
	@Deprecated
	public String getPassword() {
		return proxyHost.getPassword();
	}

	/**
	 * 获取代理连接类型：
	 * PROXY_TYPE_DIRECT = 0;	//直连
	 * PROXY_TYPE_HTTP = 1;	//通过HTTP代理连接
	 * PROXY_TYPE_SOCKS4 = 2;	//通过socks4协议代理连接
	 * PROXY_TYPE_SOCKS5 = 3;	//通过socks5协议代理连接
	 * @return
	 */
	@Deprecated
	public int getType(){
		return proxyHost.getType().ordinal();
	}

	/**
	 * 获取代理用户名
	 * @return
	 */
	@Deprecated
	public String getUserName() {
		return proxyHost.getUsername();
	}
	
	/**
	 * 设置网关代理
	 * @param proxyType
	 * @param proxyIp
	 * @param proxyPort
	 * @param proxyUserName
	 * @param proxyPassword
	 */
	public void setProxy(int proxyType, String proxyIp, int proxyPort, String proxyUserName, String proxyPassword){
		// Builds a temporary HostInfo and passes it to setProxy(HostInfo), which copies its fields
		// into the shared instance; HostInfo.ConnectionType.getType turns the numeric proxyType
		// into the enum.
		HostInfo h = new HostInfo(proxyIp, proxyPort);
		h.setType(HostInfo.ConnectionType.getType(proxyType));
		h.setUsername(proxyUserName);
		h.setPassword(proxyPassword);
		this.setProxy(h);
	}
	

	/**
	 * 设置网关代理
	 * @param proxyType
	 * @param proxyIp
	 * @param proxyPort
	 */
	public void setProxy(int proxyType, String proxyIp, int proxyPort){
		// Username and password default to empty strings.
		this.setProxy(proxyType, proxyIp, proxyPort, "", "");
	}

	/**
	 * 设置网关代理
	 * @param proxyType
	 * @param proxyHost
	 * @param proxyUserName
	 * @param proxyPassword
	 */
	public void setProxy(int proxyType, HostInfo proxyHost, String proxyUserName, String proxyPassword){
		// The parameter shadows the field of the same name, and only its ip and port are read; its
		// type and credentials are replaced by the other arguments.
		this.setProxy(proxyType, proxyHost.getIp(), proxyHost.getPort(), proxyUserName, proxyPassword);
	}
}
