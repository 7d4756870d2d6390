package com.norsarex.common.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 短信提交接口基础日志，按普通、通信、业务分开记录
 */
class LogWrapper {
    /** 普通日志 */
    private static final Log COMMON_LOG = LogFactory.getLog("sdk.postmsg");
    /** 通信日志 */
    private static final Log COMM_LOG = LogFactory.getLog("sdk.postmsg.comm");
    /** 业务日志 */
    private static final Log BIZ_LOG = LogFactory.getLog("sdk.postmsg.biz");
    
    /**
     * 普通日志
     * 
     * @param message 信息
     */
    public static void logInfo(String message) {
        // This class applies no on/off switch and is package-private; gating happens in
        // PostMsgLogger. The three named loggers let common, communication and business output be
        // routed separately in the logging configuration.
        COMMON_LOG.info(message);
    }
    
    /**
     * 警告日志
     * 
     * @param message 信息
     */
    public static void logWarn(String message) {
        COMMON_LOG.warn(message);
    }
    
    /**
     * 错误日志
     * 
     * @param message 信息
     */
    public static void logError(String message) {
        COMMON_LOG.error(message);
    }
    
    /**
     * 通信错误日志
     * 
     * @param message 信息
     */
    public static void logCommError(String message) {
        // The communication logger is only ever written at error level here.
        COMM_LOG.error(message);
    }
    
    /**
     * 业务错误日志
     *
     * @param message 信息
     */
    public static void logBizError(String message) {
        BIZ_LOG.error(message);
    }

    /**
     * 业务警告日志
     *
     * @param message 信息
     */
    public static void logBizWarn(String message) {
        BIZ_LOG.warn(message);
    }

    /**
     * 业务普通日志
     *
     * @param message 信息
     */
    public static void logBizInfo(String message) {
        BIZ_LOG.info(message);
    }
}
