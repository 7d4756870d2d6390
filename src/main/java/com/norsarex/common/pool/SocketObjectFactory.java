/*
 * Creates, checks and disposes of gateway connections for a keyed commons-pool pool. makeObject
 * reads the current gateway host and then either connects directly or connects to the proxy. When
 * it uses a proxy, it runs an HTTP CONNECT, SOCKS4 or SOCKS5 handshake so that the socket ends up
 * tunnelled to the gateway, and wraps the result in a SocketObject. The pool key is not used, so
 * every key gets connections to the same host. Settings are plain fields that are set before use
 * and read each time a connection is made. validateObject and passivateObject work together to
 * give the short-connection mode.
 */
package com.norsarex.common.pool;

import com.norsarex.HostInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

/**
 * 按帐户名分组的连接工厂：直连或经HTTP、SOCKS4、SOCKS5代理连接网关
 */
public class SocketObjectFactory extends BaseKeyedPoolableObjectFactory {

	/**
	 * 网关地址，建连时取其当前地址，切换地址后新连接即连到新地址
	 */
	private HostInfo host;

	/**
	 * 代理地址，类型为DIRECT时直连
	 */
	private HostInfo proxyHost;

	/**
	 * 短连接模式：连接用完即关闭，不再复用
	 */
	private boolean shortConnMode;

	/**
	 * 读超时（毫秒）
	 */
	private int soTimeout;

	public void setHost(HostInfo host) {
		this.host = host;
	}

