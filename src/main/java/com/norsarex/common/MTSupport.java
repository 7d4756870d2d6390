/*
 * Builds protobuf MTRequest byte arrays for a gateway login and for message sends, and parses
 * TResponse bytes back into a GsmsResponse. Both builders put the account name and password into a
 * CommonItem.Account; when loginMode is "1" the password is replaced by a signature over name and
 * timestamp, and the timestamp is added to the XML attributes. A send also carries a BizMeta
 * block, optional attachments and the recipient list as a zipped protobuf, either as one shared
 * content (MASS) or as content per recipient (GROUP). verifyPack checks the pack's basic fields,
 * and the class keeps no mutable state of its own.
 */
package com.norsarex.common;

import com.norsarex.MessageData;
import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.GsmsResponse;
import com.norsarex.common.entity.MTPack;
import com.norsarex.common.entity.MediaItem;
import com.norsarex.common.entity.TemplateData;
import com.norsarex.common.entity.WechatMessage;
import com.norsarex.common.util.CommonUtil;
import com.norsarex.common.util.JsonUtil;
import com.norsarex.common.util.UUIDUtil;
import com.norsarex.common.util.XmlUtil;
import com.norsarex.common.util.ZipUtil;
import com.google.protobuf.ByteString;
import com.xuanwu.msggate.common.protobuf.CommonItem;
import com.xuanwu.msggate.common.protobuf.mt.MTRequest;
import com.xuanwu.msggate.common.protobuf.mt.MTResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MTSupport {
	private static final String METHOD = "SDK_JAVA";
	private static final String VERSION = "5.3";
	/**
	 * Evaluates to "SDK_JAVA_5.3" and is sent as the request's from field on sends, while login
	 * sends METHOD and VERSION as separate attributes.
	 */
	private static final String FROM_CODE = METHOD + "_" + VERSION;

	/**
	 * Uses loginMode "0", so the plain password is sent.
	 */
	public static byte[] getLoginBytes(Account account) {
		return getLoginBytes(account, "0");
	}

	public static byte[] getLoginBytes(Account account, String loginMode) {

		MTRequest.TRequest.Builder builder = MTRequest.TRequest.newBuilder();

		// Each login request gets a fresh random UUID as its id.
		builder.setUuid(UUIDUtil.tranUUID2Builder(UUID.randomUUID()));

		builder.setType(MTRequest.TRequestType.LOGIN);

		CommonItem.Account.Builder acc = CommonItem.Account.newBuilder();
		acc.setName(account.getName());
		acc.setPassword(account.getPassword());

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ACCESS_METHOD", METHOD);
		map.put("ACCESS_VERSION", VERSION);

		// ACCESS_EXT_MSG is only sent when the account's from value is not blank.
		if (CommonUtil.isNotBlank(account.getFrom())) {
			map.put("ACCESS_EXT_MSG", account.getFrom());
		}

		// 替换帐号密码
		if (loginMode.equals("1")) {
			// The timestamp is epoch milliseconds as a decimal string, and this one value is both
			// signed and sent as ACCESS_TIMESTAMP. Any loginMode other than "1" keeps the plain
			// password, and a null loginMode throws NullPointerException on equals.
			String timestamp = System.currentTimeMillis() + "";
			acc.setPassword(CommonUtil.createSignature(account.getName(), timestamp, account.getPrivateKey()));
			map.put("ACCESS_LOGINMODE", "1");
			map.put("ACCESS_TIMESTAMP", timestamp);
		}

		// Attributes are always set on login, because the map always holds at least the two
		// ACCESS_ entries.
		builder.setAttributes(XmlUtil.toXML(map));
		builder.setUser(acc);

		return builder.build().toByteArray();
	}

	public static byte[] getSendBytes(Account account, MTPack pack) throws Exception {
		return getSendBytes(account, "0", pack);
	}

	public static byte[] getSendBytes(Account account, String loginMode, MTPack pack) throws Exception {
		MTRequest.TRequest.Builder builder = MTRequest.TRequest.newBuilder();

		// A missing batch id is generated and written back into the pack, so the caller can read
		// it afterwards and a second call with the same pack reuses it.
		if (pack.getBatchID() == null) {
			pack.setBatchID(UUID.randomUUID());
		}

		builder.setUuid(UUIDUtil.tranUUID2Builder(pack.getBatchID()));

		if (pack.getCustomNum() != null) {
			builder.setCustomNum(pack.getCustomNum());
		}

		CommonItem.BizMeta.Builder biz = CommonItem.BizMeta.newBuilder();
		biz.setLevel(0);
		biz.setPriority(0);
		biz.setMsgType(pack.getMsgType().getIndex());
		// The send type goes over the wire as its enum ordinal, so reordering the SendType
		// constants changes the encoded value.
		biz.setSendType(pack.getSendType().ordinal());

		// A schedule time or deadline of zero or below leaves that field unset.
		if (pack.getScheduleTime() > 0) {
			biz.setScheduleTime(pack.getScheduleTime());
		}
		if (pack.getDeadline() > 0) {
			biz.setDeadline(pack.getDeadline());
		}

		if (pack.getRemark() != null) {
			builder.setRemark(pack.getRemark());
		}
		
		biz.setBizType(pack.getBizType());

		builder.setInfo(biz);
		builder.setType(MTRequest.TRequestType.MESSAGE_SENT);
		builder.setFrom(FROM_CODE);

		if (pack.getBatchName() != null) {
			builder.setBatchName(pack.getBatchName());
		}

		builder.setDistinctFlag(pack.isDistinctFlag());

		// 设置附件
		if (pack.getMedias() != null) {
			// Pack-level attachments go onto the request itself as MMS attachments, separate from
			// the per-message medias used in GROUP.
			for (MediaItem mItem : pack.getMedias()) {
				CommonItem.MediaItem.Builder temp = CommonItem.MediaItem.newBuilder();
				temp.setMediaType(mItem.getMediaType());
				temp.setMeta(mItem.getMeta());
				temp.setData(ByteString.copyFrom(mItem.getData()));
				builder.addMmsAttachment(temp);
			}
		}

		// Send types other than MASS and GROUP attach neither a mass nor a group payload.
		switch (pack.getSendType()) {
		case MASS:
			CommonItem.MassPack.Builder massmsg = CommonItem.MassPack.newBuilder();
			// MASS takes content from the first message only and sends it to every recipient, so
			// content on later messages is ignored.
			MessageData msg0 = pack.getMsgs().get(0);
			CommonItem.MsgContent.Builder contentMass = CommonItem.MsgContent.newBuilder();

			// For non-composite WeChat the shared content is the JSON of a template WechatMessage
			// built from the pack's template number and the first message's template data and URL.
			if (pack.getMsgType() == MTPack.MsgType.WECHAT && !pack.isCompositeMsg()) {
				WechatMessage message = new WechatMessage();
				message.setTemplateId(pack.getTemplateNo());
				message.settTemplateDatas(msg0.getTemplateDatas());
				message.setWechatType(WechatMessage.WechatType.TEMPLATE);
				message.setUrl(msg0.getUrl());
				contentMass.setContent(JsonUtil.serialize(message));
			} else if (pack.getMsgType() == MTPack.MsgType.EMAIL && !pack.isCompositeMsg()) {
				// For email, the JSON of emailContent wins when present; otherwise the plain
				// content is used.
				if (msg0.getEmailContent() != null) {
					contentMass.setContent(JsonUtil.serialize(msg0.getEmailContent()));
				} else {
					contentMass.setContent(msg0.getContent());
				}
			} else {
				contentMass.setContent(msg0.getContent());

			}
			massmsg.setContent(contentMass);

			for (MessageData msg : pack.getMsgs()) {
				// Composite packs blank the openId and email on the caller's own MessageData
				// objects, so the pack is changed by this call.
				if (pack.isCompositeMsg()) {
					msg.setOpenId("");
					msg.setEmail("");
				}

				CommonItem.MsgItem.Builder item = CommonItem.MsgItem.newBuilder();

				if (pack.getMsgType() == MTPack.MsgType.WECHAT){
					item.setOpenId(msg.getOpenId());
				}

				if (pack.getMsgType() == MTPack.MsgType.EMAIL){
					// A null email is sent as "".
					item.setEmail(msg.getEmail() == null ? "" : msg.getEmail());
				}

				item.setPhone(msg.getPhone());
				if (msg.getCustomMsgID() != null) {
					item.setCustomMsgID(msg.getCustomMsgID());
				}
				if (msg.getCustomNum() != null) {
					item.setCustomNum(msg.getCustomNum());
				}
				item.setVipFlag(msg.isVipFlag());

				// The org code is only set when it is non-empty, and the message format only when
				// it is non-zero.
				if (msg.getOrgCode() != null && msg.getOrgCode().length() > 0) {
					item.setOrgCode(msg.getOrgCode());
				}
				if(msg.getMsgFmt() != 0){
					item.setMsgFmt(msg.getMsgFmt());
				}
				massmsg.addItems(item);

			}
			// The built MassPack is serialized, zipped, and only then wrapped as a ByteString.
			builder.setMassMsg(ByteString.copyFrom(ZipUtil.zipByteArray(massmsg.build().toByteArray())));
			break;
		case GROUP:

			CommonItem.GroupPack.Builder groupmsg = CommonItem.GroupPack.newBuilder();
			String templateNo = pack.getTemplateNo();

			for (MessageData msg : pack.getMsgs()) {

				if (pack.isCompositeMsg()) {
					msg.setOpenId("");
					msg.setEmail("");
				}

				CommonItem.MsgItem.Builder item = CommonItem.MsgItem.newBuilder();
                CommonItem.MsgContent.Builder contentGroup = CommonItem.MsgContent.newBuilder();

				item.setPhone(msg.getPhone());

				String msgContent = msg.getContent();

				// Template fallback: with a non-blank template number, a non-composite pack and
				// blank message content, the content becomes the JSON of the message's
				// template-data map. For example, content "" with template "T1" sends the
				// serialized map. A null map leaves the content unchanged.
				if (CommonUtil.isNotBlank(templateNo) && !pack.isCompositeMsg() && CommonUtil.isBlank(msgContent)) { // 模板
					Map<String, TemplateData> templateDatas = msg.getTemplateDatas();
					if (templateDatas != null) {
						msgContent = JsonUtil.serialize(templateDatas);
					}
				}
				
				// Null content is left unset; email or WeChat content may replace it below.
				if (msgContent != null) {
					contentGroup.setContent(msgContent);
				}
				
				// 设置附件
				if (msg.getMedias() != null) {
					// These per-message attachments go into this recipient's content, not onto the
					// request.
					for (MediaItem mItem : msg.getMedias()) {
						CommonItem.MediaItem.Builder temp = CommonItem.MediaItem.newBuilder();
						temp.setMediaType(mItem.getMediaType());
						temp.setMeta(mItem.getMeta());
						temp.setData(ByteString.copyFrom(mItem.getData()));
						contentGroup.addMedias(temp);
					}
				}

				if (msg.getCustomMsgID() != null) {
					item.setCustomMsgID(msg.getCustomMsgID());
				}
				if (msg.getCustomNum() != null) {
					item.setCustomNum(msg.getCustomNum());
				}
				item.setVipFlag(msg.isVipFlag());

				// For non-composite WeChat, any content set above is overwritten with a
				// per-recipient WechatMessage JSON that includes the openId. For email, content is
				// overwritten only when emailContent is non-null.
				if (pack.getMsgType() == MTPack.MsgType.WECHAT && !pack.isCompositeMsg()) {
					item.setOpenId(msg.getOpenId());

					WechatMessage message = new WechatMessage();
					message.setOpenId(msg.getOpenId());
					message.setTemplateId(pack.getTemplateNo());
					message.settTemplateDatas(msg.getTemplateDatas());
					message.setWechatType(WechatMessage.WechatType.TEMPLATE);
					message.setUrl(msg.getUrl());

					contentGroup.setContent(JsonUtil.serialize(message));
				} else if (pack.getMsgType() == MTPack.MsgType.EMAIL && !pack.isCompositeMsg()) {
					item.setEmail(msg.getEmail());
					if (msg.getEmailContent() != null) {
						contentGroup.setContent(JsonUtil.serialize(msg.getEmailContent()));
					}
				} 
				
				item.setContent(contentGroup);

				if (msg.getOrgCode() != null && msg.getOrgCode().length() > 0) {
					item.setOrgCode(msg.getOrgCode());
				}
				if(msg.getMsgFmt() != 0){
					item.setMsgFmt(msg.getMsgFmt());
				}
				groupmsg.addItems(item);

			}

			// The group payload is zipped the same way as the mass payload.
			builder.setGroupMsg(ByteString.copyFrom(ZipUtil.zipByteArray(groupmsg.build().toByteArray())));

			break;
		default:
			break;

		}

		CommonItem.Account.Builder acc = CommonItem.Account.newBuilder();
		acc.setName(account.getName());
		acc.setPassword(account.getPassword());

		Map<String, Object> attrs = new HashMap<String, Object>();

		// The template number is trimmed, and a blank or whitespace-only value is not sent.
		String templateNo = pack.getTemplateNo();
		if (templateNo != null && !"".equals(templateNo.trim())) {
			attrs.put("TEMPLATE_NO", templateNo.trim());
		}		

		// 替换帐号密码
		if (loginMode.equals("1")) {
			// A fresh timestamp and signature are computed for every send, independent of any
			// earlier login.
			String timestamp = System.currentTimeMillis() + "";
			acc.setPassword(CommonUtil.createSignature(account.getName(), timestamp, account.getPrivateKey()));
			attrs.put("ACCESS_LOGINMODE", "1");
			attrs.put("ACCESS_TIMESTAMP", timestamp);
		}

		// Composite packs send their message types as comma-joined indexes (types with indexes 1
		// and 3 give "1,3") plus the resend wait in minutes.
		if (pack.isCompositeMsg()) {
			StringBuffer msgTypes = new StringBuffer();
			int i = 0;
			for (MTPack.MsgType msgType : pack.getMsgTypes()) {
				if (i++ > 0) {
					msgTypes.append(",");
				}
				msgTypes.append(msgType.getIndex());
			}
			attrs.put("msgTypes", msgTypes);

			attrs.put("waitResendInterval", pack.getWaitResendMinute());
		}

		
		builder.setUser(acc);
		// Unlike login, the attributes field is left out entirely when there is no template, no
		// signature mode and no composite data.
		if (!attrs.isEmpty()) {
			builder.setAttributes(XmlUtil.toXML(attrs));
		}
			

		return builder.build().toByteArray();
	}

	/**
	 * 解析登录响应，结果为0表示登录成功
	 * 
	 * @param srcBytes
	 */
	public static boolean isLoginSuc(byte[] srcBytes) throws IOException {
		// A byte array that cannot be parsed surfaces as an IOException from getResponse instead
		// of returning false.
		GsmsResponse resp = getResponse(srcBytes);

		if (resp.getResult() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * 将字节解析为TResponse并转换为GsmsResponse对象
	 * 
	 * @param srcBytes
	 */
	public static GsmsResponse getResponse(byte[] srcBytes) throws IOException {
		MTResponse.TResponse.Builder builder = MTResponse.TResponse.newBuilder();
		// Fields absent from the bytes keep their protobuf defaults in the builder.
		builder.mergeFrom(srcBytes);

		GsmsResponse resp = new GsmsResponse();

		resp.setMessage(builder.getMessage());
		// The result enum is stored as its numeric value, which is what isLoginSuc compares with
		// 0.
		resp.setResult(builder.getResult().getNumber());
		resp.setUuid(UUIDUtil.tranBuilder2UUID(builder.getUuid()));
		resp.setAttributes(builder.getAttributes());

		return resp;
	}

	public static void verifyPack(MTPack pack) {
		if (pack == null)
			throw new NullPointerException("pack");

		if (pack.getMsgs() == null || pack.getMsgs().size() < 1)
			throw new IllegalArgumentException("msgs is empty");

		if (pack.getSendType() == null)
			throw new NullPointerException("sendType");

		// A null msgType is accepted when msgTypes is non-empty; that is the composite case.
		if (pack.getMsgType() == null && isEmptyMsgTypes(pack))
			throw new NullPointerException("msgType");
	}

	private static boolean isEmptyMsgTypes(MTPack pack) {
		return pack.getMsgTypes() == null || pack.getMsgTypes().size() == 0;
	}
}
