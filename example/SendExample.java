/*
 * Sends one SMS text to two numbers as a single mass batch through a gateway on the local machine,
 * then reads back the results. PostMsg is pointed at its two hosts first, and the same Account is
 * passed to every call in turn: balance, post, balance again, then submit responses, status
 * reports and uplink messages, each called with 10 as its second argument. Reading the balance
 * before and after the post shows what the batch was charged.
 */
import com.norsarex.MOMsg;
import com.norsarex.MessageData;
import com.norsarex.PostMsg;
import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.GsmsResponse;
import com.norsarex.common.entity.MTPack;
import com.norsarex.common.entity.MTReport;
import com.norsarex.common.entity.MTResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 示例：向两个号码群发一条短信，再查询余额、提交响应、状态报告和上行消息。
 * 网关地址为本机，端口与 stubs/gateway.conf 一致。
 */
public class SendExample {

	public static void main(String[] args) throws Exception {
		PostMsg pm = new PostMsg();
		pm.getCmHost().setHost("127.0.0.1", 18013);
		pm.getWsHost().setHost("127.0.0.1", 18014);
		Account account = new Account("demo", "demo1234");

		System.out.println("balance before: " + pm.getAccountInfo(account).getBalance());

		MTPack pack = new MTPack();
		pack.setMsgType(MTPack.MsgType.SMS);
		pack.setSendType(MTPack.SendType.MASS);
		List<MessageData> msgs = new ArrayList<MessageData>();
		// 群发只取第一条的内容
		msgs.add(new MessageData("13800138000", "Meeting moved to 3 pm"));
		msgs.add(new MessageData("13800138001", "Meeting moved to 3 pm"));
		pack.setMsgs(msgs);

		GsmsResponse resp = pm.post(account, pack);
		System.out.println("send: " + resp);
		System.out.println("balance after: " + pm.getAccountInfo(account).getBalance());

		for (MTResponse r : pm.getResps(account, 10)) {
			System.out.println("submit response: " + r);
		}
		for (MTReport r : pm.getReports(account, 10)) {
			System.out.println("report: " + r);
		}
		for (MOMsg mo : pm.getMOMsgs(account, 10)) {
			System.out.println("mo: " + mo);
		}
	}
}
