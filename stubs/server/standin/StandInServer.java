package standin;

import com.sun.net.httpserver.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDate;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Stand-in for the three servers the app talks to: the storage server (/api/...), the captcha host
 * (/verifyImg/) and the account/licence host (/UniService/...). One HTTPS server on 127.0.0.1 does
 * the real work on a data folder: accounts in accounts.properties, files, recycle bin and share
 * links as Storage describes. Captcha codes and one-time passwords go to the log (stdout and
 * server.log) as "captcha <id> <code>" and "otp <email> <code>". The licence calls always refuse.
 */
public class StandInServer {
	static final long QUOTA = 10L << 30;
	static final Json.Raw OK = Json.obj("Status", "OK", "Code", "OK");
	/** Keys of a CreateUser request, and form fields of a sign-in, other than the password. */
	private static final List<String> USER_KEYS = Arrays.asList("Token", "Email", "FirstName", "LastName", "Country", "Locale",
			"VID", "PID", "SN", "SubscribeFlag"), LOGIN_KEYS = Arrays.asList("email", "loginName", "realm", "service");

	final Path data;
	final Storage storage;
	private final Properties accounts = new Properties();
	private final Map<String, String> sessions = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>(),
			authKeys = new ConcurrentHashMap<>(), captchas = new ConcurrentHashMap<>();
	private final Map<String, String[]> otps = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpsServer http;
	private ExecutorService pool;
	private volatile String lastCaptcha, lastOtp;

	private StandInServer(Path data) throws IOException {
		this.data = Files.createDirectories(data);
		if (Files.exists(data.resolve("accounts.properties")))
			try (InputStream in = Files.newInputStream(data.resolve("accounts.properties"))) {
				accounts.load(in);
			}
		storage = new Storage(this);
	}

