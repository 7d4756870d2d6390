package com.norsarex.common.util;

import com.norsarex.common.entity.MTPack;

/**
 * 发送拦截器，由调用者设置
 */
public interface Interceptor {

	/**
	 * 每次发送前调用
	 * 
	 * @param waitTime 等待连接的毫秒数
	 * @param loginTime 登录的毫秒数，连接已登录时接近0
	 * @param pack 待发送的消息包
	 */
	void beforeMtSend(long waitTime, long loginTime, MTPack pack);
}
