// Stand-in for the app's backend (203.0.113.x, *.example) and WeChat's OAuth (api.weixin.qq.com): an HTTP proxy on 127.0.0.1.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StubServer {
	private static final String BASE = "http://203.0.113.10:81/wap_new/";
	private static final String APP_ID = "YOUR_WX_APP_ID";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final char[] PASS = "changeit".toCharArray();

	private final ServerSocket server;
	private final Map<String, List<String[]>> data = new HashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final List<String[]> feedback = new ArrayList<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private SSLContext tls;
	private int seq;

	private static final class Order {
		String id, type, mob, card, openid, charge, pay, prepay, state = "5";
		LocalDateTime time = LocalDateTime.now();
	}

	private StubServer(ServerSocket server) throws IOException {
		this.server = server;
		for (String line : Files.readAllLines(Paths.get("stubs/server/stubserver/data.txt"), StandardCharsets.UTF_8)) {
			add(line);
		}
	}

	/** Adds one record in the form of data.txt, e.g. "banner|rolling|rolling4|title". */
	public synchronized void add(String line) {
		String[] f = line.split("\\|");
		if (!line.startsWith("#") && f.length > 1) {
			data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 1, f.length));
		}
	}

	/** Serves on a free port of 127.0.0.1 and points the JVM's http and https proxies at it. */
	public static StubServer start() {
		new File("/data/data/com.nnk.ka007").mkdirs();
		StubServer s;
		try {
			s = new StubServer(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(s.port()));
		}
		System.setProperty("http.nonProxyHosts", "");
		daemon(() -> {
			while (!s.server.isClosed()) {
				try {
					Socket c = s.server.accept();
					daemon(() -> s.serve(c));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		return s;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket c) {
		try (Socket s = c) {
			s.setSoTimeout(10000);
			exchange(s);
		} catch (Exception e) {
			System.err.println("stub server: " + e);
		}
	}

	private void exchange(Socket c) throws Exception {
		InputStream in = c.getInputStream();
		String[] request = readLine(in).split(" ");
		Map<String, String> headers = new HashMap<>();
		for (String h; !(h = readLine(in)).isEmpty(); ) {
			int i = h.indexOf(':');
			headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
		}
		if ("CONNECT".equals(request[0])) {
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			c.getOutputStream().flush();
			try (SSLSocket t = (SSLSocket) tls().getSocketFactory().createSocket(c, "api.weixin.qq.com", 443, true)) {
				t.setUseClientMode(false);
				exchange(t);
			}
			return;
		}
		String target = request[1];
		int scheme = target.indexOf("://");
		if (scheme >= 0) {
			int slash = target.indexOf('/', scheme + 3);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		String path = target.split("\\?")[0];
		Map<String, String> p = new HashMap<>();
		form(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "", p);
		int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
		form(new String(in.readNBytes(length), StandardCharsets.UTF_8), p);
		if (path.matches("/wap_new/img/[\\w-]+\\.jpg")) {
			send(c, 200, "image/jpeg", jpeg(path.substring(13, path.length() - 4)));
			return;
		}
		String json = answer(path, p);
		if (json == null) {
			send(c, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(c, 200, path.endsWith(".html") ? "text/html; charset=utf-8" : "application/json; charset=utf-8",
					json.getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized String answer(String path, Map<String, String> p) throws Exception {
		switch (path) {
		case "/wap_new/007wapOrder/index/indexActive.php":
			return json("discovertotal", String.valueOf(rows("banner", "discover").size()), "discoverdata", banners("discover"),
					"homepagetotal", String.valueOf(rows("banner", "home").size()), "homedata", banners("home"),
					"rollingtotal", String.valueOf(rows("banner", "rolling").size()), "rollingdata", banners("rolling"));
		case "/wap_new/wapOrder/getPhoneInfo.php":
		case "/wap_new/007wapOrder/getPhoneInfo.php": {
			String mob = p.getOrDefault("mob", ""), op = operator(mob);
			if (op == null) {
				return json("code", "500");
			}
			String province = "null";
			for (String[] s : rows("segment", null)) {
				if (mob.startsWith(s[0]) && province.equals("null")) {
					province = s[1];
				}
			}
			List<String> value = new ArrayList<>(), pay = new ArrayList<>();
			for (String pkg : rows("flow", op).get(0)[1].split(",")) {
				value.add(pkg.split(":")[0]);
				pay.add(pkg.split(":")[1]);
			}
			return json("code", "200", "provinceName", province, "OperatorName", op, "flow_value", String.join(",", value),
					"pay", String.join(",", pay));
		}
		case "/wap_new/wapOrder/order.php":
			return order(p);
		case "/wap_new/007wapOrder/queryOrder.php":
		case "/wap_new/007wapOrder/queryAllOrder.php":
		case "/wap_new/007wapOrder/queryUnfinished.php":
		case "/wap_new/007wapOrder/queryOrderByOpenid.php": {
			String kind = path.substring(path.lastIndexOf('/') + 1), type = p.getOrDefault("type", "");
			List<List<String>> groups = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
			for (Order o : orders) {
				boolean mine = kind.equals("queryOrder.php") ? o.mob.equals(p.get("mob"))
						: o.openid != null && o.openid.equals(p.get("openid")) && (!p.containsKey("mob") || o.mob.equals(p.get("mob")));
				if (mine && (kind.equals("queryUnfinished.php") ? o.state.equals("5") || o.state.equals("4")
						: !kind.equals("queryOrderByOpenid.php") || filter(o, type))) {
					groups.get(Integer.parseInt(o.type) - 1).add(json("orderId", o.id, "orderType", o.type, "chargeMoney", o.charge,
							"discountMoney", o.pay, "tradeState", o.state, "orderTime", o.time.format(TIME),
							"phoneNum", o.type.equals("3") ? o.card : o.mob));
				}
			}
			return json("pay", groups.get(0), "flow", groups.get(1), "fuel", groups.get(2));
		}
		case "/wap_new/007wapOrder/feedBack.php": {
			String content = p.getOrDefault("content", "").trim(), type = p.getOrDefault("type", "");
			if (content.isEmpty()) {
				return json("code", "0");
			}
			if (!type.matches("[1-4]")) {
				return json("code", "2");
			}
			feedback.add(new String[] {p.get("mob"), type, content});
			return json("code", "1");
		}
		case "/WeixinTest/weixinPayApp/jsApiParameters.php":
		case "/NNKWeixinTest/weixinPayApp/jsApiParameters.php": {
			Order o = null;
			for (Order each : orders) {
				o = each.id.equals(p.get("orderid")) ? each : o;
			}
			if (o == null || !o.state.equals("5") || !p.getOrDefault("amount", "").matches("\\d+(\\.\\d+)?")
					|| new BigDecimal(p.get("amount")).compareTo(new BigDecimal(o.pay)) != 0) {
				return json("return_code", "FAIL", "return_msg", "订单不存在或金额不符");
			}
			o.prepay = "wx" + LocalDateTime.now().format(TIME) + hex(8);
			String time = String.valueOf(System.currentTimeMillis() / 1000), nonce = hex(16);
			String sign = md5("appId=" + APP_ID + "&nonceStr=" + nonce + "&package=prepay_id=" + o.prepay
					+ "&signType=MD5&timeStamp=" + time + "&key=YOUR_API_KEY").toUpperCase();
			return json("appId", APP_ID, "timeStamp", time, "nonceStr", nonce, "package", "prepay_id=" + o.prepay,
					"signType", "MD5", "paySign", sign);
		}
		case "/sns/oauth2/access_token": {
			String code = p.getOrDefault("code", "");
			// Only the presence of appid is checked here and no secret parameter is read; WeChat's
			// access_token endpoint also requires the app's secret and rejects an appid it does
			// not know.
			if (p.getOrDefault("appid", "").isEmpty()) {
				return json("errcode", 41002, "errmsg", "appid missing");
			}
			if (!"authorization_code".equals(p.get("grant_type"))) {
				return json("errcode", 40002, "errmsg", "invalid grant_type");
			}
			// Any code matching this pattern is accepted any number of times and always maps to
			// the same openid. WeChat issues a new code for each authorization, accepts it once
			// and lets it lapse after a few minutes.
			if (!code.matches("auth[0-9a-f]{1,16}")) {
				return json("errcode", 40029, "errmsg", "invalid code");
			}
			String openid = "o" + md5(code).substring(0, 27), token = hex(24);
			// Tokens are kept for the server's lifetime and never expire, although expires_in says
			// 7200 seconds, after which WeChat stops accepting its tokens.
			tokens.put(token, openid);
			return json("access_token", token, "expires_in", 7200, "refresh_token", hex(24), "openid", openid,
					"scope", "snsapi_userinfo");
		}
		case "/sns/userinfo": {
			String openid = tokens.get(p.getOrDefault("access_token", ""));
			if (openid == null || !openid.equals(p.get("openid"))) {
				return json("errcode", 40001, "errmsg", "invalid credential, access_token is invalid or not latest");
			}
			// Every openid gets the same profile rows, whereas WeChat returns the signed-in user's
			// own profile.
			return json("openid", openid, "nickname", profile("nickname"), "sex", Integer.parseInt(profile("sex")),
					"province", profile("province"), "city", profile("city"), "country", profile("country"),
					"headimgurl", BASE + "img/" + profile("headimg") + ".jpg");
		}
		default:
			for (String[] b : rows("banner", null)) {
				if (path.equals("/wap_new/page/" + b[1] + ".html")) {
					return "<html><head><meta charset=\"utf-8\"><title>" + b[2] + "</title></head><body><h1>" + b[2]
							+ "</h1></body></html>";
				}
			}
			return null;
		}
	}

	private String order(Map<String, String> p) {
		String mob = p.getOrDefault("mob", ""), type = p.getOrDefault("type", ""), amount = p.getOrDefault("amount", "");
		String card = p.getOrDefault("fuelCard", ""), op = operator(mob), charge = amount;
		int fen = -1;
		if (type.equals("1") && op != null) {
			String[] credit = rows("credit", null).get(0);
			if (List.of(credit[0].split(",")).contains(amount)) {
				fen = Integer.parseInt(amount) * Integer.parseInt(credit[1]);
			}
		} else if (type.equals("2") && op != null) {
			for (String pkg : rows("flow", op).get(0)[1].split(",")) {
				if (amount.matches("\\d+M") && mega(pkg.split(":")[0]) == mega(amount)) {
					fen = Integer.parseInt(pkg.split(":")[1]);
					charge = String.valueOf(mega(amount));
				}
			}
		} else if (type.equals("3") && mob.matches("\\d{11}")) {
			if (!card.matches("(100011\\d{10}|9\\d{15})(\\d{3})?")) {
				return json("ack", 404, "msg", "加油卡号有误");
			}
			if (amount.matches("[1-9]\\d{0,4}") && Integer.parseInt(amount) <= 10000) {
				fen = Integer.parseInt(amount) * 100;
			}
		} else {
			return json("ack", 404, "msg", "该号码暂不支持充值");
		}
		if (fen < 0) {
			return json("ack", 404, "msg", "该面值暂不支持充值");
		}
		Order o = new Order();
		o.id = o.time.format(TIME) + String.format("%04d", ++seq);
		o.type = type;
		o.mob = mob;
		o.card = card;
		o.openid = p.get("openid");
		o.charge = charge;
		o.pay = new BigDecimal(fen).movePointLeft(2).stripTrailingZeros().toPlainString();
		orders.add(o);
		return json("ack", 200, "orderid", o.id, "amount", o.pay);
	}

	/** queryOrderByOpenid's type: the order filter button EventsPageFragment.arrBtnText[type-1]. */
	private static boolean filter(Order o, String type) {
		LocalDate day = o.time.toLocalDate(), today = LocalDate.now();
		switch (type) {
		case "1": return true;
		case "2": return o.state.equals("5");
		case "3": return !o.state.equals("5");
		case "4": case "5": case "6": return o.type.equals(String.valueOf(Integer.parseInt(type) - 3));
		case "7": return !day.isBefore(today.minusMonths(3));
		case "8": return day.getYear() == today.getYear() && day.getMonth() == today.getMonth();
		case "9": return !day.isBefore(today.with(DayOfWeek.MONDAY));
		default: return false;
		}
	}

	private List<String[]> rows(String kind, String first) {
		return data.getOrDefault(kind, List.of()).stream()
				.filter(r -> first == null || r[0].equals(first)).collect(Collectors.toList());
	}

	private List<String> banners(String group) {
		List<String> list = new ArrayList<>();
		for (String[] b : rows("banner", group)) {
			list.add(json("serial", list.size() + 1, "url", BASE + "page/" + b[1] + ".html",
					"imageurl", BASE + "img/" + b[1] + ".jpg", "title", b[2]));
		}
		return list;
	}

	private String operator(String mob) {
		for (String[] o : rows("operator", null)) {
			for (String prefix : o[1].split(",")) {
				if (mob.matches("\\d{11}") && mob.startsWith(prefix)) {
					return o[0];
				}
			}
		}
		return null;
	}

	private String profile(String field) {
		return rows("profile", field).get(0)[1];
	}

	private static int mega(String v) {
		return v.matches("\\d+G") ? Integer.parseInt(v.substring(0, v.length() - 1)) * 1000
				: v.matches("\\d+M") ? Integer.parseInt(v.substring(0, v.length() - 1)) : -1;
	}

	private synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("stub.keyStore"))) {
				ks.load(in, PASS);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		}
		return tls;
	}

	private static byte[] jpeg(String name) throws IOException {
		BufferedImage img = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static void send(Socket c, int status, String type, byte[] body) throws IOException {
		OutputStream out = c.getOutputStream();
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0) {
				throw new IOException("connection closed");
			}
			line.write(b);
		}
		return line.toString(StandardCharsets.UTF_8).replace("\r", "");
	}

	private static void form(String s, Map<String, String> p) {
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String json(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			b.append(i > 0 ? "," : "").append(quote(kv[i])).append(':').append(v instanceof Number ? v
					: v instanceof List ? ((List<?>) v).stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]")) : quote(v));
		}
		return b.append('}').toString();
	}

	private static String quote(Object o) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : String.valueOf(o).toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private static String md5(String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}
}