	/** Starts the server on 127.0.0.1:port over the data folder (made if missing). */
	public static StandInServer start(Path dataDir, int port) throws IOException {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		StandInServer s = new StandInServer(dataDir);
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("standin.keystore", "stubs/keystore.p12")))) {
			char[] pw = "standin".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			s.http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
			s.http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.start();
		s.log("stand-in server on https://127.0.0.1:" + port + " data " + dataDir.toAbsolutePath());
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public String lastCaptchaCode() {
		return lastCaptcha;
	}

	public String lastOtp() {
		return lastOtp;
	}

	// ---- accounts: email (lower case) = sha-256 of the password, OTP flag (1 = needs OTP), creation time

	private String[] account(String email) {
		String v = email == null ? null : accounts.getProperty(email.trim().toLowerCase());
		return v == null ? null : v.split(" ");
	}

	private boolean checkPassword(String email, String password) {
		return account(email) != null && password != null && account(email)[0].equals(sha(password));
	}

	/** Makes the account, or gives a known one this password and OTP flag. */
	public void addAccount(String email, String password, boolean otp) throws IOException {
		setAccount(email, sha(password), otp ? "1" : "0");
	}

	public void addAccount(String email, String password) throws IOException {
		addAccount(email, password, false);
	}

	private synchronized void setAccount(String email, String hash, String otp) throws IOException {
		String[] a = account(email);
		accounts.setProperty(email.trim().toLowerCase(), hash + " " + otp + " " + (a != null ? a[2] : System.currentTimeMillis()));
		try (OutputStream out = Files.newOutputStream(data.resolve("accounts.properties"))) {
			accounts.store(out, "stand-in accounts: email = sha-256 of password, OTP flag, created");
		}
		Files.createDirectories(storage.filesRoot(email));
		log("account " + email.trim().toLowerCase() + (otp.equals("1") ? " (OTP)" : ""));
	}

	/** Shown at sign-up and stored by the carrier sign-in: 30 days after the account was made. */
	private String expireDate(String email) {
		return LocalDate.ofEpochDay(Long.parseLong(account(email)[2]) / 86400000L + 30).toString();
	}

	private static String sha(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	String newId(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	// ---- dispatch

	private void handle(HttpExchange x) {
		String path = x.getRequestURI().getPath();
		try {
			Map<String, String> q = params(x.getRequestURI().getRawQuery());
			if (path.startsWith("/verifyImg"))
				captcha(x, q.getOrDefault("action", ""), q.get("id"), q.get("inputNum"));
			else if (path.startsWith("/UniService/"))
				uniService(x, path.substring(path.lastIndexOf('/') + 1));
			else if (path.startsWith("/s/"))
				storage.publicLink(x, path.substring(3), q);
			else if (path.equals("/api/version"))
				json(x, 200, Json.obj("Version", 1));
			else if (path.startsWith("/api/v1/"))
				api(x, path, q);
			else
				json(x, 404, error("NOT_FOUND"));
		} catch (Exception e) {
			log(x.getRequestMethod() + " " + path + " failed: " + e);
			e.printStackTrace();
			try {
				json(x, 500, error("SERVER_ERROR"));
			} catch (IOException ignored) {
				// the reply had begun
			}
		} finally {
			log(x.getRequestMethod() + " " + path + " " + x.getResponseCode());
			x.close();
		}
	}

	private void api(HttpExchange x, String path, Map<String, String> q) throws IOException {
		String name = path.substring(8), host = host(x), email;
		if (name.equals("sessiontoken")) {
			// the app's form: email, the password under a name of its own, service; the transfer
			// service's: loginName, realm, service and the password
			Map<String, String> f = params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			f.putAll(q);
			email = f.containsKey("email") ? f.get("email") : f.get("loginName");
			String password = null, token = newId(16);
			for (Map.Entry<String, String> e : f.entrySet())
				if (password == null && !LOGIN_KEYS.contains(e.getKey()))
					password = e.getValue();
			boolean ok = checkPassword(email, password);
			if (ok) {
				sessions.put(token, email.trim().toLowerCase());
				x.getResponseHeaders().add("Set-Cookie", "sid=" + token + "; Path=/");
			}
			json(x, 200, ok ? Json.obj("Status", "OK", "Code", "OK", "sessiontoken", token) : error(account(email) == null ? "NO_ACCOUNT" : "LOGIN_INVALID"));
		} else if (name.equals("hostforuser")) {
			String login = q.getOrDefault("loginname", "");
			json(x, 200, login.isEmpty() ? error("NO_LOGIN_NAME") : account(login) == null ? error("NOT_FOUND")
					: Json.obj("Status", "OK", "Code", "OK", "dc", host));
		} else if (name.matches("isorgotp|otptoken|otpverify")) {
			otp(x, name, decode(q.get("email")), decode(q.get("password")), decode(q.get("otp")));
		} else if ((email = user(x, q)) == null) {
			// the body of a refused upload is read, so the client gets the 401 and signs in again
			x.getRequestBody().transferTo(OutputStream.nullOutputStream());
			json(x, 401, error("UNAUTHORIZED"));
		} else if (name.equals("me")) {
			json(x, 200, Json.obj("id", ":user" + Storage.dirName(email), "uri", Storage.HOME, "http_host", host,
					"spaceUsage", storage.usage(email), "spaceQuota", QUOTA));
		} else if (name.matches("filesroot/?")) {
			json(x, 200, storage.rootListing());
		} else {
			storage.handle(x, email, path, q, host);
		}
	}

	/** The account of the session cookie "sid", or of the _auth parameter of a media link. */
	private String user(HttpExchange x, Map<String, String> q) {
		if (q.get("_auth") != null)
			return sessions.get(q.get("_auth"));
		for (String c : x.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()))
			for (String kv : c.split(";"))
				if (kv.trim().startsWith("sid=") && sessions.containsKey(kv.trim().substring(4)))
					return sessions.get(kv.trim().substring(4));
		return null;
	}

	// ---- one-time password: the query values arrive encoded twice; the caller shows its password

	private void otp(HttpExchange x, String step, String email, String password, String code) throws IOException {
		String[] sent = email == null ? null : otps.get(email.trim().toLowerCase());
		if (email == null || email.isEmpty() || !checkPassword(email, password)) {
			json(x, 200, error(email == null || email.isEmpty() ? "NO_EMAIL" : "LOGIN_INVALID"));
		} else if (step.equals("isorgotp")) {
			json(x, 200, Json.obj("Status", "OK", "Code", account(email)[1]));
		} else if (step.equals("otptoken")) {
			lastOtp = String.format("%06d", random.nextInt(1000000));
			otps.put(email.trim().toLowerCase(), new String[] { lastOtp, String.valueOf(System.currentTimeMillis() + 300000) });
			log("otp " + email.trim().toLowerCase() + " " + lastOtp);
			json(x, 200, Json.obj("Status", "OK", "Code", "send success"));
		} else {
			String err = sent == null || code == null || code.isEmpty() ? "otp is null"
					: System.currentTimeMillis() > Long.parseLong(sent[1]) ? "otp password expired" : !sent[0].equals(code.trim()) ? "otp is error" : null;
			if (err == null)
				otps.remove(email.trim().toLowerCase());
			json(x, 200, err != null ? error(err) : OK);
		}
	}

	// ---- captcha: a random 4-digit code drawn as seven-segment digits into a PNG, good until the
	// app loads a new picture (a new id): it keeps the picture after a failed sign-in step

	private void captcha(HttpExchange x, String action, String id, String typed) throws IOException {
		if (action.equals("getId")) {
			id = newId(8);
			lastCaptcha = String.format("%04d", random.nextInt(10000));
			captchas.put(id, lastCaptcha);
			log("captcha " + id + " " + lastCaptcha);
			send(x, 200, id.getBytes(StandardCharsets.UTF_8), "text/plain");
		} else if (action.equals("getImg") && id != null && captchas.containsKey(id)) {
			send(x, 200, captchaImage(captchas.get(id)), "image/png");
		} else if (action.equals("checkImg") && id != null) {
			String code = captchas.get(id);
			boolean ok = code != null && typed != null && code.equals(typed.trim());
			json(x, 200, Json.obj("ok", ok, "rsp", ok ? "ok" : code == null ? "captcha expired" : "wrong code"));
		} else {
			json(x, 404, error("NOT_FOUND"));
		}
	}

	private byte[] captchaImage(String code) throws IOException {
		int[] digits = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
		// segments a to g as x1, y1, x2, y2 in a 14 x 24 cell
		int[][] segments = { { 0, 0, 14, 0 }, { 14, 0, 14, 12 }, { 14, 12, 14, 24 }, { 0, 24, 14, 24 }, { 0, 12, 0, 24 },
				{ 0, 0, 0, 12 }, { 0, 12, 14, 12 } };
		BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xF2F2F2));
		g.fillRect(0, 0, 120, 40);
		for (int k = 0; k < 8; k++) {
			g.setColor(new Color(random.nextInt(0xFFFFFF)));
			g.drawLine(random.nextInt(120), random.nextInt(40), random.nextInt(120), random.nextInt(40));
		}
		g.setColor(new Color(0x303080));
		g.setStroke(new BasicStroke(3));
		for (int d = 0; d < code.length(); d++) {
			int x0 = 14 + d * 26, y0 = 7 + random.nextInt(4);
			for (int s = 0; s < 7; s++)
				if ((digits[code.charAt(d) - '0'] & 1 << s) != 0)
					g.drawLine(x0 + segments[s][0], y0 + segments[s][1], x0 + segments[s][2], y0 + segments[s][3]);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- account and licence host: POST {"<Call>Request":{...}}, reply {"<Call>Response":{"ReturnCode":..,"Response":{..}}}

	private void uniService(HttpExchange x, String call) throws IOException {
		Map<String, String> r = Json.pairs(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String email = String.valueOf(r.get(call.equals("CreateUser") ? "Email" : "Account")), key = newId(16),
				owner = authKeys.get(String.valueOf(r.get("AuthKey")));
		Object code = 95000505;
		Json.Raw reply = null;
		if (call.equals("GetToken") && r.get("APIKey") != null) {
			tokens.put(key, "");
			code = 0;
			reply = Json.obj("Token", key);
		} else if (call.equals("CreateUser")) {
			String password = other(r, USER_KEYS);
			code = r.get("Token") == null || tokens.remove(r.get("Token")) == null ? 96000002
					: !email.contains("@") || password == null || password.isEmpty() ? 96000003 : account(email) != null ? 96000004 : 0;
			if (code.equals(0)) {
				log("sign-up " + email.trim().toLowerCase() + " VID " + r.get("VID"));
				addAccount(email, password, false);
				reply = Json.obj("Email", email.trim().toLowerCase(), "ExpireDate", expireDate(email));
			}
		} else if (call.equals("GetAuthKey") && checkPassword(email, other(r, Collections.singletonList("Account")))) {
			authKeys.put(key, email.trim().toLowerCase());
			code = 0;
			reply = Json.obj("AuthKey", key, "AccountID", Storage.dirName(email));
		} else if (call.equals("RegisterWithExistAccount") && owner != null && Storage.dirName(owner).equals(r.get("AccountID"))) {
			code = 0;
			reply = Json.obj("LicenseStatus", "50", "BizType", "standin", "ServiceID", "7079", "ExpireDate", expireDate(owner));
		} else if (call.matches("GetLicense|SetLicense")) {
			code = "1"; // always refused, with a numeric code the app has no message for
		} else if (!call.matches("GetToken|GetAuthKey|RegisterWithExistAccount")) {
			json(x, 404, error("NOT_FOUND"));
			return;
		}
		json(x, 200, Json.obj(call + "Response", Json.obj("ReturnCode", code, "Response", reply)));
	}

	/** The value of the one key that is not among the known ones: the password. */
	private static String other(Map<String, String> r, List<String> known) {
		for (Map.Entry<String, String> e : r.entrySet())
			if (!known.contains(e.getKey()))
				return e.getValue();
		return null;
	}

	// ---- helpers

	static Json.Raw error(String code) {
		return Json.obj("Status", "Error", "Code", code);
	}

	/** The host (and port) the client used to reach this server. */
	static String host(HttpExchange x) {
		String h = x.getRequestHeaders().getFirst("Host");
		return h != null ? h : "127.0.0.1:" + x.getLocalAddress().getPort();
	}

	static Map<String, String> params(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : raw == null || raw.isEmpty() ? new String[0] : raw.split("&"))
			m.put(decode(kv.replaceAll("=.*", "")), kv.contains("=") ? decode(kv.substring(kv.indexOf('=') + 1)) : "");
		return m;
	}

	static String decode(String s) {
		return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static void json(HttpExchange x, int status, Object json) throws IOException {
		send(x, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	static void send(HttpExchange x, int status, byte[] body, String type) throws IOException {
		boolean head = x.getRequestMethod().equals("HEAD");
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head)
			x.getResponseBody().write(body);
	}

	synchronized void log(String line) {
		System.out.println(line);
		try {
			Files.write(data.resolve("server.log"), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (IOException ignored) {
			// stdout has it
		}
	}
}
