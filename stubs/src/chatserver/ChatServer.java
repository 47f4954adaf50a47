// Stands in for the chat server: answers the protocol library's requests (serialised objects) from the
// accounts of a data file, and plain HTTP GETs for pictures, on one port of 127.0.0.1.
package chatserver;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq.beans.*;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import edu.tsinghua.lumaqq.qq.packets.OutPacket;
import edu.tsinghua.lumaqq.qq.packets.Packet;
import edu.tsinghua.lumaqq.qq.packets.in.*;
import edu.tsinghua.lumaqq.qq.packets.in._09.*;
import edu.tsinghua.lumaqq.qq.packets.out.*;
import edu.tsinghua.lumaqq.qq.packets.out._09.ClusterGetTempSessionPacket;

public class ChatServer {
	private static final int PAGE = 2;

	static class Account {
		int qq, head, setting;
		String password, nick, sig;
		boolean check, customHead;
		byte status;
		Session session;
		Map<Integer, String> groups = new TreeMap<Integer, String>();
		TreeMap<Integer, Friend> friends = new TreeMap<Integer, Friend>();
		List<QQEvent> offline = new ArrayList<QQEvent>();
	}

	static class Friend {
		int group;
		String remark;

		Friend(int group, String remark) {
			this.group = group;
			this.remark = remark;
		}
	}

	static class Cluster {
		int id, externalId, creator;
		String name, notice, description;
		Map<Integer, String> cards = new LinkedHashMap<Integer, String>();
	}

	static class Session {
		Socket socket;
		ObjectOutputStream out;
		Account me;
		int qq;
		String password;
		byte mode;
	}

	private final int port;
	private final String dataPath;
	private ServerSocket server;
	private Thread acceptor;
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final Map<Integer, Account> accounts = new TreeMap<Integer, Account>();
	private final Map<Integer, Cluster> clusters = new TreeMap<Integer, Cluster>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Random random = new Random();

	public ChatServer(int port, String dataPath) {
		this.port = port;
		this.dataPath = dataPath;
	}

