/*
 * Converts between java.util.UUID and the protobuf UUID message by copying the two 64-bit halves
 * each way, so a round trip gives an equal UUID.
 */
package com.norsarex.common.util;

import com.xuanwu.msggate.common.protobuf.CommonItem;

import java.util.UUID;

/**
 * java.util.UUID 与协议中 UUID 的转换
 */
public class UUIDUtil {

	public static CommonItem.UUID.Builder tranUUID2Builder(UUID uuid) {
		return CommonItem.UUID.newBuilder().setMostSigBits(uuid.getMostSignificantBits())
				.setLeastSigBits(uuid.getLeastSignificantBits());
	}

	public static UUID tranBuilder2UUID(CommonItem.UUIDOrBuilder uuid) {
		return new UUID(uuid.getMostSigBits(), uuid.getLeastSigBits());
	}

	/**
	 * 空值返回null
	 */
	public static String tranUUID2String(CommonItem.UUIDOrBuilder uuid) {
		// Only this method checks for null; the other two read their argument directly.
		return uuid == null ? null : tranBuilder2UUID(uuid).toString();
	}
}
