/*
 * Checks HostInfo's address list: how changeHost cycles through added addresses, how a domain name
 * resolves, that setHost replaces the list, and that setIp refuses an invalid address.
 */
package com.norsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostInfoTest {

	@Test
	public void changeHostVisitsEachOtherAddressOnceThenStops() {
		HostInfo host = new HostInfo("127.0.0.1", 1);
		host.addHost("127.0.0.2", 2);
		host.addHost("127.0.0.3", 3);

		assertTrue(host.changeHost());
		assertEquals("127.0.0.2:2", host.toString());
		assertTrue(host.changeHost());
		assertEquals("127.0.0.3:3", host.toString());
		// With three addresses, two switches visit the other two, and the third call returns false
		// instead of moving.
		assertFalse(host.changeHost());
		// 计数已清零，再切换时从最后一个回到第一个
		assertTrue(host.changeHost());
		assertEquals("127.0.0.1:1", host.toString());
	}

	@Test
	public void domainNameResolvesAndSetHostReplacesTheList() {
		HostInfo host = new HostInfo("localhost", 8080);
		// localhost may resolve to an IPv6 address, so an address containing a colon is accepted
		// too.
		assertTrue(host.getIp(), host.getIp().equals("127.0.0.1") || host.getIp().contains(":"));
		assertEquals(8080, host.getPort());

		host.addHost("127.0.0.9", 9);
		host.setHost("127.0.0.5", 5);
		// After setHost only one address is left, so there is nowhere to switch to.
		assertFalse(host.changeHost());
		assertEquals("127.0.0.5:5", host.toString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void setIpRefusesAnInvalidAddress() {
		new HostInfo("127.0.0.1", 1).setIp("300.1.1.1");
	}
}
