// Stands in for the message gateway, for local runs and tests: accounts, sent messages and waiting items, in memory.
package gateway;

import com.norsarex.common.util.UUIDUtil;
import com.xuanwu.msggate.common.protobuf.CommonItem;
import com.xuanwu.msggate.common.protobuf.CommonItem.OMsgType;
import com.xuanwu.msggate.common.protobuf.CommonItem.Result;
import com.xuanwu.msggate.common.protobuf.CommonItem.StateItem;
import com.xuanwu.msggate.common.protobuf.mo.MORequest;
import com.xuanwu.msggate.common.protobuf.mo.MORequest.ORequest;
import com.xuanwu.msggate.common.protobuf.mo.MOResponse.OResponse;
import org.apache.commons.codec.digest.DigestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 网关替身的内存状态：帐号、已发消息、待拉取数据与未确认的拉取。所有方法同步。
 */
class GatewayState {
	private static final long DAY = 24L * 3600 * 1000;
	private static final String MO = "MO", WECHAT = "WECHAT", RESP = "RESP", REPORT = "REPORT";
	/** 微信消息类型序号 */
	private static final int WECHAT_INDEX = 2;

	/** 帐号 */
	private static class Acct {
		String pwdMd5;
		String key;
		long balance;
	}

	/** 一条已发送的消息 */
	private static class Sent {
		String account, phone, content, customMsgID, userName;
		CommonItem.UUID batchID;
		long sendTime;
	}

	/** 一次拉取交出的数据，确认后删除 */
	private static class Handout {
		String account, kind;
		OMsgType type;
		List<Object> items;
	}

	/** 发送请求中的一个号码 */
	static class Recipient {
		final String phone, content, customMsgID;

		Recipient(String phone, String content, String customMsgID) {
			this.phone = phone;
			this.content = content;
			this.customMsgID = customMsgID;
		}
	}

	private final Map<String, Acct> accounts = new HashMap<String, Acct>();
	private final List<CommonItem.BizTypeItem> bizTypes = new ArrayList<CommonItem.BizTypeItem>();
	private final List<Sent> sent = new ArrayList<Sent>();
	private final Map<String, List<Object>> waiting = new HashMap<String, List<Object>>();
	private final Map<UUID, Handout> handouts = new HashMap<UUID, Handout>();
	private final int pageSize;

	GatewayState(Properties p) {
		pageSize = Integer.parseInt(p.getProperty("page.size", "10").trim());
		long now = System.currentTimeMillis();
		for (String name : list(p.getProperty("accounts"))) {
			Acct a = new Acct();
			a.pwdMd5 = DigestUtils.md5Hex(p.getProperty("account." + name + ".password", ""));
			a.key = p.getProperty("account." + name + ".key");
			a.balance = Long.parseLong(p.getProperty("account." + name + ".balance", "0").trim());
			accounts.put(name, a);
			for (String v : numbered(p, "mo." + name + ".")) {
				String[] f = v.split("\\|", 3);
				queue(name, MO).add(CommonItem.MOItem.newBuilder().setPhone(f[0]).setSpecNumber(f[1])
						.setContent(f[2]).setMoTime(now).build());
			}
			for (String v : numbered(p, "wechatmo." + name + ".")) {
				String[] f = v.split("\\|", 4);
				queue(name, WECHAT).add(CommonItem.WechatMOItem.newBuilder().setOpenId(f[0])
						.setOfficalAccountAppId(f[1]).setType(f[2]).setContent(f[3]).setReceiveTime(now).build());
			}
		}
		for (String id : list(p.getProperty("biztypes"))) {
			bizTypes.add(CommonItem.BizTypeItem.newBuilder().setId(Integer.parseInt(id))
					.setName(p.getProperty("biztype." + id + ".name", ""))
					.addAllSpecNumbers(list(p.getProperty("biztype." + id + ".specNumbers"))).build());
		}
	}

