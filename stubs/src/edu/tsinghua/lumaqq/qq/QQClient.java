// Stands in for the protocol library's QQClient: sends each request over TCP, turns what comes back into events.
package edu.tsinghua.lumaqq.qq;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import edu.tsinghua.lumaqq.qq.beans.FriendRemark;
import edu.tsinghua.lumaqq.qq.beans.Member;
import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.beans.Signature;
import edu.tsinghua.lumaqq.qq.events.IQQListener;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.net.IConnectionPoolFactory;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import edu.tsinghua.lumaqq.qq.packets.OutPacket;
import edu.tsinghua.lumaqq.qq.packets.Packet;
import edu.tsinghua.lumaqq.qq.packets.in._09.LoginReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.out.AddFriendAuthResponsePacket;
import edu.tsinghua.lumaqq.qq.packets.out.FriendDataOpPacket;

/**
 * Sends each request as a serialised OutPacket over one socket and turns the QQEvent objects read
 * back into listener events, whereas the library's QQClient speaks the binary QQ protocol through
 * its connection pool; in this stub a request left unanswered for TIMEOUT milliseconds fires event
 * 28681.
 */
public class QQClient {
	public static int TIMEOUT = 20000;
	private static final List<String> names = new ArrayList<String>(Arrays.asList("login", "loginRequest", "loginGetList", "user_GetGroupNames", "getFriendList"));
	private static final int[] LOGIN_COMMANDS = { 0x22, 0xBA, 0xE5, 0xDD, 0x91 };
	private final List<IQQListener> listeners = new CopyOnWriteArrayList<IQQListener>();
	private final Map<Integer, OutPacket> pending = new ConcurrentHashMap<Integer, OutPacket>();
	private final Map<Integer, OutPacket> sent = new HashMap<Integer, OutPacket>();
	private final Timer timer = new Timer(true);
	private QQUser user;
	private String server;
	private int tcpLoginPort;
	private InetSocketAddress proxy;
	private volatile Socket socket;
	private ObjectOutputStream out;
	private volatile boolean logging;
	private int sequence;

	/**
	 * In this stub the factory is ignored, unlike the library, which builds its connections
	 * through it.
	 */
	public void setConnectionPoolFactory(IConnectionPoolFactory factory) {
	}

	public void addQQListener(IQQListener listener) {
		listeners.add(listener);
	}

	public void setUser(QQUser user) {
		this.user = user;
	}

	public void setLoginServer(String server) {
		this.server = server;
	}

	public void setTcpLoginPort(int port) {
		tcpLoginPort = port;
	}

	public void setProxy(InetSocketAddress proxy) {
		this.proxy = proxy;
	}

	/**
	 * In this stub the type is ignored and any proxy is reached with an HTTP CONNECT request,
	 * whereas the library uses this value to choose between a SOCKS5 and an HTTP proxy.
	 */
	public void setProxyType(String type) {
	}

	public boolean isLogging() {
		return logging;
	}

