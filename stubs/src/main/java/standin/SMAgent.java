// Stand-in for the mainframe security agent (and its gateway) that SMConnector talks to through
// ConnectSM: a JDK socket server on 127.0.0.1 answering the fixed-layout text transactions (start
// RS -> confirm CC, request, reply, end FF; download RS/PS/CC/PF; handshake AR; admin UT) over users,
// groups and connections kept in memory, seeded from a JSON file (examples/sm/data.json). Frames are
// "a " + 8 hex digits of body length + body, in ISO-8859-1, UTF-8 (when the start says UTF8) or the
// data file's EBCDIC set (when the first byte is an EBCDIC "a"); with encryption type "D" the record
// after the header is DES-encrypted with a key from the data file's keyFile (one 16-hex key a line).
// Start: java -cp target/security.jar standin.SMAgent examples/sm/data.json 7010
package standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves each accepted connection on its own thread, where a Conn reads frames, fixes the
 * character set from the first frame's first byte and switches text to UTF-8 once an RS start asks
 * for it. handle picks the reply by the two-character record type at offset 31, and ends the
 * connection after FF, a rejected RS or UT, or an unknown type. Changes go through synchronized
 * methods sharing the users, groups and connections maps. A connection's first PS gets a bare CC;
 * a later PS builds the download in chunks, and each following CC sends the next one.
 */
public class SMAgent {

	static final String[] USER_FIXED = { "USER_ID", "USER_OE_PR", "UG_DEF", "password", "PWD_LIFE", "User_STA", "USER_ADMIN", "DEF_UG_ACT" };
	static final String[] GROUP_FIXED = { "GROUP_ID", "GROUP_OE_PR", "GROUP_PR" };
	static final char SEP = 1;

	final String mscsName, mscsType, admin, adminPassword, version;
	final Charset ebcdic;
	final int perMessage;
	final List<byte[]> keys = new ArrayList<>();
	final Map<String, Map<String, String>> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>();
	final Map<String, Set<String>> connections = new LinkedHashMap<>(); // user -> groups
	private final ServerSocket server;

