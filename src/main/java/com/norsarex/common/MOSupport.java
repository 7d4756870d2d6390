/*
 * Builds the serialized protobuf requests for the MO service and turns its serialized answers into
 * the package's entity objects. Every request starts in newRequest, which stamps a fresh random
 * UUID and the request type. Fetch, find and confirm requests then add their own fields and are
 * serialized with toByteArray. Answers are parsed by toRespBuilder. toAcInfo, toBizType and
 * toTickets pass the parsed answer through checkSuccess, while the item converters and
 * toModifyPwdResult do not look at the result code. Items pulled by a fetch carry the answer's
 * UUID as respId, and getConfirmBytes sends that UUID back in a CONFIRM request.
 */
package com.norsarex.common;

import com.norsarex.MOMsg;
import com.norsarex.WechatMOMsg;
import com.norsarex.common.entity.AccountInfo;
import com.norsarex.common.entity.BindChannel;
import com.norsarex.common.entity.BusinessType;
import com.norsarex.common.entity.MTPack;
import com.norsarex.common.entity.MTReport;
import com.norsarex.common.entity.MTResponse;
import com.norsarex.common.entity.TicketInfo;
import com.norsarex.common.util.CommonUtil;
import com.norsarex.common.util.UUIDUtil;
import com.xuanwu.msggate.common.protobuf.CommonItem;
import com.xuanwu.msggate.common.protobuf.mo.MORequest;
import com.xuanwu.msggate.common.protobuf.mo.MOResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * MO服务的请求构造与应答解析：余额、业务类型、上行、提交响应、状态报告、查找与修改密码。
 * 登录与MT服务相同，见 MTSupport。
 */
public class MOSupport {

	/**
	 * Each call makes a new builder with its own random ID, unless a caller overwrites it, as
	 * getConfirmReq does.
	 */
	private static MORequest.ORequest.Builder newRequest(MORequest.ORequestType type) {
		MORequest.ORequest.Builder builder = MORequest.ORequest.newBuilder();
		builder.setUuid(UUIDUtil.tranUUID2Builder(UUID.randomUUID()));
		builder.setType(type);
		return builder;
	}

	public static byte[] getAcInfoReq() {
		return newRequest(MORequest.ORequestType.ACCOUNT_INFO).build().toByteArray();
	}

	public static byte[] getBizTypeReq() {
		return newRequest(MORequest.ORequestType.BIZ_TYPE).build().toByteArray();
	}

	/**
	 * 拉取上行消息
	 */
	public static byte[] getMOReq(int fetchSize) {
		return getFetchReq(CommonItem.OMsgType.MO, fetchSize).build().toByteArray();
	}

	/**
	 * 拉取指定消息类型（如微信）的上行消息
	 */
	public static byte[] getMOReq(int fetchSize, MTPack.MsgType msgType) {
		// mtMsgType carries the enum's index, not its ordinal, so WECHAT is sent as 2.
		return getFetchReq(CommonItem.OMsgType.MO, fetchSize).setMtMsgType(msgType.getIndex()).build().toByteArray();
	}

	/**
	 * 拉取提交响应
	 */
	public static byte[] getRespReq(int limitDays, int fetchSize) {
		// Responses and reports also carry limitDays; uplink fetches do not set it, so that field
		// keeps the protobuf default.
		return getFetchReq(CommonItem.OMsgType.RESP, fetchSize).setLimitDays(limitDays).build().toByteArray();
	}

	/**
	 * 拉取状态报告
	 */
	public static byte[] getReportReq(int limitDays, int fetchSize) {
		return getFetchReq(CommonItem.OMsgType.REPORT, fetchSize).setLimitDays(limitDays).build().toByteArray();
	}

	private static MORequest.ORequest.Builder getFetchReq(CommonItem.OMsgType msgType, int fetchSize) {
		// Shared by the three fetch kinds: each is a FETCH request that differs only in msgType
		// and fetchSize.
		return newRequest(MORequest.ORequestType.FETCH).setMsgType(msgType).setFetchSize(fetchSize);
	}

	/**
	 * Both find requests go through getFindReq; only the request type differs between responses
	 * and reports.
	 */
	public static byte[] getFindRespReq(UUID batchID, String phone, int pageIndex, boolean isSimple) {
		return getFindReq(MORequest.ORequestType.FIND_RESP, batchID, phone, pageIndex, isSimple);
	}

	public static byte[] getFindReportReq(UUID batchID, String phone, int pageIndex, boolean isSimple) {
		return getFindReq(MORequest.ORequestType.FIND_REPORT, batchID, phone, pageIndex, isSimple);
	}