	public void login() {
		logging = true;
		Thread t = new Thread() {
			public void run() {
				connect();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void connect() {
		Socket s = socket = new Socket();
		ObjectInputStream in;
		try {
			int port = user.isUdp() ? 8000 : tcpLoginPort;
			if (proxy == null)
				s.connect(new InetSocketAddress(server, port));
			else {
				s.connect(proxy);
				s.getOutputStream().write(("CONNECT " + server + ":" + port + " HTTP/1.0\r\n\r\n").getBytes());
				String head = "";
				while (!head.endsWith("\r\n\r\n")) {
					int c = s.getInputStream().read();
					if (c < 0)
						throw new EOFException();
					head += (char) c;
				}
				if (!head.split(" ")[1].equals("200"))
					throw new IOException(head);
			}
			synchronized (this) {
				out = new ObjectOutputStream(s.getOutputStream());
				out.flush();
			}
			in = new ObjectInputStream(s.getInputStream());
		} catch (Exception e) {
			drop(s, 4097);
			return;
		}
		req("login", user.getPassword(), user.getLoginMode());
		try {
			while (true)
				receive((QQEvent) in.readObject());
		} catch (Exception e) {
			drop(s, logging ? 4096 : 32778);
		}
	}

	private void receive(QQEvent e) {
		Object source = e.getSource();
		if (source instanceof Packet)
			pending.remove(((Packet) source).sequence);
		switch (e.type) {
		case 20484:
			LoginReplyPacket reply = (LoginReplyPacket) source;
			user.setContactInfo(reply.contactInfo);
			user.setClientKey(reply.clientKey);
			user.setStatus(user.getLoginMode());
			user.setLoggedIn(true);
			logging = false;
			break;
		case 20480:
			logging = false;
			break;
		case 28677:
			close();
			break;
		}
		fire(e);
	}

	private void drop(Socket s, int type) {
		if (s != socket)
			return;
		boolean connected = logging || user.isLoggedIn();
		close();
		if (connected)
			fire(new QQEvent(null, type));
	}

	private void close() {
		Socket s = socket;
		socket = null;
		logging = false;
		user.setLoggedIn(false);
		pending.clear();
		try {
			s.close();
		} catch (Exception e) {
		}
	}

	private void fire(QQEvent e) {
		for (IQQListener listener : listeners)
			listener.qqEvent(e);
	}

	private static synchronized int command(String name) {
		int i = names.indexOf(name);
		if (i < 0) {
			i = names.size();
			names.add(name);
		}
		return i < LOGIN_COMMANDS.length ? LOGIN_COMMANDS[i] : 0x100 + i;
	}

	private synchronized int send(final OutPacket p) {
		p.sequence = ++sequence;
		p.command = command(p.name);
		try {
			pending.put(p.sequence, p);
			timer.schedule(new TimerTask() {
				public void run() {
					if (pending.remove(p.sequence) == null)
						return;
					if (p.name.startsWith("login"))
						logging = false;
					QQEvent e = new QQEvent(p, 28681);
					e.operation = p.command;
					fire(e);
				}
			}, TIMEOUT);
			out.writeObject(p);
			out.reset();
			out.flush();
		} catch (Exception e) {
		}
		return p.sequence;
	}

	private void req(String name, Object... args) {
		send(new OutPacket(user, name, args));
	}

	public synchronized void sendPacket(OutPacket p) {
		sent.put(send(p), p);
	}

	public synchronized OutPacket retrieveSent(InPacket reply) {
		return sent.remove(reply.sequence);
	}

	public void loginRequest(byte[] answerToken, byte[] code, byte b) {
		req("loginRequest", answerToken, code, b);
	}

	public void logout() {
		req("logout");
		release();
	}

	public void release() {
		timer.cancel();
		close();
	}

	public void keepAlive() {
		req("keepAlive");
	}

	public void loginGetList(int position) {
		req("loginGetList", position);
	}

	public void user_GetGroupNames() {
		req("user_GetGroupNames");
	}

	public void getFriendList() {
		getFriendList('\0');
	}

	public void getFriendList(char position) {
		req("getFriendList", position);
	}

	public void user_GetProperty(char start) {
		req("user_GetProperty", start);
	}

	public void user_GetOnline() {
		user_GetOnline(0);
	}

	public void user_GetOnline(int position) {
		req("user_GetOnline", position);
	}

	public void user_GetRemarks(int page) {
		req("user_GetRemarks", page);
	}

	public void user_GetRemark(int qq) {
		req("user_GetRemark", qq);
	}

	public void user_UploadRemark(int qq, FriendRemark remark) {
		send(new FriendDataOpPacket(user, qq, remark));
	}

	public void user_GetInfo(int qq) {
		req("user_GetInfo", qq);
	}

	public void user_GetSignature(List<Signature> signatures) {
		req("user_GetSignature", signatures);
	}

	public void user_ModifySignature(String signature) {
		req("user_ModifySignature", signature);
	}

	public void user_DeleteSignature() {
		req("user_DeleteSignature");
	}

	public void user_Add(int qq) {
		req("user_Add", qq);
	}

	public void user_AddToList(int groupSeq, int qq) {
		req("user_AddToList", groupSeq, qq);
	}

	public void user_SendAuth(int qq, byte[] authInfo, String message) {
		send(new AddFriendAuthResponsePacket(user, qq, (byte) 0x02, authInfo, message));
	}

	public void user_ApproveAdd(int qq) {
		send(new AddFriendAuthResponsePacket(user, qq, (byte) 0x30, null, null));
	}

	public void user_RejectAdd(int qq, String message) {
		send(new AddFriendAuthResponsePacket(user, qq, (byte) 0x31, null, message));
	}

	public void requestCustomHead(int qq) {
		req("requestCustomHead", qq);
	}

	public void getCustomHeadInfo(int qq) {
		req("getCustomHeadInfo", qq);
	}

	public void cluster_GetInfo(int clusterId, int start) {
		req("cluster_GetInfo", clusterId, start);
	}

	public void cluster_GetMemberInfo(int clusterId, List<Member> members) {
		req("cluster_GetMemberInfo", clusterId, members);
	}

	public void cluster_GetCardBatch(int clusterId, int start) {
		req("cluster_GetCardBatch", clusterId, start);
	}

	public void cluster_GetOnlineMember(int clusterId) {
		req("cluster_GetOnlineMember", clusterId);
	}

	public void im_Send(int qq, byte[] text) {
		im_Send(qq, text, (byte) 1);
	}

	public void im_Send(int qq, byte[] text, byte replyType) {
		req("im_Send", qq, text, replyType);
	}

	public void im_sendShake(int qq) {
		req("im_sendShake", qq);
	}

	public void im_SendTemp(int qq, byte[] text, byte[] token, byte[] authInfo) {
		req("im_SendTemp", qq, text, token, authInfo);
	}

	public void im_SendCluster(int clusterId, String text) {
		req("im_SendCluster", clusterId, text);
	}
}
