/*
 * Runs the client through local proxy processes and checks key-based login. Class setup starts
 * each proxy on a fixed port and waits until it accepts connections. Each test points a client's
 * ProxyServer at one of them and sends and queries as usual, and teardown destroys every process.
 * The key test calls the ProxyServer's UseKey methods directly, with an account whose private key
 * signs the login in place of its password.
 */
package com.norsarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norsarex.common.entity.Account;
import com.norsarex.common.entity.GsmsResponse;
import com.norsarex.common.entity.MTPack;
import com.norsarex.common.entity.MTResponse;
import com.norsarex.common.entity.TicketInfo;
import com.xuanwu.msggate.common.protobuf.CommonItem;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * key验证，以及经本机的 tinyproxy（HTTP）、danted（SOCKS4/5）和 microsocks（SOCKS5）代理连接；
 * 代理需已安装，且有系统用户 proxyuser/proxypass（见 .ci/run）
 */
public class ProxyServerTest extends GatewayTestBase {

	/**
	 * Processes started in class setup, kept so teardown can stop each one.
	 */
	private static final List<Process> proxies = new ArrayList<Process>();

	@BeforeClass
	public static void startProxies() throws Exception {
		String dir = "src/test/resources/proxy/";
		start(18880, "tinyproxy", "-d", "-c", dir + "tinyproxy.conf");
		start(18881, "tinyproxy", "-d", "-c", dir + "tinyproxy-auth.conf");
		start(18882, "danted", "-f", dir + "danted.conf", "-p", "/tmp/danted-18882.pid");
		start(18883, "danted", "-f", dir + "danted-auth.conf", "-p", "/tmp/danted-18883.pid");
		// microsocks 把一次读到的数据当作一条握手消息
		start(18884, "microsocks", "-i", "127.0.0.1", "-p", "18884", "-u", "proxyuser", "-P", "proxypass");
	}

	/**
	 * Starts the command with its output appended to target/proxies.log. It then polls the port up
	 * to 100 times at 50 ms apart, about five seconds, and throws if the port never opens.
	 */
	private static void start(int port, String... command) throws Exception {
		proxies.add(new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/proxies.log"))).start());
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("proxy not listening on " + port);
	}

	@AfterClass
	public static void stopProxies() {
		for (Process p : proxies) {
			p.destroy();
		}
	}

	@Test
	public void keyLoginSignsInsteadOfSendingThePassword() throws Exception {
		ProxyServer proxy = pm.getProxy();
		Account keyed = new Account("demo", "not-the-password");
		// The password is wrong on purpose: the private key alone has to get the login through.
		keyed.setPrivateKey("demo-private-key");

		MTPack pack = sms("signed", "13800000101");
		assertEquals(0, proxy.sendMessageUseKey(keyed, pack).getResult());
		// One signed send costs one unit: 100 - 1 = 99.
		assertEquals(99, proxy.getAccountInfoUseKey(keyed).getBalance(), 0);
		assertEquals(2, proxy.getBizTypesUseKey(keyed).length);
		proxy.setAutoConfirm(false);
		MTResponse[] resps = proxy.getRespsUseKey(keyed, 10, 3);
		assertTrue(proxy.confirmRequestUseKey(keyed, CommonItem.OMsgType.RESP, resps[0].getRespId()));
		assertEquals(1, proxy.findReportsUseKey(keyed, 1, pack.getBatchID(), null, false).length);
		TicketInfo tickets = proxy.findTicketsUseKey(keyed, "13800000101", null, null, null, 1);
		assertEquals("signed", tickets.getTickets().get(0).getContent());

		Account badKey = new Account("demo", "demo1234");
		badKey.setPrivateKey("other-private-key");
		ProxyServer other = newPostMsg(false).getProxy();
		// A wrong key fails the login with -6, and key-based queries then return null.
		assertEquals(-6, other.sendMessageUseKey(badKey, sms("x", "13800000102")).getResult());
		assertNull(other.getMOMsgsUseKey(badKey, 10));
	}

	private void assertThroughProxy(HostInfo.ConnectionType type, int port, String user, String password)
			throws Exception {
		PostMsg viaProxy = newPostMsg(false);
		HostInfo proxyHost = new HostInfo("127.0.0.1", port);
		proxyHost.setType(type);
		proxyHost.setUsername(user);
		proxyHost.setPassword(password);
		// A new client is built for each call, with the proxy's type, user and password set before
		// any request.
		viaProxy.getProxy().setProxy(proxyHost);

		GsmsResponse resp = viaProxy.post(demo, sms("via " + type, "13800000111"));
		assertEquals(type + " " + user, 0, resp.getResult());
		// A balance below 100 shows that the send got through the proxy and was charged.
		assertTrue(viaProxy.getAccountInfo(demo).getBalance() < 100);
	}

	@Test
	public void httpProxyTunnelsWithAndWithoutLogin() throws Exception {
		assertThroughProxy(HostInfo.ConnectionType.HTTP, 18880, null, null);
		assertThroughProxy(HostInfo.ConnectionType.HTTP, 18881, "proxyuser", "proxypass");
	}

	@Test
	public void socksProxiesConnectWithAndWithoutLogin() throws Exception {
		assertThroughProxy(HostInfo.ConnectionType.SOCKET4, 18882, null, null);
		// SOCKS4 carries only a user ID, so the password stays null.
		assertThroughProxy(HostInfo.ConnectionType.SOCKET4, 18882, "proxyuser", null);
		// Port 18882 serves both SOCKS4 and SOCKS5 without authentication.
		assertThroughProxy(HostInfo.ConnectionType.SOCKET5, 18882, null, null);
		assertThroughProxy(HostInfo.ConnectionType.SOCKET5, 18883, "proxyuser", "proxypass");
		assertThroughProxy(HostInfo.ConnectionType.SOCKET5, 18884, "proxyuser", "proxypass");
	}

	@Test
	public void proxiesRefuseWrongOrMissingCredentials() {
		// A missing login on the authenticating HTTP proxy and a wrong SOCKS5 password both make
		// the helper throw.
		assertThrows(Exception.class, () -> assertThroughProxy(HostInfo.ConnectionType.HTTP, 18881, null, null));
		assertThrows(Exception.class,
				() -> assertThroughProxy(HostInfo.ConnectionType.SOCKET5, 18883, "proxyuser", "wrong"));
	}
}