	private static byte[] getFindReq(MORequest.ORequestType type, UUID batchID, String phone, int pageIndex,
			boolean isSimple) {
		MORequest.ORequest.Builder builder = newRequest(type);
		// 未给出的条件不设置
		if (batchID != null) {
			// A null batchID or a blank phone leaves that field unset, so the query is not
			// narrowed by it.
			builder.setBatchID(UUIDUtil.tranUUID2Builder(batchID));
		}
		if (CommonUtil.isNotBlank(phone)) {
			builder.setPhone(phone);
		}
		// pageIndex and simple are set in every case, even when no filter is given.
		builder.setPageIndex(pageIndex);
		builder.setSimple(isSimple);
		return builder.build().toByteArray();
	}

	public static byte[] findTicketReq(String phone, Date startTime, Date endTime, String userName, int pageIndex) {
		MORequest.ORequest.Builder builder = newRequest(MORequest.ORequestType.FIND_TICKET);
		if (CommonUtil.isNotBlank(phone)) {
			builder.setPhone(phone);
		}
		if (startTime != null) {
			// Dates are sent as epoch milliseconds through getTime; a null bound is left out.
			builder.setStartTime(startTime.getTime());
		}
		if (endTime != null) {
			builder.setEndTime(endTime.getTime());
		}
		if (CommonUtil.isNotBlank(userName)) {
			builder.setUserName(userName);
		}
		builder.setPageIndex(pageIndex);
		return builder.build().toByteArray();
	}

	/**
	 * @param md5Pwd 新密码的MD5
	 */
	public static byte[] getModifyPwdReq(String md5Pwd) {
		return newRequest(MORequest.ORequestType.MODIFY_PWD).setPassword(md5Pwd).build().toByteArray();
	}

	/**
	 * 确认应答中拉取到的数据，类型取自应答
	 */
	public static byte[] getConfirmBytes(MOResponse.OResponse.Builder resp) {
		// The message type is taken from the fetch answer itself, so the confirm matches whatever
		// kind of items that fetch returned.
		return getConfirmReq(resp.getMsgType(), resp.getUuid()).build().toByteArray();
	}

	/**
	 * 确认应答中拉取到的指定消息类型（如微信）的上行消息
	 */
	public static byte[] getConfirmBytes(MOResponse.OResponse.Builder resp, MTPack.MsgType msgType) {
		return getConfirmReq(resp.getMsgType(), resp.getUuid()).setMtMsgType(msgType.getIndex()).build().toByteArray();
	}

	/**
	 * 确认：uuid为拉取时应答的ID
	 */
	public static byte[] getConfirmBytes(CommonItem.OMsgType msgType, CommonItem.UUID uuid) {
		return getConfirmReq(msgType, uuid).build().toByteArray();
	}

	private static MORequest.ORequest.Builder getConfirmReq(CommonItem.OMsgType msgType, CommonItem.UUID uuid) {
		// setUuid replaces the random ID that newRequest stamped, so a confirm carries the fetch
		// answer's ID rather than a new one.
		return newRequest(MORequest.ORequestType.CONFIRM).setUuid(uuid).setMsgType(msgType);
	}

	public static MOResponse.OResponse.Builder toRespBuilder(byte[] srcBytes) throws IOException {
		// mergeFrom parses the bytes into a new builder and throws an IOException subclass on
		// malformed input; the result code is not checked here.
		return MOResponse.OResponse.newBuilder().mergeFrom(srcBytes);
	}

	/**
	 * 解析应答，结果不成功时抛出异常
	 */
	private static MOResponse.OResponse.Builder checkSuccess(MOResponse.OResponse.Builder resp) throws Exception {
		// Any result other than SUCCESS counts as failure, and the gateway's message becomes the
		// exception text.
		if (resp.getResult() != CommonItem.Result.SUCCESS) {
			throw new Exception(resp.getMessage());
		}
		return resp;
	}

	public static AccountInfo toAcInfo(byte[] srcBytes) throws Exception {
		AccountInfo info = new AccountInfo();
		// Only the balance is copied from the answer; a failed answer throws before any
		// AccountInfo is returned.
		info.setBalance(checkSuccess(toRespBuilder(srcBytes)).getBalance());
		return info;
	}

	public static BusinessType[] toBizType(byte[] srcBytes) throws Exception {
		// Each BizTypeItem becomes one BusinessType with one BindChannel per spec number; an
		// answer with no types yields an empty array, not null.
		List<CommonItem.BizTypeItem> items = checkSuccess(toRespBuilder(srcBytes)).getBizTypesList();
		BusinessType[] types = new BusinessType[items.size()];
		for (int i = 0; i < types.length; i++) {
			CommonItem.BizTypeItem item = items.get(i);
			List<BindChannel> chs = new ArrayList<BindChannel>();
			for (String specNumber : item.getSpecNumbersList()) {
				BindChannel ch = new BindChannel();
				ch.setSpecNumber(specNumber);
				chs.add(ch);
			}
			types[i] = new BusinessType();
			types[i].setId(item.getId());
			types[i].setName(item.getName());
			types[i].setBindChs(chs);
		}
		return types;
	}