	public static void main(String[] args) throws Exception {
		String data = args.length > 1 ? args[1] : "stubs/accounts.txt";
		ChatServer s = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000, data);
		s.start();
		try { // custom heads: the app fetches them from port 80 of the host the server names
			new ChatServer(80, data).start();
		} catch (IOException e) {
		}
		System.out.println("chat server ready on 127.0.0.1:" + s.getPort());
		s.acceptor.join();
	}

	public void start() throws IOException {
		load();
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptor = new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						sockets.add(s);
						Thread t = new Thread() {
							public void run() {
								serve(s);
							}
						};
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		for (Socket s : sockets)
			s.close();
	}

	private void load() throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataPath), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "A":
				Account a = new Account();
				a.qq = i(f[1]);
				a.password = f[2];
				a.nick = f[3];
				a.sig = f[4];
				a.head = i(f[5]);
				a.setting = i(f[6]);
				a.check = f[7].equals("1");
				a.customHead = f[8].equals("1");
				accounts.put(a.qq, a);
				break;
			case "G":
				accounts.get(i(f[1])).groups.put(i(f[2]), f[3]);
				break;
			case "F":
				accounts.get(i(f[1])).friends.put(i(f[2]), new Friend(i(f[3]), f[4]));
				break;
			case "C":
				Cluster c = new Cluster();
				c.id = i(f[1]);
				c.externalId = i(f[2]);
				c.name = f[3];
				c.creator = i(f[4]);
				c.notice = f[5];
				c.description = f[6];
				clusters.put(c.id, c);
				break;
			case "M":
				clusters.get(i(f[1])).cards.put(i(f[2]), f[3]);
				break;
			}
		}
	}

	private void serve(Socket socket) {
		Session s = new Session();
		s.socket = socket;
		try {
			BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
			in.mark(1);
			int b = in.read();
			in.reset();
			if (b != 0xAC) {
				http(in, socket);
				return;
			}
			s.out = new ObjectOutputStream(socket.getOutputStream());
			s.out.flush();
			ObjectInputStream oin = new ObjectInputStream(in);
			while (true) {
				OutPacket p = (OutPacket) oin.readObject();
				synchronized (this) {
					try {
						handle(s, p);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		} finally {
			synchronized (this) {
				drop(s);
			}
			sockets.remove(socket);
			quietClose(socket);
		}
	}

	private void handle(Session s, OutPacket p) {
		Object[] a = p.args;
		Account me = s.me;
		if (me == null && !p.name.startsWith("login"))
			return;
		switch (p.name) {
		case "login":
			s.qq = p.from;
			s.password = (String) a[0];
			s.mode = (Byte) a[1];
			Account acc = accounts.get(s.qq);
			if (acc != null && acc.check)
				askCode(s, p);
			else
				login(s, p);
			break;
		case "loginRequest":
			if (checked(Util.getString((byte[]) a[0]), Util.getString((byte[]) a[1])))
				login(s, p);
			else
				askCode(s, p);
			break;
		case "logout":
			drop(s);
			quietClose(s.socket);
			break;
		case "keepAlive":
			reply(s, p, new InPacket(), 32779);
			break;
		case "user_GetGroupNames": {
			GroupDataOpReplyPacket r = new GroupDataOpReplyPacket();
			r.groupNames = new ArrayList<String>(me.groups.values());
			r.groupSeqs = new ArrayList<Integer>(me.groups.keySet());
			reply(s, p, r, 12302);
			break;
		}
		case "loginGetList": {
			int start = n(a[0]) * PAGE;
			List<Object> all = new ArrayList<Object>(friends(me));
			for (Cluster c : clusters.values())
				if (c.cards.containsKey(me.qq))
					all.add(info(c));
			LoginGetListReplyPacket r = new LoginGetListReplyPacket();
			r.friends = new ArrayList<QQFriend>();
			r.clusters = new ArrayList<ClusterInfo>();
			for (Object o : page(all, start))
				if (o instanceof QQFriend)
					r.friends.add((QQFriend) o);
				else
					r.clusters.add((ClusterInfo) o);
			r.hasMore = start + PAGE < all.size();
			reply(s, p, r, 20641);
			break;
		}
		case "getFriendList": {
			int start = n(a[0]);
			List<QQFriend> list = friends(me);
			GetFriendListReplyPacket r = new GetFriendListReplyPacket();
			r.friends = page(list, start);
			r.position = start + PAGE < list.size() ? (char) (start + PAGE) : '\uffff';
			reply(s, p, r, 12304);
			break;
		}
		case "user_GetProperty": {
			int start = n(a[0]);
			List<UserProperty> list = new ArrayList<UserProperty>();
			list.add(property(me));
			for (int qq : me.friends.keySet())
				list.add(property(accounts.get(qq)));
			UserPropertyOpReplyPacket r = new UserPropertyOpReplyPacket();
			r.properties = page(list, start);
			r.finished = start + PAGE >= list.size();
			r.startPosition = (char) (start + PAGE);
			reply(s, p, r, 32775);
			break;
		}
		case "user_GetOnline": {
			int start = n(a[0]);
			List<FriendOnlineEntry> list = new ArrayList<FriendOnlineEntry>();
			for (int qq : me.friends.keySet()) {
				FriendOnlineEntry e = new FriendOnlineEntry();
				e.status = new FriendStatus();
				e.status.qqNum = qq;
				e.status.status = seen(accounts.get(qq));
				if (e.status.status != 20)
					list.add(e);
			}
			GetOnlineOpReplyPacket r = new GetOnlineOpReplyPacket();
			r.onlineFriends = page(list, start);
			r.finished = start + PAGE >= list.size();
			r.position = start + PAGE;
			reply(s, p, r, 12305);
			for (QQEvent e : me.offline)
				write(s, e);
			me.offline.clear();
			break;
		}
		case "user_GetRemarks": {
			int start = n(a[0]) * PAGE;
			List<Integer> list = new ArrayList<Integer>();
			for (Map.Entry<Integer, Friend> e : me.friends.entrySet())
				if (!e.getValue().remark.isEmpty())
					list.add(e.getKey());
			FriendDataOpReplyPacket r = new FriendDataOpReplyPacket();
			r.remarks = new HashMap<Integer, FriendRemark>();
			for (int qq : page(list, start))
				r.remarks.put(qq, remark(qq, me.friends.get(qq).remark));
			r.hasRemark = start + PAGE < list.size();
			reply(s, p, r, 12307);
			break;
		}
		case "user_GetRemark": {
			int qq = n(a[0]);
			Friend f = me.friends.get(qq);
			FriendDataOpReplyPacket r = new FriendDataOpReplyPacket();
			r.hasRemark = f != null && !f.remark.isEmpty();
			if (r.hasRemark)
				r.remark = remark(qq, f.remark);
			reply(s, p, r, 12306);
			break;
		}
		case "FriendDataOpPacket": {
			FriendDataOpPacket o = (FriendDataOpPacket) p;
			Friend f = me.friends.get(o.getQQ());
			if (f != null)
				f.remark = o.getRemark().name;
			reply(s, p, p, 12317);
			break;
		}
		case "user_GetInfo": {
			GetBuddyInfoReplyPacket r = new GetBuddyInfoReplyPacket();
			r.contactInfo = contact(accounts.get(n(a[0])));
			reply(s, p, r, 32794);
			break;
		}
		case "user_GetSignature": {
			SignatureOpReplyPacket r = new SignatureOpReplyPacket();
			r.signatures = new ArrayList<Signature>();
			int max = 0;
			for (Object o : (List<?>) a[0]) {
				Signature sig = new Signature();
				sig.qq = ((Signature) o).qq;
				sig.sig = accounts.containsKey(sig.qq) ? accounts.get(sig.qq).sig : "";
				r.signatures.add(sig);
				max = Math.max(max, sig.qq);
			}
			Integer next = me.friends.higherKey(max);
			r.nextQQ = next == null ? 0xffffffff : next;
			reply(s, p, r, 32777);
			break;
		}
		case "user_ModifySignature":
		case "user_DeleteSignature": {
			me.sig = a.length > 0 ? (String) a[0] : "";
			reply(s, p, new InPacket(), a.length > 0 ? 32784 : 32771);
			ReceiveIMPacket r = new ReceiveIMPacket();
			r.signatureOwner = me.qq;
			r.signature = me.sig;
			toFriends(me, r, 12312);
			break;
		}
		case "ChangeStatusPacket":
			me.status = ((ChangeStatusPacket) p).getStatus();
			reply(s, p, new InPacket(), 32791);
			toFriends(me, status(me), 12313);
			break;
		case "user_Add": {
			Account t = accounts.get(n(a[0]));
			AddFriendExReplyPacket r = new AddFriendExReplyPacket();
			r.friendQQ = n(a[0]);
			if (t != null)
				r.authCode = (byte) (t.setting == 1 ? 1 : 0);
			reply(s, p, r, t == null ? 12289 : me.friends.containsKey(t.qq) ? 12292 : 12291);
			break;
		}
		case "AuthInfoOpPacket": {
			AuthInfoOpPacket o = (AuthInfoOpPacket) p;
			if (o.getSubCommand() != 1 && o.getSubCommand() != 2)
				break; // neither a request for auth info (1) nor an answer to a picture check (2)
			AuthInfoOpReplyPacket r = new AuthInfoOpReplyPacket();
			r.type = o.isTemp() ? '\u0002' : '\u0001';
			r.authInfo = Util.getBytes("auth" + o.getTo());
			boolean picture = !o.isTemp() && accounts.get(o.getTo()).setting == 2 && !me.friends.containsKey(o.getTo());
			if (picture && (o.getSubCommand() != 2 || !checked(o.getCookie(), o.getAuthString()))) {
				r.authInfo = Util.getBytes("http://" + s.socket.getLocalAddress().getHostAddress() + ":" + getPort() + "/verify?uin=" + o.getTo());
				reply(s, p, r, 12319);
			} else
				reply(s, p, r, 12318);
			break;
		}
		case "AddFriendAuthResponsePacket": {
			AddFriendAuthResponsePacket o = (AddFriendAuthResponsePacket) p;
			Account t = accounts.get(o.getTo());
			SystemNotificationPacket r = new SystemNotificationPacket();
			r.from = me.qq;
			r.message = o.getMessage();
			reply(s, p, p, 12294);
			if (o.getAction() == 0x31)
				push(t, r, 28678);
			else if (o.getAction() == 0x02 && t.setting == 1 && !me.friends.containsKey(t.qq))
				push(t, r, 28679);
			else {
				me.friends.putIfAbsent(t.qq, new Friend(0, ""));
				t.friends.putIfAbsent(me.qq, new Friend(0, ""));
				if (o.getAction() == 0x30)
					push(t, r, 28675);
				else {
					r.from = t.qq;
					push(me, r, 28674);
				}
			}
			break;
		}
		case "user_AddToList": {
			Friend f = me.friends.get(n(a[1]));
			if (f != null)
				f.group = n(a[0]);
			reply(s, p, new InPacket(), 12316);
			break;
		}
		case "requestCustomHead": {
			GetCustomHeadReplyPacket r = new GetCustomHeadReplyPacket();
			r.heads = new ArrayList<CustomHead>();
			if (accounts.get(n(a[0])).customHead) {
				CustomHead h = new CustomHead();
				h.qq = n(a[0]);
				r.heads.add(h);
			}
			reply(s, p, r, 32795);
			break;
		}
		case "getCustomHeadInfo": {
			GetCustomHeadReplyPacket r = new GetCustomHeadReplyPacket();
			r.qq = n(a[0]);
			r.host = s.socket.getLocalAddress().getHostAddress();
			r.imagetype = "png";
			r.filehash = "" + r.qq;
			r.signstring = "" + r.qq;
			reply(s, p, r, 32796);
			break;
		}
		case "cluster_GetInfo": {
			Cluster c = clusters.get(n(a[0]));
			int start = n(a[1]);
			List<Member> list = new ArrayList<Member>();
			for (int qq : c.cards.keySet()) {
				Member m = new Member();
				m.qq = qq;
				m.role = (byte) (qq == c.creator ? 1 : 0);
				list.add(m);
			}
			ClusterCommandReplyPacket r = cluster(c);
			r.info = info(c);
			r.members = page(list, start);
			r.hasMore = start + PAGE < list.size();
			r.nextStart = start + PAGE;
			reply(s, p, r, 29);
			break;
		}
		case "cluster_GetMemberInfo": {
			ClusterCommandReplyPacket r = cluster(clusters.get(n(a[0])));
			r.memberInfos = new ArrayList<QQFriend>();
			for (Object o : (List<?>) a[1])
				r.memberInfos.add(friend(accounts.get(((Member) o).qq), 0));
			reply(s, p, r, 31);
			break;
		}
		case "cluster_GetCardBatch": {
			Cluster c = clusters.get(n(a[0]));
			int start = n(a[1]);
			List<CardStub> list = new ArrayList<CardStub>();
			for (Map.Entry<Integer, String> e : c.cards.entrySet())
				if (!e.getValue().isEmpty()) {
					CardStub card = new CardStub();
					card.qq = e.getKey();
					card.name = e.getValue();
					list.add(card);
				}
			ClusterCommandReplyPacket r = cluster(c);
			r.cardStubs = page(list, start);
			r.nextStart = start + PAGE < list.size() ? start + PAGE : 0;
			reply(s, p, r, 27);
			break;
		}
		case "cluster_GetOnlineMember": {
			Cluster c = clusters.get(n(a[0]));
			ClusterCommandReplyPacket r = cluster(c);
			r.onlineMembers = new ArrayList<Integer>();
			for (int qq : c.cards.keySet())
				if (seen(accounts.get(qq)) != 20)
					r.onlineMembers.add(qq);
			reply(s, p, r, 33);
			break;
		}
		case "ClusterGetTempSessionPacket": {
			ClusterGetTempSessionPacket o = (ClusterGetTempSessionPacket) p;
			ClusterCommandReplyPacket r = cluster(clusters.get(o.getClusterId()));
			r.tempSessionToken = Util.getBytes("" + o.getClusterId());
			reply(s, p, r, 64);
			break;
		}
		case "im_Send":
		case "im_sendShake":
		case "im_SendTemp": {
			boolean temp = p.name.equals("im_SendTemp");
			reply(s, p, new InPacket(), temp ? 16395 : 16389);
			ReceiveIMPacket r = new ReceiveIMPacket();
			r.header = new ReceiveIMHeader();
			r.normalHeader = new NormalIMHeader();
			r.normalHeader.sender = me.qq;
			r.normalHeader.sendTime = System.currentTimeMillis();
			if (a.length > 1) {
				r.normalIM = new NormalIM();
				r.normalIM.messages = ImMessage.split(Util.getString((byte[]) a[1]));
				r.normalIM.replyType = temp ? 1 : (Byte) a[2];
			} else
				r.normalHeader.type = 0xaf;
			if (temp) {
				r.header.type = 0x8d;
				r.clusterId = i(Util.getString((byte[]) a[2]));
			}
			push(accounts.get(n(a[0])), r, temp ? 16398 : 16388);
			break;
		}
		case "im_SendCluster": {
			Cluster c = clusters.get(n(a[0]));
			reply(s, p, new InPacket(), 16386);
			ReceiveIMPacket r = new ReceiveIMPacket();
			r.clusterId = c.id;
			r.clusterIM = new ClusterIM();
			r.clusterIM.externalId = c.externalId;
			r.clusterIM.sender = me.qq;
			r.clusterIM.sendTime = System.currentTimeMillis();
			r.clusterIM.messages = ImMessage.split((String) a[1]);
			for (int qq : c.cards.keySet())
				if (accounts.get(qq).session != null)
					send(accounts.get(qq).session, r, 16384);
			break;
		}
		}
	}

	private void login(Session s, OutPacket p) {
		Account me = accounts.get(s.qq);
		if (me == null || !me.password.equals(s.password)) {
			LoginVerifyReplyPacket r = new LoginVerifyReplyPacket();
			r.replyCode = (byte) (me == null ? 1 : 5);
			r.replyMessage = me == null ? "帐号不存在" : "密码错误，请重新输入";
			reply(s, p, r, 20480);
			return;
		}
		Session old = me.session;
		if (old != null) {
			old.me = null;
			send(old, new ReceiveIMPacket(), 28677);
			quietClose(old.socket);
		}
		me.session = s;
		s.me = me;
		me.status = s.mode;
		LoginReplyPacket r = new LoginReplyPacket();
		r.contactInfo = contact(me);
		r.clientKey = new byte[16];
		random.nextBytes(r.clientKey);
		reply(s, p, r, 20484);
		toFriends(me, status(me), 12313);
		System.out.println(me.qq + " logged in");
	}

	private void drop(Session s) {
		Account me = s.me;
		if (me != null && me.session == s) {
			me.session = null;
			s.me = null;
			toFriends(me, status(me), 12313);
			System.out.println(me.qq + " logged out");
		}
	}

	private void askCode(Session s, OutPacket p) {
		LoginRequestReplyPacket r = new LoginRequestReplyPacket();
		r.answerToken = Util.getBytes(newCode(s.qq));
		r.pngData = png(s.qq);
		reply(s, p, r, 20483);
	}

	private String newCode(int qq) {
		String id = Long.toHexString(random.nextLong()), code = "";
		for (int i = 0; i < 4; i++)
			code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
		codes.put(id, code);
		System.out.println("picture check for " + qq + ": " + code);
		return id;
	}

	private boolean checked(String id, String answer) {
		String code = codes.remove(id);
		return code != null && code.equalsIgnoreCase(answer);
	}

	private void reply(Session s, OutPacket p, Packet r, int type) {
		r.command = p.command;
		r.sequence = p.sequence;
		send(s, r, type);
	}

	private void send(Session s, Object source, int type) {
		write(s, new QQEvent(source, type));
	}

	private void write(Session s, QQEvent e) {
		try {
			s.out.writeObject(e);
			s.out.reset();
			s.out.flush();
		} catch (IOException x) {
		}
	}

	private void push(Account a, InPacket source, int type) {
		if (a.session != null)
			send(a.session, source, type);
		else
			a.offline.add(new QQEvent(source, type));
	}

	private void toFriends(Account me, InPacket source, int type) {
		for (Account a : accounts.values())
			if (a.session != null && a.friends.containsKey(me.qq))
				send(a.session, source, type);
	}

	private byte seen(Account a) {
		return a.session == null || a.status == 40 ? 20 : a.status;
	}

	private FriendChangeStatusPacket status(Account a) {
		FriendChangeStatusPacket r = new FriendChangeStatusPacket();
		r.friendQQ = a.qq;
		r.status = seen(a);
		return r;
	}

	private QQFriend friend(Account a, int group) {
		QQFriend f = new QQFriend();
		f.qqNum = a.qq;
		f.head = a.head;
		f.nick = a.nick;
		f.group = group;
		return f;
	}

	private List<QQFriend> friends(Account me) {
		List<QQFriend> list = new ArrayList<QQFriend>();
		for (Map.Entry<Integer, Friend> e : me.friends.entrySet())
			list.add(friend(accounts.get(e.getKey()), e.getValue().group));
		return list;
	}

	private ContactInfo contact(Account a) {
		ContactInfo c = new ContactInfo();
		c.qq = a.qq;
		c.nick = a.nick;
		c.head = a.head;
		return c;
	}

	private UserProperty property(Account a) {
		UserProperty u = new UserProperty();
		u.qq = a.qq;
		u.customHead = a.customHead;
		return u;
	}

	private FriendRemark remark(int qq, String name) {
		FriendRemark r = new FriendRemark();
		r.qq = qq;
		r.name = name;
		return r;
	}

	private ClusterInfo info(Cluster c) {
		ClusterInfo i = new ClusterInfo();
		i.clusterId = c.id;
		i.externalId = c.externalId;
		i.name = c.name;
		i.creator = c.creator;
		i.notice = c.notice;
		i.description = c.description;
		i.status = 3;
		return i;
	}

	private ClusterCommandReplyPacket cluster(Cluster c) {
		ClusterCommandReplyPacket r = new ClusterCommandReplyPacket();
		r.clusterId = c.id;
		return r;
	}

	private static <T> List<T> page(List<T> list, int start) {
		return new ArrayList<T>(list.subList(Math.min(start, list.size()), Math.min(start + PAGE, list.size())));
	}

	private static int n(Object o) {
		return o instanceof Character ? (Character) o : ((Number) o).intValue();
	}

	private static int i(String s) {
		return Integer.parseInt(s.trim());
	}

	private static void quietClose(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private void http(BufferedInputStream in, Socket socket) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
		String line = r.readLine(), path = line == null ? "" : line.split(" ")[1], head = "";
		for (String h; (h = r.readLine()) != null && !h.isEmpty();)
			if (h.toLowerCase().startsWith("x-dstuin:"))
				path += "&uin=" + h.substring(9).trim();
		Matcher m = Pattern.compile("(uin=|heads/)(\\d+)").matcher(path);
		OutputStream out = socket.getOutputStream();
		if (!m.find()) {
			out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return;
		}
		if (path.contains("/verify"))
			synchronized (this) {
				head = "getqqsession: " + newCode(i(m.group(2))) + "\r\n";
			}
		byte[] png = png(i(m.group(2)));
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length + "\r\n" + head
				+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(png);
		out.flush();
	}

	private static byte[] png(int n) {
		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		int rgb = java.awt.Color.HSBtoRGB(n % 10 / 10f, 0.5f, 0.9f);
		for (int i = 0; i < 1600; i++)
			img.setRGB(i % 40, i / 40, rgb);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", b);
		} catch (IOException e) {
		}
		return b.toByteArray();
	}
}
