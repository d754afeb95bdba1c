// A stand-in for a Microsoft Exchange ActiveSync server, for tests and manual runs.
// HTTP with Basic auth on /Microsoft-Server-ActiveSync: OPTIONS, FolderSync, Sync (EAS 2.5 and 12.x
// shapes), SendMail and GetAttachment, over in-memory mailboxes, with its own small WBXML codec
// (Node, encode, decode).
package easserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;

/**
 * Serves ActiveSync requests through one HTTP handler that checks Basic credentials and then
 * dispatches on the Cmd query parameter to synchronized command methods, which share the users and
 * states maps. Sync keeps one State per user, DeviceId and collection, so a repeated sync key
 * replays the last batch. A new key builds a fresh batch: Change and Delete entries for mails the
 * client already holds come first, then Add entries for new ones, with the batch capped at
 * WindowSize. Test code seeds and inspects mailboxes through addUser, deliver and the folder
 * accessors, and must call start before any request is served.
 */
public class EasServer {
	public static final String PATH = "/Microsoft-Server-ActiveSync";
	/**
	 * Only these three versions and four commands are advertised, far fewer than Exchange lists;
	 * any other Cmd, such as Ping or Provision, gets 501 from handle.
	 */
	static final String VERSIONS = "2.5,12.0,12.1";
	static final String COMMANDS = "Sync,SendMail,GetAttachment,FolderSync";
	public static final String INBOX = "1", DRAFTS = "2", DELETED = "3", SENT = "4", OUTBOX = "5";
	static final String[][] FOLDERS = { { INBOX, "Inbox", "2" }, { DRAFTS, "Drafts", "3" },
			{ DELETED, "Deleted Items", "4" }, { SENT, "Sent Items", "5" }, { OUTBOX, "Outbox", "6" } };

	// WBXML tag ids, page << 6 | token
	public static final int SYNC = 5, ADD = 7, CHANGE = 8, DELETE = 9, SYNC_KEY = 11, SERVER_ID = 13,
			STATUS = 14, COLLECTION = 15, COLLECTION_ID = 18, MORE_AVAILABLE = 20, WINDOW_SIZE = 21,
			COMMANDS_TAG = 22, OPTIONS = 23, COLLECTIONS = 28, APPLICATION_DATA = 29;
	public static final int ATTACHMENT = 133, ATTACHMENTS = 134, ATT_NAME = 135, ATT_SIZE = 136,
			ATT_METHOD = 138, BODY = 140, DATE_RECEIVED = 143, DISPLAY_NAME = 144, MESSAGE_CLASS = 147,
			SUBJECT = 148, READ = 149, TO = 150, CC = 151, FROM = 152, REPLY_TO = 153;
	public static final int FS_DISPLAY_NAME = 455, FS_SERVER_ID = 456, FS_PARENT_ID = 457, FS_TYPE = 458,
			FS_STATUS = 460, FS_CHANGES = 462, FS_ADD = 463, FS_SYNC_KEY = 466, FOLDER_SYNC = 470,
			FS_COUNT = 471;
	public static final int BODY_PREFERENCE = 1093, TYPE = 1094, TRUNCATION_SIZE = 1095, B_BODY = 1098,
			DATA = 1099, ESTIMATED_SIZE = 1100, TRUNCATED = 1101, B_ATTACHMENTS = 1102,
			B_ATTACHMENT = 1103, B_DISPLAY_NAME = 1104, FILE_REFERENCE = 1105, METHOD = 1106;

	private final HttpServer http;
	private ExecutorService pool;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, State> states = new HashMap<String, State>();
	private final Random random = new Random();
	private final Session session = Session.getInstance(new Properties());
	public volatile boolean verbose;