	public void setProxyHost(HostInfo proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setShortConnMode(boolean shortConnMode) {
		this.shortConnMode = shortConnMode;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	@Override
	public Object makeObject(Object key) throws Exception {
		// A null proxyHost means a direct connection; otherwise the proxy's own type picks the
		// handshake.
		HostInfo.ConnectionType type = proxyHost == null ? HostInfo.ConnectionType.DIRECT : proxyHost.getType();
		// The gateway address is read on each call, so a later change to host affects only
		// connections made afterwards.
		String ip = host.getIp();
		int port = host.getPort();

		Socket socket = new Socket();
		// soTimeout serves both as the read timeout, set before connecting so the handshake reads
		// are bounded too, and as the connect timeout below; 0 means no limit in both cases.
		socket.setSoTimeout(soTimeout);
		try {
			if (type == HostInfo.ConnectionType.DIRECT) {
				socket.connect(new InetSocketAddress(ip, port), soTimeout);
			} else {
				// The TCP connection goes to the proxy; the gateway's ip and port are only sent
				// inside the handshake.
				socket.connect(new InetSocketAddress(proxyHost.getIp(), proxyHost.getPort()), soTimeout);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// 每条握手消息在flush时整条发出
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				if (type == HostInfo.ConnectionType.HTTP) {
					httpConnect(in, out, ip, port);
				} else if (type == HostInfo.ConnectionType.SOCKET4) {
					socks4Connect(in, out, ip, port);
				} else {
					// Any proxy type other than DIRECT, HTTP and SOCKET4 is handled as SOCKS5.
					socks5Connect(in, out, ip, port);
				}
			}
			// The handshake wrappers are dropped here and SocketObject builds new streams on the
			// same socket. This works because each handshake flushed its output and read its reply
			// byte by byte or with exact lengths, so no gateway bytes are left in a handshake
			// stream.
			return new SocketObject(socket);
		} catch (Exception e) {
			// Any failure, including a refused handshake, closes the socket before rethrowing so
			// that no half-open connection is left behind.
			socket.close();
			throw e;
		}
	}

	/**
	 * HTTP代理：CONNECT建立隧道，需要登录时带Basic认证
	 */
	private void httpConnect(DataInputStream in, DataOutputStream out, String ip, int port) throws IOException {
		StringBuilder req = new StringBuilder();
		req.append("CONNECT ").append(ip).append(':').append(port).append(" HTTP/1.1\r\n");
		req.append("Host: ").append(ip).append(':').append(port).append("\r\n");
		if (proxyHost.needLogin()) {
			// A null password becomes empty, so a user "u" with no password encodes "u:".
			String auth = proxyHost.getUsername() + ":" + nullToEmpty(proxyHost.getPassword());
			req.append("Proxy-Authorization: Basic ").append(Base64.encodeBase64String(auth.getBytes("UTF-8")))
					.append("\r\n");
		}
		req.append("\r\n");
		// The request is ASCII text, and ISO-8859-1 maps each char to one byte.
		out.write(req.toString().getBytes("ISO-8859-1"));
		out.flush();

		// 读到空行为止的应答头，状态码须为200
		String head = readHead(in);
		// Splits on spaces: for "HTTP/1.1 200 Connection established" the second token is 200. Any
		// other code, or a reply with no space, fails.
		String[] status = head.split(" ");
		if (status.length < 2 || !status[1].equals("200")) {
			// Only the status line goes into the exception text.
			throw new IOException("HTTP proxy refused: " + head.split("\r\n")[0]);
		}
	}

	private String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// n counts how many characters of \r\n\r\n have been matched in a row.
		int b, n = 0;
		// 连续读到 \r\n\r\n
		while (n < 4) {
			// Reading one byte at a time leaves any bytes after the header unread on the socket.
			b = in.read();
			if (b < 0) {
				throw new IOException("HTTP proxy closed the connection");
			}
			bos.write(b);
			// Even n expects \r and odd n expects \n. A mismatching \r restarts the match at 1,
			// and anything else restarts it at 0; e.g. \r\n followed by x drops n from 2 to 0, and
			// \r\r leaves n at 1.
			n = (b == (n % 2 == 0 ? '\r' : '\n')) ? n + 1 : (b == '\r' ? 1 : 0);
		}
		// The returned text includes the final blank line.
		return bos.toString("ISO-8859-1");
	}

	/**
	 * SOCKS4：需要登录时用户名作为user id
	 */
	private void socks4Connect(DataInputStream in, DataOutputStream out, String ip, int port) throws IOException {
		// Request layout: version 4, command 1 (CONNECT), the port as two big-endian bytes, then
		// the resolved address bytes.
		out.writeByte(4);
		out.writeByte(1);
		out.writeShort(port);
		// The host name is resolved here on the client side, not by the proxy.
		out.write(InetAddress.getByName(ip).getAddress());
		if (proxyHost.needLogin()) {
			out.write(proxyHost.getUsername().getBytes("UTF-8"));
		}
		// The user id field ends with a zero byte; without login the field is empty, so only the
		// zero is sent.
		out.writeByte(0);
		out.flush();

		byte[] reply = new byte[8];
		in.readFully(reply);
		// The reply is 8 bytes. A value of 90 in the second byte means the request was granted,
		// and any other value is reported in the exception.
		if (reply[1] != 90) {
			throw new IOException("SOCKS4 proxy refused: " + reply[1]);
		}
	}

	/**
	 * SOCKS5：需要登录时使用用户名/密码认证
	 */
	private void socks5Connect(DataInputStream in, DataOutputStream out, String ip, int port) throws IOException {
		boolean login = proxyHost.needLogin();
		// Greeting: version 5 and one method offered, either 2 for username/password when login is
		// needed, or 0 for none.
		out.write(new byte[] { 5, 1, (byte) (login ? 2 : 0) });
		out.flush();
		byte[] choice = new byte[2];
		in.readFully(choice);
		// The proxy must choose exactly the method that was offered; its second reply byte is
		// compared against it.
		if (choice[1] != (login ? 2 : 0)) {
			throw new IOException("SOCKS5 proxy refused the authentication method");
		}
		if (login) {
			byte[] user = proxyHost.getUsername().getBytes("UTF-8");
			byte[] pwd = nullToEmpty(proxyHost.getPassword()).getBytes("UTF-8");
			// Sub-negotiation version 1, then the user and the password, each prefixed by a
			// one-byte length.
			out.writeByte(1);
			out.writeByte(user.length);
			out.write(user);
			out.writeByte(pwd.length);
			out.write(pwd);
			out.flush();
			in.readFully(choice);
			// A status of 0 in the second byte means the credentials were accepted.
			if (choice[1] != 0) {
				throw new IOException("SOCKS5 proxy authentication failed");
			}
		}

		byte[] addr = InetAddress.getByName(ip).getAddress();
		// Connect request: version 5, command 1, reserved 0, then address type 1 for a 4-byte
		// address or 4 for a 16-byte one, followed by the address and the port.
		out.write(new byte[] { 5, 1, 0, (byte) (addr.length == 4 ? 1 : 4) });
		out.write(addr);
		out.writeShort(port);
		out.flush();

		byte[] reply = new byte[4];
		in.readFully(reply);
		// Any reply code other than 0 means the proxy refused the connection.
		if (reply[1] != 0) {
			throw new IOException("SOCKS5 proxy refused: " + reply[1]);
		}
		// 跳过应答中的绑定地址和端口
		int addrLen = reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.readUnsignedByte();
		// The 2 extra bytes are the bound port; the gateway stream starts right after them.
		in.readFully(new byte[addrLen + 2]);
	}

	private static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	/**
	 * Called by the pool to dispose of a connection; it only closes the socket.
	 */
	@Override
	public void destroyObject(Object key, Object obj) throws Exception {
		((SocketObject) obj).destory();
	}

	@Override
	public boolean validateObject(Object key, Object obj) {
		// A connection passes as long as it has not been closed on this side.
		return !((SocketObject) obj).isClosed();
	}

	/**
	 * 短连接模式下归还即关闭，下次借出时校验失败而新建连接
	 */
	@Override
	public void passivateObject(Object key, Object obj) throws Exception {
		// With shortConnMode off, returned connections stay open for reuse under the same key.
		if (shortConnMode) {
			((SocketObject) obj).destory();
		}
	}
}
