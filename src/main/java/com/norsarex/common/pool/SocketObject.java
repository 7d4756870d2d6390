/*
 * Wraps one pooled socket together with data streams made once at construction, so every request
 * and reply on the connection goes through the same pair. The login flag starts false and changes
 * only through setLogin, called by code that logs in the first time the connection is used.
 */
package com.norsarex.common.pool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 连接池中的一个连接：套接字、其数据流与登录状态
 */
public class SocketObject {

	private final Socket socket;

	private final DataInputStream dis;

	private final DataOutputStream dos;

	/**
	 * 是否已登录，连接只在第一次使用时登录
	 */
	private boolean login = false;

	public SocketObject(Socket socket) throws IOException {
		this.socket = socket;
		// These are the raw socket streams, unbuffered here; failing to obtain them throws from
		// the constructor.
		this.dis = new DataInputStream(socket.getInputStream());
		this.dos = new DataOutputStream(socket.getOutputStream());
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public DataInputStream getDis() {
		return dis;
	}

	public DataOutputStream getDos() {
		return dos;
	}

	/**
	 * Returns true only after a local close, which is what Socket.isClosed reports.
	 */
	public boolean isClosed() {
		return socket.isClosed();
	}

	/**
	 * 关闭连接
	 */
	public void destory() {
		// Close errors are swallowed so that disposing of a broken connection cannot make the pool
		// call fail.
		try {
			socket.close();
		} catch (IOException e) {
			// ignore
		}
	}
}