	public EasServer(String host, int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(host, port), 0);
		http.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				EasServer.this.handle(ex);
			}
		});
	}

	public void start() {
		pool = Executors.newFixedThreadPool(4);
		http.setExecutor(pool);
		http.start();
	}

	public void stop() {
		http.stop(0);
		if (pool != null)
			pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public synchronized void addUser(String user, String password) {
		users.put(user.toLowerCase(Locale.ROOT), new User(password));
	}

	/** Puts a mail in the user's Inbox and returns its server id. */
	public synchronized String deliver(String user, MimeMessage msg) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			msg.writeTo(out);
			return store(user(user), INBOX, out.toByteArray(), false).id;
		} catch (IOException | MessagingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public synchronized List<Mail> inbox(String user) {
		return new ArrayList<Mail>(user(user).folders.get(INBOX).values());
	}

	public synchronized List<Mail> deletedItems(String user) {
		return new ArrayList<Mail>(user(user).folders.get(DELETED).values());
	}

	public synchronized List<MimeMessage> sent(String user) {
		List<MimeMessage> r = new ArrayList<MimeMessage>();
		for (Mail m : user(user).folders.get(SENT).values())
			r.add(m.msg);
		return r;
	}

	/** Server-side read change, reported by the next Sync. */
	public synchronized boolean setRead(String user, String serverId, boolean read) {
		Mail m = user(user).find(serverId);
		if (m != null)
			m.read = read;
		return m != null;
	}

	/** Server-side removal, reported by the next Sync. */
	public synchronized boolean delete(String user, String serverId) {
		for (Map<String, Mail> f : user(user).folders.values())
			if (f.remove(serverId) != null)
				return true;
		return false;
	}

	public static void main(String[] args) throws IOException {
		EasServer s = new EasServer("127.0.0.1", Integer.getInteger("easserver.port", 80));
		s.verbose = true;
		List<String> names = new ArrayList<String>();
		for (String a : args) {
			int i = a.indexOf(':');
			if (i < 0)
				throw new IllegalArgumentException("expected user:password, got " + a);
			s.addUser(a.substring(0, i), a.substring(i + 1));
			names.add(a.substring(0, i));
		}
		s.start();
		System.out.println("EasServer listening on http://127.0.0.1:" + s.port() + PATH + " for users " + names);
	}

	// ---- model

	/** One stored mail; read is live server state. */
	public static final class Mail {
		final String id;
		final MimeMessage msg;
		final long received;
		volatile boolean read;
		String subject, to, cc, from, replyTo, plain, html;
		final List<Att> atts = new ArrayList<Att>();

		Mail(String id, MimeMessage msg, boolean read) throws MessagingException, IOException {
			this.id = id;
			this.msg = msg;
			this.read = read;
			received = System.currentTimeMillis();
			subject = msg.getSubject() == null ? "" : msg.getSubject();
			to = addresses(msg, "To");
			cc = addresses(msg, "Cc");
			from = addresses(msg, "From");
			replyTo = addresses(msg, "Reply-To");
			List<Part> leaves = leaves(msg);
			for (int i = 0; i < leaves.size(); i++) {
				Part p = leaves.get(i);
				if (isAttachment(p)) {
					String name = p.getFileName();
					try {
						name = name == null ? null : MimeUtility.decodeText(name);
					} catch (Exception e) {
						// keep it undecoded
					}
					if (name == null)
						name = "attachment" + (i + 1) + (p.isMimeType("message/rfc822") ? ".eml" : "");
					atts.add(new Att(i, name, bytes(p).length));
				} else if (p.isMimeType("text/plain") && plain == null) {
					plain = text(p);
				} else if (p.isMimeType("text/html") && html == null) {
					html = text(p);
				}
			}
		}

		public String serverId() {
			return id;
		}

		public boolean isRead() {
			return read;
		}
	}

	static final class Att {
		final int index;
		final String name;
		final long size;

		Att(int index, String name, long size) {
			this.index = index;
			this.name = name;
			this.size = size;
		}
	}

	static final class User {
		final String password;
		final Map<String, LinkedHashMap<String, Mail>> folders = new LinkedHashMap<String, LinkedHashMap<String, Mail>>();
		int next;

		User(String password) {
			this.password = password;
			for (String[] f : FOLDERS)
				folders.put(f[0], new LinkedHashMap<String, Mail>());
		}

		Mail find(String id) {
			for (Map<String, Mail> f : folders.values())
				if (f.containsKey(id))
					return f.get(id);
			return null;
		}
	}

	/** Sync state of one (user, DeviceId, collection): what the client holds and the last batch. */
	static final class State {
		final String prefix;
		int n;
		String key, prevKey;
		final LinkedHashMap<String, Boolean> held = new LinkedHashMap<String, Boolean>();
		List<Node> batch = Collections.emptyList();
		boolean more;

		State(String prefix) {
			this.prefix = prefix;
		}

		String nextKey() {
			return prefix + (++n);
		}
	}

	private User user(String name) {
		User u = users.get(name.toLowerCase(Locale.ROOT));
		if (u == null)
			throw new IllegalArgumentException("unknown user " + name);
		return u;
	}

	private synchronized Mail store(User u, String folder, byte[] raw, boolean read) {
		try {
			MimeMessage msg = new MimeMessage(session, new ByteArrayInputStream(raw));
			Mail m = new Mail(folder + ":" + (++u.next), msg, read);
			u.folders.get(folder).put(m.id, m);
			return m;
		} catch (IOException | MessagingException e) {
			throw new IllegalArgumentException("bad MIME", e);
		}
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		int code = 500;
		String cmd = null;
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			cmd = q.get("Cmd");
			byte[] body = IOUtils.toByteArray(ex.getRequestBody());
			String who = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
			String method = ex.getRequestMethod();
			if (who == null) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Exchange\"");
				code = reply(ex, 401, null, null);
			} else if ("OPTIONS".equals(method)) {
				Headers h = ex.getResponseHeaders();
				h.set("MS-ASProtocolVersions", VERSIONS);
				h.set("MS-ASProtocolCommands", COMMANDS);
				code = reply(ex, 200, null, null);
			} else {
				String ver = ex.getRequestHeaders().getFirst("MS-ASProtocolVersion");
				boolean v25 = ver != null && ver.trim().startsWith("2.");
				String dev = q.get("DeviceId") == null ? "" : q.get("DeviceId");
				String c = cmd == null ? "" : cmd;
				if (c.equals("Sync"))
					code = wbxml(ex, sync(who, dev, decode(body), v25));
				else if (c.equals("FolderSync"))
					code = wbxml(ex, folderSync());
				else if (c.equals("SendMail"))
					code = reply(ex, sendMail(who, body), null, null);
				else if (c.equals("GetAttachment"))
					code = getAttachment(ex, who, q.get("AttachmentName"));
				else
					code = reply(ex, 501, null, null);
			}
		} catch (Exception e) {
			if (verbose)
				e.printStackTrace();
			try {
				code = reply(ex, 500, null, null);
			} catch (IOException ignored) {
				// headers already sent
			}
		} finally {
			ex.close();
			if (verbose)
				System.out.println(ex.getRequestMethod() + " " + cmd + " -> " + code);
		}
	}

	private synchronized String authenticate(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String s;
		try {
			s = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int i = s.indexOf(':');
		if (i < 0)
			return null;
		String name = s.substring(0, i);
		name = name.substring(name.lastIndexOf('\\') + 1).toLowerCase(Locale.ROOT);
		User u = users.get(name);
		return u != null && u.password.equals(s.substring(i + 1)) ? name : null;
	}

	private static int reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		boolean empty = body == null || body.length == 0;
		ex.sendResponseHeaders(code, empty ? -1 : body.length);
		if (!empty)
			ex.getResponseBody().write(body);
		return code;
	}

	private static int wbxml(HttpExchange ex, Node n) throws IOException {
		return reply(ex, 200, "application/vnd.ms-sync.wbxml", encode(n));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
				q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		return q;
	}

	// ---- commands

	/** The app always asks with key "0": the whole folder list and a new key. */
	private synchronized Node folderSync() {
		// The request's sync key is never read, so every call reports all five folders as adds
		// under a fresh key, whereas Exchange reports only the changes since the key the client
		// sends.
		String nk = "F" + Integer.toHexString(random.nextInt() & 0x7fffffff);
		Node ch = new Node(FS_CHANGES).add(FS_COUNT, String.valueOf(FOLDERS.length));
		for (String[] f : FOLDERS)
			ch.add(n(FS_ADD, n(FS_SERVER_ID, f[0]), n(FS_PARENT_ID, "0"), n(FS_DISPLAY_NAME, f[1]), n(FS_TYPE, f[2])));
		return n(FOLDER_SYNC, n(FS_STATUS, "1"), n(FS_SYNC_KEY, nk), ch);
	}

	private synchronized Node sync(String who, String dev, Node req, boolean v25) throws MessagingException, IOException {
		User u = user(who);
		Node cols = new Node(COLLECTIONS);
		Node reqCols = req.child(COLLECTIONS);
		if (reqCols != null)
			for (Node c : reqCols.children(COLLECTION))
				cols.add(syncCollection(u, who + "\n" + dev, c, v25));
		return n(SYNC, cols);
	}

	private Node syncCollection(User u, String who, Node c, boolean v25) throws MessagingException, IOException {
		String key = c.value(SYNC_KEY), cid = c.value(COLLECTION_ID), sk = who + "\n" + cid;
		Node out = new Node(COLLECTION);
		LinkedHashMap<String, Mail> folder = u.folders.get(cid);
		State st = states.get(sk);
		if ("0".equals(key)) {
			st = new State(Integer.toHexString(0x10000000 + random.nextInt(0x70000000)) + "-");
			st.key = st.nextKey();
			states.put(sk, st);
			return out.add(n(SYNC_KEY, st.key), n(COLLECTION_ID, cid), n(STATUS, "1"));
		}
		if (st == null || key == null || !(key.equals(st.key) || key.equals(st.prevKey))) {
			states.remove(sk);
			return out.add(n(SYNC_KEY, "0"), n(COLLECTION_ID, cid), n(STATUS, "3"));
		}
		Node opts = c.child(OPTIONS), pref = opts == null ? null : opts.child(BODY_PREFERENCE);
		String type = pref == null ? null : pref.value(TYPE), trunc = pref == null ? null : pref.value(TRUNCATION_SIZE);
		Node cmds = c.child(COMMANDS_TAG);
		if (cmds != null)
			for (Node cmd : cmds.kids) {
				String sid = cmd.value(SERVER_ID);
				// Of a client Change only the Read value is applied, and client Add or Fetch
				// commands are skipped, whereas Exchange also applies other ApplicationData
				// changes and answers Fetch.
				if (cmd.tag == CHANGE && folder.containsKey(sid)) {
					boolean read = "1".equals(cmd.child(APPLICATION_DATA).value(READ).trim());
					folder.get(sid).read = read;
					if (st.held.containsKey(sid))
						st.held.put(sid, read);
				} else if (cmd.tag == DELETE) {
					// A client Delete always moves the mail to Deleted Items because
					// DeletesAsMoves is never read, whereas Exchange removes the mail outright
					// when the request sets DeletesAsMoves to 0.
					Mail m = folder.remove(sid);
					if (m != null)
						u.folders.get(DELETED).put(sid, m);
					st.held.remove(sid);
				}
			}
		if (key.equals(st.key)) {
			int window = Integer.parseInt(c.value(WINDOW_SIZE).trim());
			List<Node> batch = new ArrayList<Node>();
			boolean more = false;
			for (Iterator<Map.Entry<String, Boolean>> it = st.held.entrySet().iterator(); it.hasNext() && !more;) {
				Map.Entry<String, Boolean> e = it.next();
				Mail m = folder.get(e.getKey());
				if (m != null && m.read == e.getValue())
					continue;
				if (batch.size() >= window) {
					more = true;
				} else if (m == null) {
					batch.add(n(DELETE, n(SERVER_ID, e.getKey())));
					it.remove();
				} else {
					batch.add(n(CHANGE, n(SERVER_ID, m.id), n(APPLICATION_DATA, n(READ, m.read ? "1" : "0"))));
					e.setValue(m.read);
				}
			}
			for (Iterator<Mail> it = folder.values().iterator(); it.hasNext() && !more;) {
				Mail m = it.next();
				if (st.held.containsKey(m.id))
					continue;
				if (batch.size() >= window) {
					more = true;
				} else {
					batch.add(n(ADD, n(SERVER_ID, m.id), applicationData(m, v25, type, trunc)));
					st.held.put(m.id, m.read);
				}
			}
			st.prevKey = key;
			st.key = st.nextKey();
			st.batch = batch;
			st.more = more;
		}
		out.add(n(SYNC_KEY, st.key), n(COLLECTION_ID, cid), n(STATUS, "1"));
		if (!st.batch.isEmpty())
			out.add(new Node(COMMANDS_TAG).add(st.batch.toArray(new Node[0])));
		if (st.more)
			out.add(new Node(MORE_AVAILABLE));
		return out;
	}

	private static Node applicationData(Mail m, boolean v25, String type, String trunc) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Node d = new Node(APPLICATION_DATA);
		if (m.to != null)
			d.add(TO, m.to);
		if (m.cc != null)
			d.add(CC, m.cc);
		if (m.from != null)
			d.add(FROM, m.from);
		if (m.replyTo != null)
			d.add(REPLY_TO, m.replyTo);
		d.add(SUBJECT, m.subject).add(DATE_RECEIVED, df.format(new Date(m.received)));
		d.add(READ, m.read ? "1" : "0").add(MESSAGE_CLASS, "IPM.Note");
		if (v25) {
			d.add(BODY, m.plain != null ? m.plain : m.html != null ? m.html.replaceAll("<[^>]*>", "") : "");
		} else {
			boolean asHtml = m.html != null && ("2".equals(type) || m.plain == null);
			String text = asHtml ? m.html : m.plain != null ? m.plain : "";
			Node b = n(B_BODY, n(TYPE, asHtml ? "2" : "1"),
					n(ESTIMATED_SIZE, String.valueOf(text.getBytes(StandardCharsets.UTF_8).length)));
			int max = trunc == null || trunc.trim().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(trunc.trim());
			if (text.length() > max) {
				text = text.substring(0, max);
				b.add(TRUNCATED, "1");
			}
			d.add(b.add(DATA, text));
		}
		if (!m.atts.isEmpty()) {
			Node as = new Node(v25 ? ATTACHMENTS : B_ATTACHMENTS);
			for (Att a : m.atts) {
				String ref = m.id + ":" + a.index;
				as.add(v25 ? n(ATTACHMENT, n(DISPLAY_NAME, a.name), n(ATT_NAME, ref), n(ATT_SIZE, String.valueOf(a.size)), n(ATT_METHOD, "1"))
						: n(B_ATTACHMENT, n(B_DISPLAY_NAME, a.name), n(FILE_REFERENCE, ref), n(METHOD, "1"), n(ESTIMATED_SIZE, String.valueOf(a.size))));
			}
			d.add(as);
		}
		return d;
	}

	private synchronized int sendMail(String who, byte[] raw) throws MessagingException, IOException {
		if (raw.length == 0)
			return 200;
		MimeMessage msg = new MimeMessage(session, new ByteArrayInputStream(raw));
		// Only recipients that match a local user, by full address or by the part before the at
		// sign, get a copy, and all other recipients are dropped where Exchange would relay the
		// mail onward. SaveInSent is not read either, so the sender always gets a copy in Sent
		// Items.
		for (String local : localUsers(msg.getAllRecipients()))
			store(users.get(local), INBOX, raw, false);
		store(users.get(who), SENT, raw, true);
		return 200;
	}

	private List<String> localUsers(Address[] rcpts) {
		List<String> r = new ArrayList<String>();
		if (rcpts != null)
			for (Address a : rcpts) {
				if (!(a instanceof InternetAddress) || ((InternetAddress) a).getAddress() == null)
					continue;
				String addr = ((InternetAddress) a).getAddress().toLowerCase(Locale.ROOT);
				String local = addr.indexOf('@') < 0 ? addr : addr.substring(0, addr.indexOf('@'));
				String key = users.containsKey(addr) ? addr : users.containsKey(local) ? local : null;
				if (key != null && !r.contains(key))
					r.add(key);
			}
		return r;
	}

	/** The stored part for a reference "serverId:partIndex", or null. */
	private synchronized Part attachment(String who, String ref) throws MessagingException, IOException {
		int i = ref == null ? -1 : ref.lastIndexOf(':');
		if (i < 0)
			return null;
		Mail m = user(who).find(ref.substring(0, i));
		if (m == null)
			return null;
		int idx;
		try {
			idx = Integer.parseInt(ref.substring(i + 1));
		} catch (NumberFormatException e) {
			return null;
		}
		List<Part> leaves = leaves(m.msg);
		return idx >= 0 && idx < leaves.size() ? leaves.get(idx) : null;
	}

	private int getAttachment(HttpExchange ex, String who, String ref) throws MessagingException, IOException {
		Part p = attachment(who, ref);
		if (p == null)
			return reply(ex, 404, null, null);
		String type;
		try {
			type = new ContentType(p.getContentType()).getBaseType();
		} catch (Exception e) {
			type = "application/octet-stream";
		}
		return reply(ex, 200, type, bytes(p));
	}

	// ---- MIME helpers

	static List<Part> leaves(Part p) throws MessagingException, IOException {
		List<Part> out = new ArrayList<Part>();
		collect(p, out);
		return out;
	}

	private static void collect(Part p, List<Part> out) throws MessagingException, IOException {
		if (p.isMimeType("multipart/*")) {
			Object c = p.getContent();
			Multipart mp = c instanceof Multipart ? (Multipart) c : new MimeMultipart(p.getDataHandler().getDataSource());
			for (int i = 0; i < mp.getCount(); i++)
				collect(mp.getBodyPart(i), out);
		} else {
			out.add(p);
		}
	}

	private static boolean isAttachment(Part p) throws MessagingException {
		return Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null
				|| !(p.isMimeType("text/plain") || p.isMimeType("text/html"));
	}

	private static String text(Part p) throws MessagingException, IOException {
		try {
			Object c = p.getContent();
			if (c instanceof String)
				return (String) c;
		} catch (Exception e) {
			// unknown charset: fall back to UTF-8
		}
		return new String(bytes(p), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(Part p) throws MessagingException, IOException {
		InputStream in = p.getInputStream();
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	/** RFC 822 list like "Ann" <a@x.org>, b@y.org, or null when the header is absent. */
	private static String addresses(MimeMessage msg, String header) throws MessagingException {
		String raw = msg.getHeader(header, ",");
		if (raw == null)
			return null;
		try {
			StringBuilder sb = new StringBuilder();
			for (InternetAddress a : InternetAddress.parseHeader(raw, false)) {
				if (sb.length() > 0)
					sb.append(", ");
				String personal = a.getPersonal();
				if (personal != null && !personal.isEmpty())
					sb.append('"').append(personal.replace("\\", "\\\\").replace("\"", "\\\"")).append("\" <")
							.append(a.getAddress()).append('>');
				else
					sb.append(a.getAddress());
			}
			return sb.toString();
		} catch (MessagingException e) {
			try {
				return MimeUtility.decodeText(raw);
			} catch (Exception e2) {
				return raw;
			}
		}
	}

	// ---- WBXML

	/** A WBXML element: tag id (page << 6 | token), text or children; neither means an empty tag. */
	public static final class Node {
		public final int tag;
		public String text;
		public final List<Node> kids = new ArrayList<Node>();

		public Node(int tag) {
			this.tag = tag;
		}

		public Node(int tag, String text) {
			this.tag = tag;
			this.text = text;
		}

		public Node add(Node... ns) {
			kids.addAll(Arrays.asList(ns));
			return this;
		}

		public Node add(int tag, String text) {
			kids.add(new Node(tag, text));
			return this;
		}

		public Node child(int tag) {
			for (Node k : kids)
				if (k.tag == tag)
					return k;
			return null;
		}

		public List<Node> children(int tag) {
			List<Node> r = new ArrayList<Node>();
			for (Node k : kids)
				if (k.tag == tag)
					r.add(k);
			return r;
		}

		/** Text of the first child with this tag: null if absent, "" if empty. */
		public String value(int tag) {
			Node k = child(tag);
			return k == null ? null : k.text == null ? "" : k.text;
		}
	}

	static Node n(int tag, String text) {
		return new Node(tag, text);
	}

	static Node n(int tag, Node... kids) {
		return new Node(tag).add(kids);
	}

	public static byte[] encode(Node root) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(3);
		o.write(1);
		o.write(0x6A);
		o.write(0);
		write(o, root, new int[1]);
		return o.toByteArray();
	}

	private static void write(ByteArrayOutputStream o, Node n, int[] page) {
		if (n.tag >> 6 != page[0]) {
			o.write(0);
			o.write(page[0] = n.tag >> 6);
		}
		boolean content = n.text != null || !n.kids.isEmpty();
		o.write((n.tag & 0x3F) | (content ? 0x40 : 0));
		if (n.text != null) {
			byte[] b = n.text.replace("\0", "").getBytes(StandardCharsets.UTF_8);
			o.write(3);
			o.write(b, 0, b.length);
			o.write(0);
		}
		for (Node k : n.kids)
			write(o, k, page);
		if (content)
			o.write(1);
	}

	/** Reads what the app's Serializer writes: tags, inline strings and ends, on any code page. */
	public static Node decode(byte[] b) {
		ByteArrayInputStream in = new ByteArrayInputStream(b);
		in.skip(4); // version, public id, charset, empty string table
		Node root = new Node(-1);
		Deque<Node> open = new ArrayDeque<Node>();
		open.push(root);
		int page = 0;
		for (int c; (c = in.read()) != -1;) {
			switch (c) {
			case 0x00:
				page = in.read();
				break;
			case 0x01:
				open.pop();
				break;
			case 0x03:
				open.peek().text = cstr(in);
				break;
			default: {
				Node n = new Node(page << 6 | (c & 0x3F));
				open.peek().kids.add(n);
				if ((c & 0x40) != 0)
					open.push(n);
			}
			}
		}
		return root.kids.get(0);
	}

	private static String cstr(ByteArrayInputStream in) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int c; (c = in.read()) > 0;)
			o.write(c);
		return new String(o.toByteArray(), StandardCharsets.UTF_8);
	}
}
