// Stands in for the message gateway, for local runs and tests: MT port (login, send) and MO port (login, queries).
package gateway;

import com.xuanwu.msggate.common.protobuf.CommonItem;
import com.xuanwu.msggate.common.protobuf.CommonItem.Result;
import com.xuanwu.msggate.common.protobuf.mo.MORequest.ORequest;
import com.xuanwu.msggate.common.protobuf.mt.MTRequest.TRequest;
import com.xuanwu.msggate.common.protobuf.mt.MTRequest.TRequestType;
import com.xuanwu.msggate.common.protobuf.mt.MTResponse.TResponse;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * 消息网关替身。每帧为4字节长度加一个protobuf消息；连接的第一帧须为登录。
 */
public class GatewayStub {
	private final GatewayState state;
	private final int mtPortSetting;
	private final int moPortSetting;
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
	private ServerSocket mtServer;
	private ServerSocket moServer;

	public GatewayStub(Properties settings) {
		state = new GatewayState(settings);
		mtPortSetting = Integer.parseInt(settings.getProperty("mt.port", "0").trim());
		moPortSetting = Integer.parseInt(settings.getProperty("mo.port", "0").trim());
	}

	/**
	 * 读取设置文件（UTF-8）。
	 */
	public static Properties loadSettings(String path) throws IOException {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	/**
	 * 在 127.0.0.1 上绑定两个端口并开始接受连接。
	 */
	public void start() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		mtServer = new ServerSocket(mtPortSetting, 50, local);
		moServer = new ServerSocket(moPortSetting, 50, local);
		accept(mtServer, true);
		accept(moServer, false);
	}

	public int getMtPort() {
		return mtServer.getLocalPort();
	}

	public int getMoPort() {
		return moServer.getLocalPort();
	}

	/**
	 * 关闭监听端口和所有连接。
	 */
	public void stop() {
		close(mtServer);
		close(moServer);
		List<Socket> open;
		synchronized (clients) {
			open = new ArrayList<Socket>(clients);
		}
		for (Socket s : open)
			close(s);
	}

	private void accept(final ServerSocket server, final boolean mt) {
		daemon(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						clients.add(s);
						daemon(new Runnable() {
							public void run() {
								serve(s, mt);
							}
						});
					} catch (IOException e) {
						// 端口已关闭
					}
				}
			}
		});
	}

	/** 处理一个连接，直到对方断开 */
	private void serve(Socket s, boolean mt) {
		String account = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				int len;
				try {
					len = in.readInt();
				} catch (EOFException e) {
					break;
				}
				if (len < 0)
					break;
				byte[] frame = new byte[len];
				in.readFully(frame);
				if (account == null) {
					// 未登录时每帧都是登录请求；登录失败连接保持，可再次登录
					TRequest t = TRequest.parseFrom(frame);
					boolean ok = t.getType() == TRequestType.LOGIN
							&& state.login(t.getUser().getName(), t.getUser().getPassword(), attributes(t.getAttributes()));
					account = ok ? t.getUser().getName() : null;
					write(out, tResponse(t, ok ? Result.SUCCESS : Result.INVALID_USER, ok ? "OK" : "invalid user").toByteArray());
				} else if (mt) {
					write(out, send(account, TRequest.parseFrom(frame)).toByteArray());
				} else {
					write(out, state.query(account, ORequest.parseFrom(frame)).toByteArray());
				}
			}
		} catch (IOException e) {
			// 连接中断或帧无法解析
		} finally {
			clients.remove(s);
			close(s);
		}
	}

	/** MT端口的发送请求 */
	private TResponse send(String account, TRequest req) {
		if (req.getType() != TRequestType.MESSAGE_SENT)
			return tResponse(req, Result.INVALID_REQUEST, "unknown request");
		if (!account.equals(req.getUser().getName()))
			return tResponse(req, Result.INVALID_USER, "invalid user");
		List<GatewayState.Recipient> recipients = new ArrayList<GatewayState.Recipient>();
		try {
			int sendType = req.getInfo().getSendType();
			if (sendType == 0 && req.hasMassMsg()) {
				CommonItem.MassPack pack = CommonItem.MassPack.parseFrom(new GZIPInputStream(req.getMassMsg().newInput()));
				for (CommonItem.MsgItem item : pack.getItemsList())
					recipients.add(recipient(item, pack.getContent().getContent()));
			} else if (sendType == 1 && req.hasGroupMsg()) {
				CommonItem.GroupPack pack = CommonItem.GroupPack.parseFrom(new GZIPInputStream(req.getGroupMsg().newInput()));
				for (CommonItem.MsgItem item : pack.getItemsList())
					recipients.add(recipient(item, item.getContent().getContent()));
			}
		} catch (IOException e) {
			return tResponse(req, Result.INVALID_REQUEST, "bad message payload");
		}
		if (recipients.isEmpty())
			return tResponse(req, Result.INVALID_REQUEST, "no messages");
		Result r = state.send(account, req.getUuid(), recipients);
		return tResponse(req, r, r == Result.SUCCESS ? "OK" : "balance not enough");
	}

	private static GatewayState.Recipient recipient(CommonItem.MsgItem item, String content) {
		return new GatewayState.Recipient(item.getPhone(), content, item.hasCustomMsgID() ? item.getCustomMsgID() : null);
	}

	private static TResponse tResponse(TRequest req, Result result, String message) {
		TResponse.Builder b = TResponse.newBuilder().setResult(result).setMessage(message);
		if (req.hasUuid())
			b.setUuid(req.getUuid());
		return b.build();
	}

	/** 解析 &lt;attributes&gt;&lt;KEY&gt;value&lt;/KEY&gt;...&lt;/attributes&gt; */
	static Map<String, String> attributes(String xml) {
		Map<String, String> m = new HashMap<String, String>();
		if (xml == null || xml.trim().isEmpty())
			return m;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE)
					m.put(n.getNodeName(), n.getTextContent());
			}
		} catch (Exception e) {
			// 无法解析时视为没有附加属性
		}
		return m;
	}

	private static void write(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "gateway-stub");
		t.setDaemon(true);
		t.start();
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * 用法：GatewayStub [设置文件]，默认 stubs/gateway.conf；运行到进程被停止。
	 */
	public static void main(String[] args) throws Exception {
		GatewayStub stub = new GatewayStub(loadSettings(args.length > 0 ? args[0] : "stubs/gateway.conf"));
		stub.start();
		System.out.println("MT port: " + stub.getMtPort());
		System.out.println("MO port: " + stub.getMoPort());
		Thread.currentThread().join();
	}
}