	/**
	 * Converts an already parsed answer without checking its result; the array length equals the
	 * answer's MO count, so an answer with none gives an empty array.
	 */
	public static MOMsg[] toMos(MOResponse.OResponse.Builder resp) {
		MOMsg[] mos = new MOMsg[resp.getMosCount()];
		for (int i = 0; i < mos.length; i++) {
			CommonItem.MOItem item = resp.getMos(i);
			mos[i] = new MOMsg();
			mos[i].setPhone(item.getPhone());
			mos[i].setContent(item.getContent());
			mos[i].setSpecNumber(item.getSpecNumber());
			mos[i].setMoTime(item.getMoTime());
			// Every message of one answer gets the same respId, the answer's UUID, which
			// getConfirmBytes(msgType, uuid) can send back.
			mos[i].setRespId(resp.getUuid());
		}
		return mos;
	}

	/**
	 * Same approach as toMos but over the WeChat item list; an answer that carries only ordinary
	 * MOs gives an empty array here.
	 */
	public static WechatMOMsg[] toWechatMOMsgs(MOResponse.OResponse.Builder resp) {
		WechatMOMsg[] mos = new WechatMOMsg[resp.getWechatMosCount()];
		for (int i = 0; i < mos.length; i++) {
			CommonItem.WechatMOItem item = resp.getWechatMos(i);
			mos[i] = new WechatMOMsg();
			mos[i].setOpenId(item.getOpenId());
			mos[i].setOfficalAccountAppId(item.getOfficalAccountAppId());
			mos[i].setType(item.getType());
			mos[i].setContent(item.getContent());
			mos[i].setRecevieTime(item.getReceiveTime());
			mos[i].setRespId(resp.getUuid());
		}
		return mos;
	}

	public static MTResponse[] toResps(MOResponse.OResponse.Builder resp) {
		MTResponse[] resps = new MTResponse[resp.getRespsCount()];
		for (int i = 0; i < resps.length; i++) {
			// fill copies the shared state fields; toReports reuses it with an MTReport because
			// MTReport extends MTResponse.
			resps[i] = fill(new MTResponse(), resp.getResps(i), resp.getUuid());
		}
		return resps;
	}

	public static MTReport[] toReports(MOResponse.OResponse.Builder resp) {
		MTReport[] reports = new MTReport[resp.getReportsCount()];
		for (int i = 0; i < reports.length; i++) {
			reports[i] = fill(new MTReport(), resp.getReports(i), resp.getUuid());
			// doneTime exists only on reports, so it is set after fill.
			reports[i].setDoneTime(resp.getReports(i).getDoneTime());
		}
		return reports;
	}

	private static <T extends MTResponse> T fill(T target, CommonItem.StateItem item, CommonItem.UUID respId) {
		// batchID is converted only when present; otherwise it stays null.
		if (item.hasBatchID()) {
			target.setBatchID(UUIDUtil.tranBuilder2UUID(item.getBatchID()));
		}
		target.setPhone(item.getPhone());
		// An absent customMsgID becomes null rather than the protobuf empty-string default, so
		// callers can tell "not set" from an empty value.
		target.setCustomMsgID(item.hasCustomMsgID() ? item.getCustomMsgID() : null);
		target.setState(item.getState());
		target.setSubmitTime(item.getSubmitTime());
		target.setRespId(respId);
		return target;
	}

	public static TicketInfo toTickets(MOResponse.OResponse.Builder resp) throws Exception {
		List<TicketInfo.Ticket> tickets = new ArrayList<TicketInfo.Ticket>();
		// Unlike the item converters, this one applies checkSuccess, so a failed query throws
		// instead of returning an empty page.
		for (CommonItem.TicketItem item : checkSuccess(resp).getTicketsList()) {
			TicketInfo.Ticket ticket = new TicketInfo.Ticket();
			ticket.setBatchID(UUIDUtil.tranBuilder2UUID(item.getBatchID()));
			ticket.setPhone(item.getPhone());
			ticket.setContent(item.getContent());
			ticket.setUserName(item.getUserName());
			ticket.setSendTime(item.getSendTime());
			tickets.add(ticket);
		}
		TicketInfo info = new TicketInfo();
		// total comes from the answer, not from the list size; with paging it can exceed
		// tickets.size(), e.g. total 45 while this page holds fewer.
		info.setTotal(resp.getTotal());
		info.setTickets(tickets);
		return info;
	}

	/**
	 * @return 网关的结果码，0为成功
	 */
	public static int toModifyPwdResult(byte[] srcBytes) throws IOException {
		// Does not throw on a failed result code; it returns the enum's number, so the caller
		// decides what to do.
		return toRespBuilder(srcBytes).getResult().getNumber();
	}
}