	public SMAgent(String dataFile, int port) throws IOException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		mscsName = data.getString("mscsName");
		mscsType = data.getString("mscsType");
		admin = data.getString("admin");
		adminPassword = data.getString("adminPassword");
		version = data.optString("agentVersion", "4.0.1.0");
		ebcdic = Charset.forName(data.optString("ebcdicCharset", "IBM500"));
		perMessage = data.optInt("recordsPerMessage", 100);
		if (data.has("keyFile"))
			for (String line : Files.readAllLines(Paths.get(data.getString("keyFile"))))
				if (line.trim().matches("[0-9A-Fa-f]{16}"))
					keys.add(java.util.HexFormat.of().parseHex(line.trim()));
		load(data.getJSONArray("users"), users);
		load(data.getJSONArray("groups"), groups);
		JSONArray conns = data.getJSONArray("connections");
		for (int i = 0; i < conns.length(); i++)
			connections.computeIfAbsent(conns.getJSONArray(i).getString(0), k -> new LinkedHashSet<>()).add(conns.getJSONArray(i).getString(1));
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static void load(JSONArray arr, Map<String, Map<String, String>> into) {
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Map<String, String> m = new LinkedHashMap<>();
			for (String k : o.keySet())
				m.put(k, o.get(k) instanceof JSONArray ? join(o.getJSONArray(k).toList()) : o.get(k).toString());
			into.put(m.containsKey("USER_ID") ? m.get("USER_ID") : m.get("GROUP_ID"), m);
		}
	}

	private static String join(List<?> values) {
		StringBuilder b = new StringBuilder();
		for (Object v : values)
			b.append(b.length() > 0 ? String.valueOf(SEP) : "").append(v);
		return b.toString();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		SMAgent agent = new SMAgent(args[0], Integer.parseInt(args[1]));
		System.out.println("Security agent stand-in on 127.0.0.1:" + agent.getPort());
		Thread.currentThread().join();
	}

	/** One connection: its character set and the download in progress. */
	class Conn {
		final Socket socket;
		InputStream in;
		OutputStream out;
		Charset cs;
		boolean utf8;
		List<List<String>> chunks;
		int next, psCount;
		String psRec;

		Conn(Socket s) throws IOException {
			socket = s;
			in = s.getInputStream();
			out = s.getOutputStream();
		}

		String read() throws IOException {
			byte[] prefix = readFully(10);
			if (cs == null)
				cs = (prefix[0] & 0xff) == 0x81 ? ebcdic : StandardCharsets.ISO_8859_1;
			int len = Integer.parseInt(new String(prefix, cs).substring(2).trim(), 16);
			return new String(crypt(readFully(len), false), utf8 ? StandardCharsets.UTF_8 : cs);
		}

		byte[] readFully(int len) throws IOException {
			byte[] b = new byte[len];
			for (int off = 0; off < len;) {
				int n = in.read(b, off, len - off);
				if (n < 0)
					throw new EOFException();
				off += n;
			}
			return b;
		}

		void send(String msg) throws IOException {
			byte[] body = crypt(msg.getBytes(utf8 ? StandardCharsets.UTF_8 : cs), true);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(("a " + hex(body.length, 8)).getBytes(cs));
			b.write(body);
			out.write(b.toByteArray());
			out.flush();
		}

		/**
		 * A record after the 31-character header of a transaction whose encryption type is not "-"
		 * is DES/CFB8 behind a CRC32 of the clear text, with the key file's key the SIID picks.
		 */
		byte[] crypt(byte[] data, boolean encrypt) throws IOException {
			if (data.length <= 31 || new String(data, 30, 1, cs).equals("-"))
				return data;
			if (keys.isEmpty())
				throw new IOException("encrypted transaction but no keyFile in the agent's data");
			long sum = 0;
			for (int i = 1; i < 10; i++)
				sum = sum * 31 + (data[i] & 0xff);
			byte[] rec = java.util.Arrays.copyOfRange(data, 31, data.length);
			try {
				javax.crypto.Cipher des = javax.crypto.Cipher.getInstance("DES/CFB8/NoPadding");
				des.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
						new javax.crypto.spec.SecretKeySpec(keys.get((int) Math.floorMod(sum, (long) keys.size())), "DES"),
						new javax.crypto.spec.IvParameterSpec(new byte[8]));
				java.util.zip.CRC32 crc = new java.util.zip.CRC32();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(data, 0, 31);
				if (encrypt) {
					crc.update(rec);
					b.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
					b.write(des.doFinal(rec));
				} else {
					byte[] plain = des.doFinal(rec, 4, rec.length - 4);
					crc.update(plain);
					if ((int) crc.getValue() != java.nio.ByteBuffer.wrap(rec).getInt())
						throw new IOException("record does not decrypt with the agent's keys");
					b.write(plain);
				}
				return b.toByteArray();
			} catch (java.security.GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		int len(String s) {
			return utf8 ? s.getBytes(StandardCharsets.UTF_8).length : s.length();
		}

		String field(String s, int width) {
			return hex(len(s), width) + s;
		}
	}

	static String hex(int n, int width) {
		String h = Integer.toHexString(n).toUpperCase();
		while (h.length() < width)
			h = "0" + h;
		return h;
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			Conn c = new Conn(socket);
			while (true) {
				String req = c.read();
				if (!handle(c, req))
					break;
			}
		} catch (EOFException e) {
			// client closed
		} catch (Exception e) {
			System.err.println("SMAgent: " + e);
		}
	}

	/** Reply header: the request's type, SIID and sequence, then the given record type. */
	private static String header(String req, String status, String rec) {
		return req.charAt(0) + req.substring(1, 16) + "OGR01AGENT   " + status + req.charAt(30) + rec;
	}

	/** Answers one request; false ends the connection. */
	private boolean handle(Conn c, String req) throws IOException {
		String rec = req.substring(31, 33);
		Body b = new Body(c, req, rec.equals("FF") || req.length() < 40 ? req.length() : 40);
		switch (rec) {
		case "FF":
			return false;
		case "RS": {
			b.skip(4);
			c.utf8 = b.take(4).equals("UTF8");
			String name = b.text(3), type = b.text(3), adm = b.text(3);
			String err = !mscsName.equals(name) ? "CTS1329E Managed system " + name + " is not defined"
					: !mscsType.equalsIgnoreCase(type) ? "CTS1374E Managed system type " + type + " is invalid"
					: !admin.equals(adm) ? "CTS1091E Administrator " + adm + " is not defined" : null;
			if (err != null) {
				c.send(header(req, "T", "ER") + err);
				return false;
			}
			c.send(header(req, "T", "CC") + "AGENTV:" + version);
			return true;
		}
		case "AR":
			c.send(header(req, "T", "AR") + "001");
			return true;
		case "UT": {
			b.skip(8);
			String adm = b.text(3), pwd = b.text(3);
			if (!admin.equals(adm) || !adminPassword.equals(pwd)) {
				c.send(header(req, "T", "ER") + "CTS1091E Administrator " + adm + " or password is invalid");
				return false;
			}
			c.send(reply(c, req, "UT", "0", "Administrator password updated successfully", ""));
			return true;
		}
		case "PS":
			if (++c.psCount == 1) {
				c.send(header(req, "T", "CC"));
			} else {
				c.psRec = req.charAt(48) == '3' ? "AB" : "AA";
				c.chunks = download(c, req.charAt(48) == '3');
				sendChunk(c, req);
			}
			return true;
		case "CC":
			if (c.chunks != null)
				sendChunk(c, req);
			return true;
		case "IA": case "AA": case "UA": case "PA": case "DA":
			c.send(user(c, req, rec, b));
			return true;
		case "IC": case "AC": case "DC":
			c.send(connection(c, req, rec, b));
			return true;
		case "IB": case "AB": case "UB": case "DB":
			c.send(group(c, req, rec, b));
			return true;
		default:
			c.send(header(req, "T", "ER") + "CTS0002E Transaction " + rec + " is not supported by this agent");
			return false;
		}
	}

	/** Reads a request record: fixed widths, hex-length fields and keyword pairs. */
	static class Body {
		final Conn c;
		final byte[] bytes;
		int pos;

		Body(Conn c, String req, int start) {
			this.c = c;
			Charset cs = c.utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
			bytes = req.getBytes(cs);
			pos = req.substring(0, start).getBytes(cs).length;
		}

		String take(int n) {
			String s = new String(bytes, pos, n, c.utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
			pos += n;
			return s;
		}

		void skip(int n) {
			pos += n;
		}

		String text(int width) {
			return take(Integer.parseInt(take(width), 16));
		}

		Map<String, String> pairs() {
			Map<String, String> m = new LinkedHashMap<>();
			if (pos + 3 > bytes.length)
				return m;
			int n = Integer.parseInt(take(3), 16);
			for (int i = 0; i < n && pos < bytes.length; i++) {
				skip(2);
				String key = text(2);
				m.put(key, text(4));
			}
			return m;
		}
	}

	private String reply(Conn c, String req, String rec, String rc, String msg, String record) {
		String body = "0000" + "0000" + "0" + rc + "0" + "000" + c.field(msg, 3) + "000" + record;
		return header(req, "T", rec) + "001" + hex(4 + c.len(body), 4) + body;
	}

	/** A kept value of a fixed field: empty or the ignore characters leave it as it was. */
	private static boolean given(String v, String ignore) {
		return v != null && !v.isEmpty() && !ignore.contains(v);
	}

	private synchronized String user(Conn c, String req, String rec, Body b) {
		b.skip(8);
		String id = b.text(3);
		Map<String, String> u = users.get(id);
		if (rec.equals("IA"))
			return u == null ? reply(c, req, rec, "8", "CTS3003E User " + id + " not found", "2")
					: reply(c, req, rec, "0", "User " + id + " retrieved successfully", "1" + userRecord(c, u));
		String[] vals = new String[USER_FIXED.length];
		vals[0] = id;
		for (int i = 1; i < vals.length; i++)
			vals[i] = b.text(3);
		Map<String, String> extra = b.pairs();
		extra.remove("groups");
		if (rec.equals("AA")) {
			if (u != null)
				return reply(c, req, rec, "8", "CTS3002E User " + id + " already exists", "2");
			u = new LinkedHashMap<>();
			for (int i = 0; i < vals.length; i++)
				u.put(USER_FIXED[i], i == 3 ? "" : vals[i]);
			u.put("USER_ADMIN", given(vals[6], "\\35") ? vals[6] : "N");
			if (given(vals[3], ""))
				u.put("USER_PWD", vals[3]);
			u.putAll(extra);
			users.put(id, u);
			if (given(vals[2], ""))
				connections.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(vals[2]);
			return reply(c, req, rec, "0", "User " + id + " added successfully", "1" + userRecord(c, u));
		}
		if (u == null)
			return reply(c, req, rec, "8", "CTS3003E User " + id + " not found", "2");
		if (rec.equals("DA")) {
			users.remove(id);
			connections.remove(id);
			return reply(c, req, rec, "0", "User " + id + " deleted successfully", "1" + userRecord(c, u));
		}
		if ("Y".equals(extra.remove("VERIFY_PWD"))) {
			boolean ok = vals[3].equals(u.get("USER_PWD"));
			return reply(c, req, rec, ok ? "0" : "8", ok ? "Password verified successfully" : "CTS3010E ERROR_OTHER <16>Invalid password", "1" + userRecord(c, u));
		}
		for (int i = 1; i < vals.length; i++) {
			if (i == 3) {
				if (given(vals[3], "\\3"))
					u.put("USER_PWD", vals[3]);
			} else if (given(vals[i], i == 5 ? "\\3" : "\\35") && (i != 5 || vals[5].equals("1") || vals[5].equals("2"))) {
				u.put(USER_FIXED[i], vals[i]);
			}
		}
		extra.remove("PASSWORD_LIFE");
		u.putAll(extra);
		return reply(c, req, rec, "0", "User " + id + (rec.equals("PA") ? " password changed successfully" : " updated successfully"), "1" + userRecord(c, u));
	}

	private synchronized String connection(Conn c, String req, String rec, Body b) {
		b.skip(8);
		String group = b.text(3), id = b.text(3);
		Map<String, String> u = users.get(id);
		if (u == null)
			return reply(c, req, rec, "8", "CTS3003E User " + id + " not found", "2");
		if (rec.equals("IC")) {
			// One record a connection (a reply's record after its header and count): group, user,
			// the two one-character flags AC sends, an empty default group and no pairs.
			Set<String> conns = connections.getOrDefault(id, Set.of());
			StringBuilder r = new StringBuilder();
			for (String g : conns)
				r.append(reply(c, req, rec, "0", "User " + id + " connected to group " + g, "1" + c.field(g, 3) + c.field(id, 3) + "0011" + "0011" + "000" + "000").substring(36));
			return header(req, "T", rec) + hex(conns.size(), 3) + r;
		}
		if (!groups.containsKey(group))
			return reply(c, req, rec, "8", "CTS3103E Group " + group + " not found", "1" + userRecord(c, u));
		Set<String> conns = connections.computeIfAbsent(id, k -> new LinkedHashSet<>());
		if (rec.equals("AC")) {
			conns.add(group);
			return reply(c, req, rec, "0", "User " + id + " connected to group " + group + " successfully", "1" + userRecord(c, u));
		}
		if (!conns.remove(group))
			return reply(c, req, rec, "8", "CTS3104E User " + id + " is not connected to group " + group, "1" + userRecord(c, u));
		return reply(c, req, rec, "0", "User " + id + " removed from group " + group + " successfully", "1" + userRecord(c, u));
	}

	private synchronized String group(Conn c, String req, String rec, Body b) {
		b.skip(8);
		String id = b.text(3);
		Map<String, String> g = groups.get(id);
		if (rec.equals("IB"))
			return g == null ? reply(c, req, rec, "8", "CTS3103E Group " + id + " not found", "2")
					: reply(c, req, rec, "0", "Group " + id + " retrieved successfully", "1" + groupRecord(c, g));
		if (rec.equals("AB")) {
			if (g != null)
				return reply(c, req, rec, "8", "CTS3102E Group " + id + " already exists", "2");
			g = new LinkedHashMap<>();
			g.put("GROUP_ID", id);
			g.put("GROUP_OE_PR", b.text(3));
			g.put("GROUP_PR", b.text(3));
			g.putAll(b.pairs());
			groups.put(id, g);
			return reply(c, req, rec, "0", "Group " + id + " added successfully", "1" + groupRecord(c, g));
		}
		if (g == null)
			return reply(c, req, rec, "8", "CTS3103E Group " + id + " not found", "2");
		if (rec.equals("DB")) {
			groups.remove(id);
			for (Set<String> conns : connections.values())
				conns.remove(id);
			return reply(c, req, rec, "0", "Group " + id + " deleted successfully", "1" + groupRecord(c, g));
		}
		String oe = b.text(3), parent = b.text(3);
		if (given(oe, "\\"))
			g.put("GROUP_OE_PR", oe);
		if (given(parent, "\\"))
			g.put("GROUP_PR", parent);
		g.putAll(b.pairs());
		return reply(c, req, rec, "0", "Group " + id + " updated successfully", "1" + groupRecord(c, g));
	}

	private String userRecord(Conn c, Map<String, String> u) {
		StringBuilder r = new StringBuilder();
		for (String f : USER_FIXED)
			r.append(c.field(f.equals("password") ? "" : u.getOrDefault(f, ""), 3));
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> e : u.entrySet())
			if (!java.util.Arrays.asList(USER_FIXED).contains(e.getKey()) && !e.getKey().equals("USER_PWD"))
				pairs.add("1A" + c.field(e.getKey(), 2) + c.field(e.getValue(), 4));
		pairs.add("1B" + c.field("groups", 2) + c.field(join(new ArrayList<>(connections.getOrDefault(u.get("USER_ID"), new LinkedHashSet<>()))), 4));
		return r.append(hex(pairs.size(), 3)).append(String.join("", pairs)).toString();
	}

	private String groupRecord(Conn c, Map<String, String> g) {
		StringBuilder r = new StringBuilder();
		for (String f : GROUP_FIXED)
			r.append(c.field(g.getOrDefault(f, ""), 3));
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> e : g.entrySet())
			if (!java.util.Arrays.asList(GROUP_FIXED).contains(e.getKey()))
				pairs.add("1A" + c.field(e.getKey(), 2) + c.field(e.getValue(), 4));
		return r.append(hex(pairs.size(), 3)).append(String.join("", pairs)).toString();
	}

	/** The download's entities, perMessage to a message; an empty download is one empty message. */
	private synchronized List<List<String>> download(Conn c, boolean groupType) {
		List<List<String>> chunks = new ArrayList<>();
		List<String> chunk = new ArrayList<>();
		for (Map<String, String> o : (groupType ? groups : users).values()) {
			String body = groupType ? groupRecord(c, o) : userRecord(c, o);
			chunk.add(hex(25 + c.len(body), 4) + String.format("%-21s", groupType ? "GROUP" : "USER") + body);
			if (chunk.size() == perMessage) {
				chunks.add(chunk);
				chunk = new ArrayList<>();
			}
		}
		if (!chunk.isEmpty() || chunks.isEmpty())
			chunks.add(chunk);
		return chunks;
	}

	/** Sends the next message; the last one is flagged L and followed by the end marker PF. */
	private void sendChunk(Conn c, String req) throws IOException {
		if (c.next >= c.chunks.size())
			return;
		List<String> chunk = c.chunks.get(c.next++);
		boolean last = c.next == c.chunks.size();
		c.send(header(req, last ? "L" : "T", c.psRec) + hex(chunk.size(), 3) + String.join("", chunk));
		if (last)
			c.send(header(req, "T", "PF"));
	}
}
