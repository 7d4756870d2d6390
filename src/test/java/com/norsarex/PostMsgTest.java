/*
 * Exercises PostMsg end to end against the stub gateway. It covers sending packs of each kind and
 * the legacy int-returning send forms, balances and login failures, fetching and confirming MO
 * messages, submit responses and delivery reports, paged finds, password changes, short-connection
 * mode, failover across host lists and the send interceptor. Most tests use the shared
 * long-connection client pm with the demo account. That account starts each test at a balance of
 * 100 and loses one unit per recipient. Ticket, response and report finds return pages of two.
 */
package com.norsarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.BusinessType;
import com.norsarex.common.entity.GsmsResponse;
import com.norsarex.common.entity.MTPack;
import com.norsarex.common.entity.MTReport;
import com.norsarex.common.entity.MTResponse;
import com.norsarex.common.entity.MediaItem;
import com.norsarex.common.entity.TemplateData;
import com.norsarex.common.entity.TicketInfo;
import com.norsarex.common.util.Interceptor;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class PostMsgTest extends GatewayTestBase {

	/**
	 * Returns the content of the first ticket found for a phone on page 1 with no other filter;
	 * the tests use it to see what the gateway stored.
	 */
	private String ticketContent(String phone) throws Exception {
		return pm.findTickets(demo, phone, null, null, null, 1).getTickets().get(0).getContent();
	}

	@Test
	public void massAndGroupSendsChargeOneUnitPerRecipient() throws Exception {
		MTPack mass = sms("meeting at 3", "13800000011", "13800000012");
		GsmsResponse resp = pm.post(demo, mass);
		assertEquals(0, resp.getResult());
		// The response's uuid equals the pack's batch ID, which later fetches and finds filter on.
		assertEquals(mass.getBatchID(), resp.getUuid());
		// Two recipients cost two units: 100 - 2 = 98; the group send below brings it to 96.
		assertEquals(98, pm.getAccountInfo(demo).getBalance(), 0);

		MTPack group = pack(MTPack.SendType.GROUP, MTPack.MsgType.SMS, new MessageData("13800000013", "to a"),
				new MessageData("13800000014", "to b"));
		assertEquals(0, pm.post(demo, group).getResult());
		// A mass send stores the shared content for each phone, while a group send stores each
		// message's own content.
		assertEquals("meeting at 3", ticketContent("13800000012"));
		assertEquals("to b", ticketContent("13800000014"));
		assertEquals(96, pm.getAccountInfo(demo).getBalance(), 0);
	}

	@Test
	public void wechatEmailAttachmentAndCompositePacksAreSent() throws Exception {
		MessageData wx = new MessageData("13800000021", null);
		wx.setOpenId("openid-9");
		wx.setTemplateDatas(Collections.singletonMap("code", new TemplateData("1234", "#000")));
		MTPack wechat = pack(MTPack.SendType.GROUP, MTPack.MsgType.WECHAT, wx);
		wechat.setTemplateNo("tpl-7");
		assertEquals(0, pm.post(demo, wechat).getResult());
		String json = ticketContent("13800000021");
		// For WeChat packs the ticket content is JSON that holds the template number, each
		// template value and the open ID.
		assertTrue(json, json.contains("\"templateId\":\"tpl-7\"") && json.contains("\"value\":\"1234\"")
				&& json.contains("\"openId\":\"openid-9\""));

		MessageData mail = new MessageData("13800000022", "plain");
		mail.setEmail("a@example.com");
		mail.setEmailContent("<p>report</p>");
		assertEquals(0, pm.post(demo, pack(MTPack.SendType.MASS, MTPack.MsgType.EMAIL, mail)).getResult());
		// Email tickets hold the email content as a quoted JSON string, not the SMS text.
		assertEquals("\"<p>report</p>\"", ticketContent("13800000022"));

		MessageData mms = new MessageData("13800000023", "see picture");
		mms.setMedias(Collections.singletonList(new MediaItem(1, "a.jpg", new byte[] { 1, 2, 3 })));
		MTPack media = pack(MTPack.SendType.GROUP, MTPack.MsgType.SMS, mms);
		// Media can be attached to single messages and to the whole pack in the same post.
		media.setMedias(Collections.singletonList(new MediaItem(2, "b.txt", "x".getBytes("UTF-8"))));
		assertEquals(0, pm.post(demo, media).getResult());

		MessageData both = new MessageData("13800000024", "either way");
		both.setOpenId("openid-1");
		MTPack composite = pack(MTPack.SendType.MASS, null, both);
		composite.setMsgTypes(Arrays.asList(MTPack.MsgType.WECHAT, MTPack.MsgType.SMS));
		composite.setCompositeMsg(true);
		composite.setWaitResendMinute(5);
		assertEquals(0, pm.post(demo, composite).getResult());
		// After a composite send the message's open ID reads back as an empty string, while the
		// ticket keeps the SMS text.
		assertEquals("", both.getOpenId());
		assertEquals("either way", ticketContent("13800000024"));

		// 组发邮件只有邮件内容、没有短信内容
		MessageData mailOnly = new MessageData("13800000025", null);
		mailOnly.setEmail("b@example.com");
		mailOnly.setEmailContent("<p>only</p>");
		assertEquals(0, pm.post(demo, pack(MTPack.SendType.GROUP, MTPack.MsgType.EMAIL, mailOnly)).getResult());
		assertEquals("\"<p>only</p>\"", ticketContent("13800000025"));
	}

	@Test
	public void legacyPostFormsReturnTheGatewayResultCode() {
		PostMsg legacy = newPostMsg(false);
		legacy.setUser("demo", "demo1234");
		// Legacy forms return the gateway's result code as an int, with 0 meaning success.
		assertEquals(0, legacy.post("13800000031", "one", "01"));
		assertEquals(0, legacy.post(new String[] { "13800000032", "13800000033" }, "two", null));
		assertEquals(0, legacy.post(new MessageData[] { new MessageData("13800000034", "own") }, null));
		assertEquals(0, legacy.postUmp("13800000035", "ump", null, "org-1"));
		// Empty phone arrays are refused with E_INVALID_MESSAGE_DATA, and nothing is charged for
		// them.
		assertEquals(PostMsg.E_INVALID_MESSAGE_DATA, legacy.post(new String[0], "none", null));
		assertEquals(PostMsg.E_INVALID_MESSAGE_DATA, legacy.postUmp(new String[0], "none", null, "org-1"));
		// Five recipients were sent above, so 100 - 5 = 95 remains.
		assertEquals(95, legacy.getRemainFee());

		// 余额只够一个号码：整批拒绝，不扣费
		legacy.setUser("other", "other1234");
		assertEquals(-7, legacy.post(new String[] { "13800000036", "13800000037" }, "two", null));
		assertEquals(1, legacy.getRemainFee());
	}

	@Test
	public void wrongPasswordFailsLoginOnBothServices() throws Exception {
		Account wrong = new Account("demo", "wrong123");
		assertEquals(PostMsg.E_INVALID_USER_PASSWORD, pm.post(wrong, sms("x", "13800000041")).getResult());
		// With a failed login, queries return null rather than throwing.
		assertNull(pm.getAccountInfo(wrong));
		assertNull(pm.getMOMsgs(wrong, 10));
		// The refused post charged nothing.
		assertEquals(100, pm.getAccountInfo(demo).getBalance(), 0);
	}

	@Test
	public void bizTypesAndLegacyConfigInfoGiveTheBoundSpecialNumbers() throws Exception {
		BusinessType[] types = pm.getBizTypes(demo);
		// The stub binds two business types; the first, notice, has special number 10690001 on its
		// first bound channel.
		assertEquals(2, types.length);
		assertEquals("notice", types[0].getName());
		assertEquals("10690001", types[0].getBindChs().get(0).getSpecNumber());

		PostMsg legacy = newPostMsg(false);
		legacy.setUser("demo", "demo1234");
		ConfigInfo info = legacy.getConfigInfo();
		assertEquals(100, info.getAccountInfo().getBalance(), 0);
		// getConfigInfo lists the bound special numbers in canumber; they are compared as sets
		// because order is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("10690001", "10690002")),
				new HashSet<String>(Arrays.asList(info.getCanumber())));
	}

	@Test
	public void moMessagesAreConfirmedAtOnceWhileAutoConfirmIsOn() throws Exception {
		PostMsg legacy = newPostMsg(false);
		legacy.setUser("demo", "demo1234");
		// The stub queues two MO messages for demo. With auto confirm on, this fetch confirms
		// both, so pm gets none afterwards.
		MOMsg[] mos = legacy.getMOMsg();
		assertEquals(2, mos.length);
		assertEquals("13800000001", mos[0].getPhone());
		assertEquals("10690001", mos[0].getSpecNumber());
		assertEquals("hello", mos[0].getContent());
		assertEquals(0, pm.getMOMsgs(demo, 10).length);
	}

	@Test
	public void withAutoConfirmOffMessagesComeBackUntilConfirmed() throws Exception {
		pm.setAutoConfirm(false);
		MOMsg[] first = pm.getMOMsgs(demo, 1);
		assertEquals(1, first.length);
		MOMsg[] again = pm.getMOMsgs(demo, 1);
		assertEquals(first[0].getPhone(), again[0].getPhone());
		// An unconfirmed message comes back on each fetch under a new respId.
		assertFalse(first[0].getRespId().equals(again[0].getRespId()));

		assertTrue(pm.confirmMoRequest(demo, again[0].getRespId()));
		// A respId confirms only once, so the second call returns false.
		assertFalse(pm.confirmMoRequest(demo, again[0].getRespId()));
		// The confirm removed the first message, so 13800000002 now comes first.
		assertEquals("13800000002", pm.getMOMsgs(demo, 10)[0].getPhone());
	}

	@Test
	public void wechatMoMessagesAreFetchedOnce() throws Exception {
		WechatMOMsg[] mos = pm.getWechatMOMsgs(demo, 10);
		assertEquals(1, mos.length);
		assertEquals("openid-1", mos[0].getOpenId());
		assertEquals("wx-app-1", mos[0].getOfficalAccountAppId());
		assertEquals("hi", mos[0].getContent());
		// The single WeChat MO message is auto-confirmed, so a second fetch is empty.
		assertEquals(0, pm.getWechatMOMsgs(demo, 10).length);
	}

	@Test
	public void submitResponsesAreFetchedConfirmedAndFound() throws Exception {
		MTPack pack = sms("hello", "13800000051", "13800000052", "13800000053");
		pm.post(demo, pack);
		pm.setAutoConfirm(false);
		MTResponse[] resps = pm.getResps(demo, 10);
		assertEquals(3, resps.length);
		assertEquals(pack.getBatchID(), resps[0].getBatchID());
		assertEquals("13800000051", resps[0].getPhone());
		assertTrue(pm.confirmRespRequest(demo, resps[0].getRespId()));
		// One confirm with the first response's respId leaves nothing to fetch, so it covered all
		// three responses of that fetch.
		assertEquals(0, pm.getResps(demo, 10).length);

		// At two per page, page 2 holds only the third of three responses; with last argument 1 it
		// carries the custom ID c2.
		MTResponse[] page2 = pm.findResps(demo, 2, pack.getBatchID(), null, 1);
		assertEquals(1, page2.length);
		assertEquals("13800000053", page2[0].getPhone());
		assertEquals("c2", page2[0].getCustomMsgID());
		MTResponse[] simple = pm.findResps(demo, 1, null, "13800000052", 0);
		assertEquals(1, simple.length);
		assertEquals(pack.getBatchID(), simple[0].getBatchID());
		// With last argument 0 the custom ID comes back null.
		assertNull(simple[0].getCustomMsgID());
	}

	@Test
	public void deliveryReportsAreFetchedConfirmedAndFound() throws Exception {
		MTPack pack = sms("hello", "13800000061", "13800000062");
		pm.post(demo, pack);
		// A count of 1 fetches only the first report, which has state 0 and a done time set.
		MTReport[] reports = pm.getReports(demo, 1);
		assertEquals(1, reports.length);
		assertEquals(0, reports[0].getState());
		assertTrue(reports[0].getDoneTime() > 0);
		// 自动确认后只剩第二条
		assertEquals("13800000062", pm.getReports(demo, 10)[0].getPhone());

		MTReport[] found = pm.findReports(demo, 1, pack.getBatchID(), "13800000061", 1);
		assertEquals(1, found.length);
		assertEquals("c0", found[0].getCustomMsgID());
		assertTrue(found[0].getDoneTime() > 0);
		// An unknown batch ID gives an empty array, not null.
		assertEquals(0, pm.findReports(demo, 1, UUID.randomUUID(), null, 1).length);
	}

	@Test
	public void findsNeedAFilterAndAPositivePage() throws Exception {
		// A find needs a batch ID or a non-blank phone, and a blank phone counts as missing.
		assertThrows(IllegalArgumentException.class, () -> pm.findResps(demo, 1, null, " ", 1));
		assertThrows(IllegalArgumentException.class, () -> pm.findReports(demo, 1, null, null, 1));
		// Page 0, or a count of 0 for MO fetches, gives null.
		assertNull(pm.findResps(demo, 0, UUID.randomUUID(), null, 1));
		assertNull(pm.findTickets(demo, null, null, null, null, 0));
		assertNull(pm.getMOMsgs(demo, 0));
	}

	@Test
	public void ticketsAreFoundByPhoneTimeSpanUserNameAndPage() throws Exception {
		Date before = new Date(System.currentTimeMillis() - 1000);
		pm.post(demo, sms("first", "13800000071", "13800000072", "13800000073"));
		Date after = new Date(System.currentTimeMillis() + 1000);

		TicketInfo all = pm.findTickets(demo, null, before, after, "demo", 2);
		// Total counts every match, while page 2 at two per page carries only the third ticket.
		assertEquals(3, all.getTotal());
		assertEquals(1, all.getTickets().size());
		assertEquals("13800000073", all.getTickets().get(0).getPhone());
		assertEquals("demo", all.getTickets().get(0).getUserName());

		assertEquals(1, pm.findTickets(demo, "13800000072", null, null, null, 1).getTotal());
		// A start time after the send excludes all three tickets.
		assertEquals(0, pm.findTickets(demo, null, after, null, null, 1).getTotal());
		assertEquals(0, pm.findTickets(demo, null, null, null, "nobody", 1).getTotal());
	}

	@Test
	public void modifyPasswordIsCheckedFirstAndTakesEffectAtTheNextLogin() throws Exception {
		// The new password must pass the letters-and-digits rule first: letters only, and too
		// short, both get IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> pm.modifyPassword(demo, "onlyletters"));
		assertThrows(IllegalArgumentException.class, () -> pm.modifyPassword(demo, "abc123"));
		assertEquals(0, pm.modifyPassword(demo, "newpass123"));

		PostMsg fresh = newPostMsg(false);
		// A fresh client has to log in, so the old password now fails and the new one works.
		assertNull(fresh.getAccountInfo(demo));
		assertEquals(100, fresh.getAccountInfo(new Account("demo", "newpass123")).getBalance(), 0);

		fresh.setUser("demo", "newpass123");
		// The legacy form uses the account set by setUser.
		assertEquals(0, fresh.modifyPassword("again4567"));
	}

	@Test
	public void shortConnectionModeLogsInForEachCall() throws Exception {
		PostMsg shortMode = newPostMsg(true);
		// shortMode logs in for this call with the current password.
		assertEquals(100, shortMode.getAccountInfo(demo).getBalance(), 0);
		assertEquals(100, pm.getAccountInfo(demo).getBalance(), 0);
		pm.modifyPassword(demo, "newpass123");

		// 长连接仍是已登录的连接；短连接重新登录，旧密码失败
		assertEquals(100, pm.getAccountInfo(demo).getBalance(), 0);
		assertNull(shortMode.getAccountInfo(demo));
	}

	/** 第一个地址不通、第二个是网关的PostMsg */
	private PostMsg multiHostPostMsg() throws Exception {
		// Opening and closing a server socket on port 0 gives a port with nothing listening, so
		// connections to the first address fail.
		ServerSocket probe = new ServerSocket(0);
		int closedPort = probe.getLocalPort();
		probe.close();

		PostMsg multi = newPostMsg(false);
		multi.getCmHost().setHost("127.0.0.1", closedPort);
		// The working address is added second, so each client reaches the gateway only after a
		// switch.
		multi.getCmHost().addHost("127.0.0.1", gateway.getMtPort());
		multi.getWsHost().setHost("127.0.0.1", closedPort);
		multi.getWsHost().addHost("127.0.0.1", gateway.getMoPort());
		return multi;
	}

	@Test
	public void postAndQueriesMoveOnWhenAnAddressFails() throws Exception {
		PostMsg multi = multiHostPostMsg();
		multi.setReSendTimes(1);
		multi.setAutoConfirm(false);
		final List<MTPack> seen = new ArrayList<MTPack>();
		multi.setInterceptor(new Interceptor() {
			public void beforeMtSend(long waitTime, long loginTime, MTPack pack) {
				seen.add(pack);
			}
		});

		assertEquals(0, multi.post(demo, sms("x", "13800000081")).getResult());
		// The post failed on the closed port, moved to the second address and succeeded, so the MT
		// host is left on the gateway port.
		assertEquals(gateway.getMtPort(), multi.getCmHost().getPort());
		assertEquals(2, multi.getMOMsgs(demo, 10).length);
		// 切换地址后仍不自动确认，拦截器仍在
		assertEquals(2, multi.getMOMsgs(demo, 10).length);
		assertEquals(0, multi.post(demo, sms("y", "13800000083")).getResult());
		// Two posts gave two interceptor calls, and the failed address added none.
		assertEquals(2, seen.size());

		gateway.stop();
		// With the stub stopped, neither address answers, so the post throws.
		assertThrows(Exception.class, () -> multi.post(demo, sms("x", "13800000082")));
	}

	@Test
	public void retriedQueriesGiveTheirOwnOutcome() throws Exception {
		PostMsg afterFind = multiHostPostMsg();
		// A find that had to switch addresses still gives its own result, here an empty array
		// rather than null.
		assertEquals(0, afterFind.findResps(demo, 1, null, "13800000084", 1).length);
		PostMsg afterBizTypes = multiHostPostMsg();
		assertEquals(2, afterBizTypes.getBizTypes(demo).length);
		// 同一地址重试一次后再切换地址，修改成功
		PostMsg twoRetries = multiHostPostMsg();
		twoRetries.setReMoQueryTimes(1);
		assertEquals(0, twoRetries.modifyPassword(demo, "newpass123"));

		gateway.stop();
		// With the gateway stopped, queries on these clients throw.
		assertThrows(Exception.class, () -> afterFind.getAccountInfo(demo));
		assertThrows(Exception.class, () -> afterBizTypes.getAccountInfo(demo));
	}

	@Test
	public void interceptorSeesEachPackBeforeItIsSent() throws Exception {
		final List<MTPack> seen = new ArrayList<MTPack>();
		pm.setInterceptor(new Interceptor() {
			public void beforeMtSend(long waitTime, long loginTime, MTPack pack) {
				// The interceptor runs once per pack before sending, with wait and login times
				// that are never negative.
				assertTrue(waitTime >= 0 && loginTime >= 0);
				seen.add(pack);
			}
		});
		MTPack first = sms("a", "13800000091");
		MTPack second = sms("b", "13800000092");
		pm.post(demo, first);
		pm.post(demo, second);
		assertEquals(Arrays.asList(first, second), seen);

		// A failed login returns a non-zero result and never reaches the interceptor.
		assertTrue(pm.post(new Account("other", "wrong123"), sms("c", "13800000093")).getResult() != 0);
		assertArrayEquals(new Object[] { first, second }, seen.toArray());
	}
}
