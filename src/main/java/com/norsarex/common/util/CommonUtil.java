/*
 * Static helpers for input checks and request signing: blank-string and array tests, password and
 * IPv4 format checks by full-string regex match, and an MD5 hex signature over account name,
 * timestamp and private key.
 */
package com.norsarex.common.util;

import org.apache.commons.codec.digest.DigestUtils;

import java.util.regex.Pattern;

/**
 * 通用工具
 */
public class CommonUtil {

	/**
	 * 8-20位数字和字母的组合
	 */
	private static final Pattern PWD_PATTERN = Pattern.compile("^(?=.*\\d)(?=.*[a-zA-Z])[0-9a-zA-Z]{8,20}$");

	private static final Pattern IP_PATTERN = Pattern
			.compile("((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)");

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 校验密码：8-20位，数字和字母都要有
	 */
	public static boolean checkPwd(String pwd) {
		return pwd != null && PWD_PATTERN.matcher(pwd).matches();
	}

	/**
	 * 数组不为空且至少有一个元素
	 */
	public static boolean isValidArray(Object[] array) {
		return array != null && array.length > 0;
	}

	public static boolean isIP(String ip) {
		return ip != null && IP_PATTERN.matcher(ip).matches();
	}

	/**
	 * 使用key验证时代替密码的签名：帐户名、时间戳和私钥连接后的MD5
	 */
	public static String createSignature(String name, String timestamp, String privateKey) {
		return DigestUtils.md5Hex(name + timestamp + privateKey);
	}
}
