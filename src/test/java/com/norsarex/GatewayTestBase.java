/*
 * Base for client tests. Before each test it loads the stub settings, overrides the ports and page
 * size, starts a new stub gateway and builds a long-connection client for it; after each test it
 * stops the stub. Because the stub is new for every test, account state such as the demo balance
 * starts over each time. The pack and sms helpers build MTPacks to post.
 */
package com.norsarex;

import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.MTPack;

import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

import gateway.GatewayStub;

/**
 * 每个测试启动一个新的网关替身（stubs/），端口随机，查找分页为每页2条
 */
public abstract class GatewayTestBase {

	protected GatewayStub gateway;

	protected PostMsg pm;

	protected final Account demo = new Account("demo", "demo1234");

	@Before
	public void startGateway() throws Exception {
		Properties settings = GatewayStub.loadSettings("stubs/gateway.conf");
		settings.setProperty("mt.port", "0");
		settings.setProperty("mo.port", "0");
		settings.setProperty("page.size", "2");
		gateway = new GatewayStub(settings);
		gateway.start();
		pm = newPostMsg(false);
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	protected PostMsg newPostMsg(boolean shortConnMode) {
		PostMsg postMsg = new PostMsg(shortConnMode, 5000, 2);
		// The MT host goes to the stub's MT port and the WS host to its MO port, because the two
		// services listen separately.
		postMsg.getCmHost().setHost("127.0.0.1", gateway.getMtPort());
		postMsg.getWsHost().setHost("127.0.0.1", gateway.getMoPort());
		return postMsg;
	}

	protected static MTPack pack(MTPack.SendType sendType, MTPack.MsgType msgType, MessageData... msgs) {
		MTPack pack = new MTPack();
		pack.setSendType(sendType);
		pack.setMsgType(msgType);
		pack.setMsgs(Arrays.asList(msgs));
		return pack;
	}

	protected static MTPack sms(String content, String... phones) {
		MessageData[] msgs = new MessageData[phones.length];
		for (int i = 0; i < phones.length; i++) {
			msgs[i] = new MessageData(phones[i], content);
			// Custom IDs c0, c1 and so on follow phone order, and the find tests check them
			// against it.
			msgs[i].setCustomMsgID("c" + i);
		}
		return pack(MTPack.SendType.MASS, MTPack.MsgType.SMS, msgs);
	}
}