	/**
	 * 登录校验，返回是否通过。mode "1" 时 password 为 md5Hex(name + timestamp + key)。
	 */
	synchronized boolean login(String name, String password, Map<String, String> attrs) {
		Acct a = accounts.get(name);
		if (a == null)
			return false;
		if ("1".equals(attrs.get("ACCESS_LOGINMODE"))) {
			String ts = attrs.get("ACCESS_TIMESTAMP");
			return ts != null && a.key != null && DigestUtils.md5Hex(name + ts + a.key).equalsIgnoreCase(password);
		}
		return DigestUtils.md5Hex(password).equals(a.pwdMd5);
	}

	/**
	 * 发送：按号码数扣费，记录消息，生成提交响应和状态报告。
	 */
	synchronized Result send(String account, CommonItem.UUID batchID, List<Recipient> recipients) {
		Acct a = accounts.get(account);
		if (a.balance < recipients.size())
			return Result.BALANCE_NOT_ENOUGH;
		a.balance -= recipients.size();
		long now = System.currentTimeMillis();
		for (Recipient r : recipients) {
			Sent s = new Sent();
			s.account = account;
			s.userName = account;
			s.batchID = batchID;
			s.phone = r.phone;
			s.content = r.content;
			s.customMsgID = r.customMsgID;
			s.sendTime = now;
			sent.add(s);
			queue(account, RESP).add(state(s, false, false));
			queue(account, REPORT).add(state(s, false, true));
		}
		return Result.SUCCESS;
	}

	/**
	 * 处理一个MO端口请求。
	 */
	synchronized OResponse query(String account, ORequest req) {
		UUID id = UUID.randomUUID();
		OResponse.Builder b = OResponse.newBuilder().setUuid(UUIDUtil.tranUUID2Builder(id)).setResult(Result.SUCCESS);
		if (!req.hasType())
			return b.setResult(Result.INVALID_REQUEST).build();
		switch (req.getType()) {
		case ACCOUNT_INFO:
			return b.setBalance(accounts.get(account).balance).build();
		case BIZ_TYPE:
			return b.addAllBizTypes(bizTypes).build();
		case FETCH:
			return fetch(account, req, id, b);
		case CONFIRM:
			return confirm(account, req, b);
		case FIND_RESP:
		case FIND_REPORT:
			return findStates(account, req, b);
		case FIND_TICKET:
			return findTickets(account, req, b);
		case MODIFY_PWD:
			if (req.getPassword().isEmpty())
				return b.setResult(Result.INVALID_REQUEST).build();
			accounts.get(account).pwdMd5 = req.getPassword().toLowerCase();
			return b.build();
		default:
			return b.setResult(Result.INVALID_REQUEST).build();
		}
	}

	/** 交出至多 fetchSize 条待拉取数据，记在本应答的 uuid 下 */
	private OResponse fetch(String account, ORequest req, UUID id, OResponse.Builder b) {
		OMsgType type = req.getMsgType();
		String kind = type == OMsgType.RESP ? RESP : type == OMsgType.REPORT ? REPORT
				: req.hasMtMsgType() && req.getMtMsgType() == WECHAT_INDEX ? WECHAT : MO;
		long since = req.getLimitDays() > 0 ? System.currentTimeMillis() - req.getLimitDays() * DAY : Long.MIN_VALUE;
		List<Object> items = new ArrayList<Object>();
		for (Object o : queue(account, kind)) {
			if (items.size() >= req.getFetchSize())
				break;
			if (o instanceof StateItem && ((StateItem) o).getSubmitTime() < since)
				continue;
			items.add(o);
		}
		Handout h = new Handout();
		h.account = account;
		h.kind = kind;
		h.type = type;
		h.items = items;
		handouts.put(id, h);
		b.setMsgType(type);
		for (Object o : items) {
			if (kind.equals(MO))
				b.addMos((CommonItem.MOItem) o);
			else if (kind.equals(WECHAT))
				b.addWechatMos((CommonItem.WechatMOItem) o);
			else if (kind.equals(RESP))
				b.addResps((StateItem) o);
			else
				b.addReports((StateItem) o);
		}
		return b.build();
	}

