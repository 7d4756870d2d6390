/*
 * One page of a send-record search: total counts all matches, while tickets holds only this page's
 * records. MOSupport.toTickets builds it after checking that the answer succeeded, so tickets is
 * an empty list rather than null when nothing matched.
 */
package com.norsarex.common.entity;

import java.util.List;
import java.util.UUID;

/**
 * 发送小票查询结果：一页发送记录与查找到的总数
 */
public class TicketInfo {

	/**
	 * 查找到的总数
	 */
	private int total;

	/**
	 * 本页的发送记录
	 */
	private List<Ticket> tickets;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<Ticket> getTickets() {
		return tickets;
	}

	public void setTickets(List<Ticket> tickets) {
		this.tickets = tickets;
	}

	/**
	 * 一条发送记录
	 */
	public static class Ticket {

		/**
		 * Converted from the answer through UUIDUtil, so it is a java.util.UUID.
		 */
		private UUID batchID;

		private String phone;

		private String content;

		/**
		 * 企业端用户名称
		 */
		private String userName;

		/**
		 * Copied unchanged from the answer's sendTime.
		 */
		private long sendTime;

		public UUID getBatchID() {
			return batchID;
		}

		public void setBatchID(UUID batchID) {
			this.batchID = batchID;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public long getSendTime() {
			return sendTime;
		}

		public void setSendTime(long sendTime) {
			this.sendTime = sendTime;
		}
	}
}
