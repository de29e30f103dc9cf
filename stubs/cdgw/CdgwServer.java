/*
 * Stand-in for the operator's subscriber server ("CDGW", https://cdgw.example/) and for the reverse
 * geocoding web service (/maps/api/geocode/json). A small JDK HTTP server with state in memory:
 * numbers, the codes it "sends by SMS" (printed on the console), tokens, paired access points and
 * settings. It answers in the XML SubscriberParser reads; any <code> but 200 is an error code.
 * numbers.txt marks numbers as another operator's, VoLTE, suspended, OTT or signed up before.
 * Start: java -cp <classes> cdgw.CdgwServer <port> [minimum app version]
 */
package cdgw;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CdgwServer implements HttpHandler {
	private static final String[] AP_FIELDS = {"transID", "BSSID", "AP", "expiredate", "type", "credID", "LocName", "LocAddr", "LocLat", "LocLong", "LocRadius"};
	private static final String[] FORM_FIELDS = {"BSSID", "AP", "LocName", "LocAddr", "LocLat", "LocLong", "LocRadius"};
	private static final String[] STREETS = {"Nathan Road", "Queen's Road", "Castle Peak Road", "King's Road", "Hennessy Road"};
	private static final String[] DISTRICTS = {"Hong Kong Island", "Kowloon", "New Territories"};
	private static final String[] ADDR_CODES = {"HK", "KL", "NT"};

	/** A second code for a number within this time gives 513; a code older than codeTtlMs gives 523. */
	public long smsIntervalMs = 60 * 1000;
	public long codeTtlMs = 5 * 60 * 1000;

	private final Map<String, Sub> subs = new HashMap<String, Sub>();
	private final Map<String, Set<String>> marks = new HashMap<String, Set<String>>();
	private final Map<String, Integer> slots = new HashMap<String, Integer>();
	private final SecureRandom random = new SecureRandom();
	/** check_version.php answers 532 to an app version below this. */
	public int minVersion;
	private HttpServer server;
	private int seq = 0;

	static class Sub {
		String msisdn, title, name, language, code, token, expiredate, forwarded, sippw, sipts;
		long codeTime;
		int verified, basicSlot;
		String usertype, cliDisplay = "1";
		final List<Map<String, String>> aps = new ArrayList<Map<String, String>>();
		final Map<String, Map<String, String>> seen = new HashMap<String, Map<String, String>>();
	}

	private CdgwServer(int minVersion) {
		this.minVersion = minVersion;
	}

	public static void main(String[] args) throws IOException {
		CdgwServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("CDGW stand-in listening on " + s.baseUrl() + " (geocoding: " + s.baseUrl() + "maps/api/geocode/json), minimum app version " + s.minVersion);
	}

	public static CdgwServer start(int port, int minVersion) throws IOException {
		CdgwServer s = new CdgwServer(minVersion);
		s.loadNumbers();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized String lastCode(String msisdn) {
		Sub s = subs.get(msisdn);
		return s == null ? null : s.code;
	}

	/** Copies of the paired access points, fields named as in bssid_list.php. */
	public synchronized List<Map<String, String>> aps(String msisdn) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (subs.containsKey(msisdn)) {
			for (Map<String, String> ap : subs.get(msisdn).aps) list.add(new LinkedHashMap<String, String>(ap));
		}
		return list;
	}

	/** The form fields of the last accepted cdgw_api.php request with that Action (Reg, KeepAlive, DeReg). */
	public synchronized Map<String, String> lastSeen(String msisdn, String action) {
		Sub s = subs.get(msisdn);
		return s == null || !s.seen.containsKey(action) ? null : new HashMap<String, String>(s.seen.get(action));
	}

	public synchronized String cliDisplay(String msisdn) {
		Sub s = subs.get(msisdn);
		return s == null ? null : s.cliDisplay;
	}

	private void loadNumbers() throws IOException {
		InputStream in = CdgwServer.class.getResourceAsStream("numbers.txt");
		if (in == null && Files.exists(Paths.get("stubs/cdgw/numbers.txt"))) in = Files.newInputStream(Paths.get("stubs/cdgw/numbers.txt"));
		if (in == null) return;
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			Set<String> m = new HashSet<String>();
			for (int i = 1; i < w.length; i++) {
				if (w[i].matches("\\d+")) slots.put(w[0], Integer.valueOf(w[i]));
				else m.add(w[i].toLowerCase());
			}
			marks.put(w[0], m);
		}
		r.close();
	}

	private boolean marked(String msisdn, String mark) {
		return marks.containsKey(msisdn) && marks.get(msisdn).contains(mark);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = new HashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String body;
		String type = "text/xml; charset=utf-8";
		synchronized (this) {
			if (path.endsWith("/maps/api/geocode/json")) {
				body = geocode(p.get("latlng"));
				type = "application/json; charset=utf-8";
			} else {
				body = answer(path.substring(path.lastIndexOf('/') + 1), p);
			}
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private String answer(String endpoint, Map<String, String> p) {
		String msisdn = p.getOrDefault("msisdn", "");
		Sub s = subs.get(msisdn);
		switch (endpoint) {
		case "subscriber_setup.php":
			return setup(msisdn, p);
		case "subscriber_setup_verify.php":
			return verify(s, p);
		case "check_version.php":
			if (s == null) return reply("502", "");
			if (!p.getOrDefault("version", "").matches("\\d+")) return reply("501", "");
			return Integer.parseInt(p.get("version")) < minVersion ? reply("532", "") : reply("200", el("due_date", s.expiredate));
		case "bssid_pairing_setup.php":
		case "bssid_pairing.php":
		case "bssid_list.php":
		case "cli_display_config.php":
		case "cdgw_api.php":
			if (s == null || s.token == null) return reply(s == null ? "502" : "503", "");
			if (!s.token.equals(p.get("token"))) return reply("503", "");
			return authorised(endpoint, s, p);
		default:
			return null;
		}
	}

	private String setup(String msisdn, Map<String, String> p) {
		if (!msisdn.matches("\\d{8}")) return reply("501", "");
		if (marked(msisdn, "other")) return reply("529", "");
		if (marked(msisdn, "volte")) return reply("530", "");
		if (marked(msisdn, "suspended")) return reply("508", "");
		Sub s = subs.get(msisdn);
		if (s == null) {
			s = new Sub();
			s.msisdn = msisdn;
			s.usertype = marked(msisdn, "ott") ? "0" : "1";
			s.basicSlot = slots.containsKey(msisdn) ? slots.get(msisdn) : marked(msisdn, "ott") ? 0 : 3;
			s.verified = marked(msisdn, "existing") ? 1 : 0;
			s.forwarded = String.valueOf(38000000 + ++seq);
			subs.put(msisdn, s);
		}
		if (s.usertype.equals("0") && s.basicSlot == 0) return reply("OTT", "");
		long now = System.currentTimeMillis();
		if (s.code != null && now - s.codeTime < smsIntervalMs) return reply("513", "");
		s.title = p.get("title");
		s.name = p.get("name");
		s.language = p.get("language");
		s.code = String.format("%04d", random.nextInt(10000));
		s.codeTime = now;
		System.out.println("SMS to " + msisdn + ": Dear " + s.title + " " + s.name + ", your Wi-Fi Calling verification code is " + s.code);
		return reply("200", "");
	}

	private String verify(Sub s, Map<String, String> p) {
		if (s == null || s.code == null || !s.code.equals(p.get("code"))) return reply("503", "");
		if (System.currentTimeMillis() - s.codeTime > codeTtlMs) return reply("523", "");
		s.code = null;
		s.token = hex(16);
		if (s.expiredate == null) s.expiredate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
		String newuser = s.verified++ == 0 ? "1" : "0";
		return reply("200", el("token", s.token) + el("usertype", s.usertype) + el("newuser", newuser) + el("expiredate", s.expiredate)
				+ el("registered_slot", "" + s.aps.size()) + el("empty_slot", "" + (s.basicSlot - s.aps.size())) + el("basic_slot", "" + s.basicSlot)
				+ el("cli_display", s.cliDisplay) + el("forwarded_msisdn", s.forwarded) + el("classtype", s.usertype.equals("0") ? "OTT" : "MOBILE"));
	}

	private String authorised(String endpoint, Sub s, Map<String, String> p) {
		int empty = s.basicSlot - s.aps.size();
		String bssid = p.getOrDefault("BSSID", "").toUpperCase();
		switch (endpoint) {
		case "bssid_pairing_setup.php":
			return reply("200", el("usertype", s.usertype) + el("empty_slot", "" + empty) + el("basic_slot", "" + s.basicSlot)
					+ el("mac_credit_reached", empty == 0 ? "1" : "0") + el("plan_type", s.basicSlot > 0 ? "HIGH" : "LOW"));
		case "bssid_pairing.php":
			Map<String, String> ap = null;
			for (Map<String, String> a : s.aps) {
				if (a.get("credID").equals(p.get("credID")) || (!p.containsKey("credID") && a.get("BSSID").equals(bssid))) ap = a;
			}
			if (bssid.isEmpty()) {
				if (!p.containsKey("credID")) return reply("501", "");
				if (ap == null) return reply("519", "");
				s.aps.remove(ap);
			} else {
				for (Sub o : subs.values()) {
					for (Map<String, String> a : o.aps) if (o != s && a.get("BSSID").equals(bssid)) return reply("509", "");
				}
				if (ap == null && p.containsKey("credID")) return reply("501", "");
				if (ap == null && empty <= 0) return reply("510", "");
				if (ap == null) {
					ap = new LinkedHashMap<String, String>();
					ap.put("credID", "C" + ++seq);
					s.aps.add(ap);
				}
				ap.put("transID", "T" + ++seq);
				ap.put("expiredate", s.expiredate);
				ap.put("type", s.usertype);
				for (String f : FORM_FIELDS) if (p.containsKey(f)) ap.put(f, f.equals("BSSID") ? bssid : p.get(f));
			}
			return reply("200", el("expiredate", s.expiredate) + el("forwarded_msisdn", s.forwarded));
		case "bssid_list.php":
			StringBuilder b = new StringBuilder(el("usertype", s.usertype));
			for (Map<String, String> a : s.aps) {
				b.append("<bssid>");
				for (String f : AP_FIELDS) b.append(el(f, a.getOrDefault(f, "")));
				b.append("</bssid>");
			}
			return reply("200", b.toString());
		case "cli_display_config.php":
			if (!p.containsKey("cli_display")) return reply("501", "");
			s.cliDisplay = p.get("cli_display");
			return reply("200", "");
		default:
			String action = p.getOrDefault("Action", "");
			if (action.equals("KeepAlive") && !hasAp(s, bssid)) return reply("505", "");
			if (action.equals("Reg")) {
				s.sippw = hex(6);
				s.sipts = String.valueOf(System.currentTimeMillis() / 1000);
			} else if (action.equals("DeReg")) {
				s.sippw = null;
				s.sipts = null;
			} else if (!action.equals("KeepAlive")) {
				return reply("507", "");
			}
			s.seen.put(action, p);
			String home = s.aps.isEmpty() ? "" : s.aps.get(0).getOrDefault("LocLat", "");
			String addr = ADDR_CODES[home.matches("-?\\d+(\\.\\d+)?") ? region(Double.parseDouble(home)) : 0];
			return reply("200", action.equals("DeReg") ? "" : el("SIPPW", s.sippw) + el("SIPTS", s.sipts) + el("addr", addr));
		}
	}

	private static boolean hasAp(Sub s, String bssid) {
		for (Map<String, String> a : s.aps) if (a.get("BSSID").equals(bssid)) return true;
		return false;
	}

	private static int region(double lat) {
		return lat < 22.29 ? 0 : lat < 22.34 ? 1 : 2;
	}

	/** An address made from the coordinates: a street and number from their digits, a district from the latitude. */
	public static String address(double lat, double lng) {
		long n = Math.round(Math.abs(lat * 10000) + Math.abs(lng * 10000));
		return (n % 199 + 1) + " " + STREETS[(int) (n / 199 % STREETS.length)] + ", " + DISTRICTS[region(lat)] + ", Hong Kong";
	}

	/**
	 * Differs from the Google Geocoding API it imitates in three ways. No key is checked. Exactly
	 * one result comes back, holding only formatted_address, without the address components,
	 * geometry or place ID the real service returns. That address is made from the coordinates
	 * instead of looked up: 22.28,114.16 gives n = 1364400, which yields 57 Queen's Road, Hong
	 * Kong Island, Hong Kong.
	 */
	private static String geocode(String latlng) {
		String[] c = latlng == null ? new String[0] : latlng.split(",");
		try {
			double lat = Double.parseDouble(c[0].trim()), lng = Double.parseDouble(c[1].trim());
			if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
				return "{\"results\":[{\"formatted_address\":\"" + address(lat, lng) + "\"}],\"status\":\"OK\"}";
			}
		} catch (RuntimeException e) {
		}
		return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
	}

	private String hex(int bytes) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
		return b.toString();
	}

	private static String el(String name, String text) {
		String t = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
		return "<" + name + ">" + t + "</" + name + ">";
	}

	private static String reply(String code, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><code>" + code + "</code>" + body + "</response>";
	}
}
