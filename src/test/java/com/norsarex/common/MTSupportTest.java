/*
 * Checks that MTSupport.verifyPack refuses a pack in a fixed order: null pack, empty message list,
 * missing send type, then missing message type, each with its own exception message.
 */
package com.norsarex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.norsarex.MessageData;
import com.norsarex.common.entity.MTPack;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class MTSupportTest {

	@Test
	public void verifyPackRefusesIncompletePacks() {
		assertRefused(null, "pack");

		MTPack pack = new MTPack();
		pack.setMsgs(new ArrayList<MessageData>());
		assertRefused(pack, "msgs is empty");

		pack.setMsgs(Collections.singletonList(new MessageData("13800138000", "hi")));
		assertRefused(pack, "sendType");

		pack.setSendType(MTPack.SendType.MASS);
		assertRefused(pack, "msgType");

		// 组合消息只给出类型列表也可以
		pack.setMsgTypes(Collections.singletonList(MTPack.MsgType.SMS));
		MTSupport.verifyPack(pack);
	}

	private static void assertRefused(MTPack pack, String message) {
		// The whole exception message is compared, so any change to verifyPack's wording breaks
		// these checks.
		assertEquals(message, assertThrows(RuntimeException.class, () -> MTSupport.verifyPack(pack)).getMessage());
	}
}