	/** 确认一次拉取：删除该应答交出的数据 */
	private OResponse confirm(String account, ORequest req, OResponse.Builder b) {
		UUID id = UUIDUtil.tranBuilder2UUID(req.getUuid());
		Handout h = handouts.get(id);
		if (!req.hasUuid() || h == null || !h.account.equals(account) || (req.hasMsgType() && req.getMsgType() != h.type))
			return b.setResult(Result.FAILED).setMessage("unknown uuid").build();
		handouts.remove(id);
		List<Object> queue = queue(account, h.kind);
		for (Object o : h.items) {
			for (int i = 0; i < queue.size(); i++) {
				if (queue.get(i) == o) {
					queue.remove(i);
					break;
				}
			}
		}
		return b.setMsgType(h.type).build();
	}

	/** 按批次号和/或号码查找提交响应或状态报告，分页 */
	private OResponse findStates(String account, ORequest req, OResponse.Builder b) {
		boolean byBatch = req.hasBatchID();
		boolean byPhone = !req.getPhone().isEmpty();
		if (!byBatch && !byPhone)
			return b.setResult(Result.INVALID_REQUEST).build();
		boolean report = req.getType() == MORequest.ORequestType.FIND_REPORT;
		List<Sent> found = new ArrayList<Sent>();
		for (Sent s : sent) {
			if (s.account.equals(account) && (!byBatch || s.batchID.equals(req.getBatchID()))
					&& (!byPhone || s.phone.equals(req.getPhone())))
				found.add(s);
		}
		b.setTotal(found.size());
		for (Sent s : page(found, req.getPageIndex())) {
			if (report)
				b.addReports(state(s, req.getSimple(), true));
			else
				b.addResps(state(s, req.getSimple(), false));
		}
		return b.build();
	}

	/** 按号码、发送时间、用户名查找发送小票，分页 */
	private OResponse findTickets(String account, ORequest req, OResponse.Builder b) {
		List<Sent> found = new ArrayList<Sent>();
		for (Sent s : sent) {
			if (s.account.equals(account)
					&& (req.getPhone().isEmpty() || s.phone.equals(req.getPhone()))
					&& (req.getStartTime() <= 0 || s.sendTime >= req.getStartTime())
					&& (req.getEndTime() <= 0 || s.sendTime <= req.getEndTime())
					&& (req.getUserName().isEmpty() || s.userName.equals(req.getUserName())))
				found.add(s);
		}
		b.setTotal(found.size());
		for (Sent s : page(found, req.getPageIndex())) {
			b.addTickets(CommonItem.TicketItem.newBuilder().setBatchID(s.batchID).setPhone(s.phone)
					.setContent(s.content).setUserName(s.userName).setSendTime(s.sendTime));
		}
		return b.build();
	}

	private static StateItem state(Sent s, boolean simple, boolean report) {
		StateItem.Builder b = StateItem.newBuilder().setBatchID(s.batchID).setPhone(s.phone).setState(0);
		if (!simple) {
			if (s.customMsgID != null)
				b.setCustomMsgID(s.customMsgID);
			b.setSubmitTime(s.sendTime);
			if (report)
				b.setDoneTime(s.sendTime);
		}
		return b.build();
	}

	private List<Sent> page(List<Sent> found, int pageIndex) {
		int from = (Math.max(pageIndex, 1) - 1) * pageSize;
		if (from >= found.size())
			return new ArrayList<Sent>();
		return found.subList(from, Math.min(from + pageSize, found.size()));
	}

	private List<Object> queue(String account, String kind) {
		String k = account + "/" + kind;
		List<Object> q = waiting.get(k);
		if (q == null) {
			q = new ArrayList<Object>();
			waiting.put(k, q);
		}
		return q;
	}

	/** 逗号分隔的列表 */
	private static List<String> list(String v) {
		List<String> out = new ArrayList<String>();
		if (v != null) {
			for (String s : v.split(",")) {
				if (!s.trim().isEmpty())
					out.add(s.trim());
			}
		}
		return out;
	}

	/** prefix + 序号 的各项，按序号排列 */
	private static List<String> numbered(Properties p, String prefix) {
		Map<Integer, String> m = new TreeMap<Integer, String>();
		for (String k : p.stringPropertyNames()) {
			if (k.startsWith(prefix))
				m.put(Integer.valueOf(k.substring(prefix.length()).trim()), p.getProperty(k));
		}
		return new ArrayList<String>(m.values());
	}
}
