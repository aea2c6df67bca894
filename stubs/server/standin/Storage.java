package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.regex.*;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static standin.StandInServer.*;

/**
 * The stand-in server's file side: each account's folders and files under files/<account>/, its
 * recycle bin under bin/<account>/<deletion id>/ (<deletion id>.origin names the folder an item
 * came from), share links in links.properties. A file whose modification time is the epoch is a
 * partial upload: HEAD reports it with an epoch Last-Modified, listings leave it out.
 */
final class Storage {
	static final String API = "/api/v1/", HOME = "/api/v1/nobinroot/", LINK = "/api/v1/:link:";
	/** The home under its three names, then the recycle bin under its two. */
	private static final String[] ROOTS = { "/api/v1/nobinroot", "/api/v1/:home:rootfolder", "/api/v1/:home:pairfolders",
			"/api/v1/recyclebinv2", "/api/v1/recyclebin" };
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC),
			SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
	private static final Pattern RANGE = Pattern.compile("bytes[ =](\\d+)-(\\d+)/(\\d+|\\*)");
	private static final Map<String, String> ICONS = new HashMap<>();

	static {
		// the icon names the app draws
		for (String group : ("image:jpg,jpeg,png,gif,bmp,webp;audio:mp3,wav,ogg,m4a,aac,amr;video:mp4,3gp,avi,mov,mkv,webm;"
				+ "text:txt,csv,log,md;webpage:html,htm;microsoftworddocument:doc,docx;microsoftexcelworkbook:xls,xlsx;"
				+ "microsoftpowerpointpresentation:ppt,pptx;pdfdocument:pdf;archive:zip,rar,7z,gz,tar;executable:exe,apk").split(";"))
			for (String ext : group.split(":")[1].split(","))
				ICONS.put(ext, group.split(":")[0]);
	}

	/** A file or folder: the uri prefix it is listed under, the folder that stands for, the path below ("" for that folder). */
	record Node(String prefix, Path base, String rel) {
		boolean inBin() {
			return !prefix.equals(HOME);
		}

		Path file() {
			return rel.isEmpty() ? base : base.resolve(rel);
		}

		boolean dir() {
			return Files.isDirectory(file());
		}

		String name() {
			return rel.substring(rel.lastIndexOf('/') + 1);
		}

		Node child(String name) {
			return new Node(prefix, base, rel.isEmpty() ? name : rel + "/" + name);
		}

		/** The items of the bin sit one folder down, in their deletion id folder. */
		Node parent() {
			int cut = inBin() && rel.lastIndexOf('/') == rel.indexOf('/') ? -1 : rel.lastIndexOf('/');
			return new Node(prefix, base, cut < 0 ? "" : rel.substring(0, cut));
		}

		String uri() {
			StringBuilder b = new StringBuilder(prefix);
			for (String s : rel.isEmpty() ? new String[0] : rel.split("/"))
				b.append(URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20")).append('/');
			return rel.isEmpty() || dir() ? b.toString() : b.substring(0, b.length() - 1);
		}

		String id() {
			return "n" + Integer.toHexString((prefix + rel).hashCode());
		}
	}

	private final StandInServer srv;
	private final Properties links = new Properties();
	/** The upload each file being written belongs to (the last one begun). */
	private final Map<Path, Object> uploads = new java.util.concurrent.ConcurrentHashMap<>();
	private final Path linksFile;

	Storage(StandInServer srv) throws IOException {
		this.srv = srv;
		linksFile = srv.data.resolve("links.properties");
		if (Files.exists(linksFile))
			try (InputStream in = Files.newInputStream(linksFile)) {
				links.load(in);
			}
	}

	static String dirName(String email) {
		return email.trim().toLowerCase().replaceAll("[^a-z0-9@._-]", "_");
	}

	Path filesRoot(String email) {
		return srv.data.resolve("files").resolve(dirName(email));
	}

	private Path binRoot(String email) {
		return srv.data.resolve("bin").resolve(dirName(email));
	}

	/** The node a request path names, or null; ".." is refused. */
	private Node node(String email, String path) {
		for (String root : ROOTS)
			if (path.equals(root) || path.startsWith(root + "/")) {
				boolean bin = root.contains("recyclebin");
				String rel = "";
				for (String s : path.substring(root.length()).split("/")) {
					if (s.equals(".") || s.equals(".."))
						return null;
					rel += s.isEmpty() ? "" : (rel.isEmpty() ? "" : "/") + s;
				}
				return new Node(bin ? root + "/" : HOME, bin ? binRoot(email) : filesRoot(email), rel);
			}
		return null;
	}

	/** Every authenticated request under /api/v1/ that names a folder, file or share link. */
	void handle(HttpExchange x, String email, String path, Map<String, String> q, String host) throws IOException {
		String m = x.getRequestMethod(), action = m.equals("POST") ? q.getOrDefault("action", "") : m;
		if (path.startsWith(LINK)) {
			link(x, email, path.substring(LINK.length()), action, host);
			return;
		}
		Node n = node(email, path);
		Files.createDirectories(filesRoot(email));
		Files.createDirectories(binRoot(email));
		// a bare deletion id folder of the bin is no node of its own
		if (n == null || !Files.exists(n.file()) && !m.equals("PUT") || n.inBin() && !n.rel.isEmpty() && !n.rel.contains("/")) {
			drain(x);
			json(x, 404, error("NOT_FOUND"));
		} else if (m.equals("GET") || m.equals("HEAD")) {
			String view = q.getOrDefault("view", ""), ext = ext(n.name()).toUpperCase(Locale.ROOT);
			if (q.containsKey("Columns") || q.containsKey("columns"))
				json(x, 200, entry(email, n, host, true));
			else if (n.dir())
				json(x, 200, listing(email, n, Math.max(1, Integer.parseInt(q.getOrDefault("page", "1"))), q.get("q"), host));
			else if (view.equals("formats"))
				json(x, 200, Json.obj("node", Json.arr(Json.obj("format", ext.isEmpty() ? "FILE" : ext, "dataURI", "https://" + host + n.uri()))));
			else if (!view.equals("thumb") || !thumb(x, n.file()))
				download(x, n.file());
		} else if (m.equals("PUT")) {
			put(x, email, n);
		} else if (m.equals("MOVE")) {
			move(x, email, n);
		} else if (action.equals("DELETE") || action.equals("Delete")) {
			if (n.rel.isEmpty()) {
				json(x, 403, error("PERMISSION_DENIED"));
				return;
			}
			delete(email, n);
			if (m.equals("DELETE"))
				x.sendResponseHeaders(204, -1);
			else
				json(x, 200, OK);
		} else if (action.equals("Create") && "link".equals(q.get("entity"))) {
			share(x, email, n, q.get("password"), q.getOrDefault("expires", ""));
		} else if (action.equals("Create")) {
			Node c = n.child(q.getOrDefault("name", "").trim());
			Json.Raw refused = n.inBin() || !n.dir() ? error("PERMISSION_DENIED")
					: c.name().isEmpty() || c.name().matches("\\.\\.?") || q.get("name").contains("/") ? error("INVALID_NAME")
					: Files.exists(c.file()) ? error("NAME_TAKEN") : null;
			if (refused == null)
				Files.createDirectory(c.file());
			json(x, 200, refused != null ? refused : Json.obj("Status", "OK", "Code", "OK", "added", Json.arr(Json.obj("uri", c.uri()))));
		} else if (action.equals("Update")) {
			String type = q.getOrDefault("updateType", "");
			json(x, 200, !n.inBin() ? error("PERMISSION_DENIED") : type.equals("empty") ? emptyBin(email)
					: type.equals("restore") && !n.rel.isEmpty() ? restore(email, n) : error("INVALID_PARAMETER"));
		} else {
			json(x, 405, error("METHOD_NOT_ALLOWED"));
		}
	}

	// ---- listings

	/** The root of the file spaces: the account's home and its recycle bin. */
	String rootListing() {
		return Json.obj("name", "Files", "uri", API + "filesroot/", "parent", "null", "items", 2, "page", 1, "pages", 1,
				"id", ":files:root", "icon", "folder", "searchId", "nobinroot/", "actions", actions("listDir"),
				"node", Json.arr(Json.obj("name", "My Files", "id", ":home:rootfolder", "container", "1", "uri", HOME, "icon", "folder",
						"actions", actions("listDir", "newFolder", "newFile")),
						Json.obj("name", "Recycle Bin", "id", "recyclebin", "container", "1", "uri", ROOTS[3] + "/", "icon", "recyclebins",
								"actions", actions("listDir", "empty")))).text;
	}

	/** One page (100 entries) of a folder, or of the matches of a search below it. */
	private String listing(String email, Node n, int page, String query, String host) throws IOException {
		List<Node> kids = query == null ? children(n) : search(n, query.toLowerCase(Locale.ROOT));
		kids.sort(Comparator.comparing((Node c) -> !c.dir()).thenComparing(c -> c.name().toLowerCase(Locale.ROOT)));
		List<Object> nodes = new ArrayList<>();
		for (Node c : kids.subList(Math.min((page - 1) * 100, kids.size()), Math.min(page * 100, kids.size())))
			nodes.add(entry(email, c, host, false));
		boolean root = n.rel.isEmpty();
		return Json.obj("name", html(root ? n.inBin() ? "Recycle Bin" : "My Files" : n.name()), "uri", n.uri(),
				"parent", root ? n.inBin() ? n.uri() : "null" : n.parent().uri(), "items", kids.size(), "page", page, "pages", Math.max(1, (kids.size() + 99) / 100),
				"id", root ? n.inBin() ? "recyclebin" : ":home:rootfolder" : n.id(), "icon", root && n.inBin() ? "recyclebin" : "folder",
				"searchId", n.uri().substring(API.length()),
				"actions", n.inBin() ? actions("listDir", root ? "empty" : null)
						: actions("listDir", "newFolder", "newFile", root ? null : "rename", root ? null : "erase", root ? null : "link", root ? null : "moveCopy"),
				"node", Json.arr(nodes.toArray())).text;
	}

	/** A child of a listing; with columns, the node itself as get-node asks for it. */
	private Json.Raw entry(String email, Node c, String host, boolean columns) throws IOException {
		Path f = c.file();
		boolean dir = Files.isDirectory(f);
		String uri = c.uri(), icon = dir ? "folder" : ICONS.getOrDefault(ext(c.name()).toLowerCase(Locale.ROOT), "default");
		String link = c.inBin() ? null : linkOf(email, c.rel);
		String[] l = columns ? link(link) : null;
		long[] tree = columns ? tree(f) : null;
		return Json.obj("name", html(c.rel.isEmpty() ? "My Files" : c.name()), "id", c.id(), "container", dir ? "1" : "0", "uri", uri,
				"icon", icon, "displaySize", dir ? null : size(Files.size(f)), "displayModified", SHOWN.format(Files.getLastModifiedTime(f).toInstant()),
				"thumb", icon.equals("image") ? "https://" + host + uri + "?view=thumb" : null,
				"formatsURI", dir ? null : uri + "?view=formats", "sharingURI", c.inBin() ? null : uri,
				"sharingData", link == null ? null : Json.obj("node", Json.arr(Json.obj("icon", "public", "id", ":link:" + link))).text,
				"overlays", c.inBin() ? Json.arr("recycle") : link != null ? Json.arr("shared") : null,
				"actions", c.inBin() ? actions("restore", "erase", dir ? "listDir" : "download")
						: actions(dir ? "listDir" : "download", dir ? "newFolder" : "open", dir ? "newFile" : icon.equals("image") ? "view"
								: icon.matches("audio|video") ? "play" : null, "rename", "erase", "link", "moveCopy"),
				"parent", !columns ? null : c.rel.isEmpty() ? "null" : c.parent().uri(),
				"humyotreesize", columns ? tree[0] : null, "humyotreefiles", columns ? tree[1] : null,
				"isPasswordProtected", columns ? l != null && !l[2].isEmpty() ? 1 : 0 : null,
				"expires", columns ? l == null || l[3].isEmpty() ? 0 : Long.parseLong(l[3]) : null);
	}

	private List<Node> children(Node n) throws IOException {
		List<Node> out = new ArrayList<>();
		if (Files.isDirectory(n.file()))
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(n.file())) {
				for (Path p : ds)
					if (n.inBin() && n.rel.isEmpty() && Files.isDirectory(p))
						out.addAll(children(n.child(p.getFileName().toString())));
					else if (!(n.inBin() && n.rel.isEmpty()) && !partial(p))
						out.add(n.child(p.getFileName().toString()));
			}
		return out;
	}

	private List<Node> search(Node n, String query) throws IOException {
		List<Node> out = new ArrayList<>();
		for (Node c : children(n)) {
			if (c.name().toLowerCase(Locale.ROOT).contains(query))
				out.add(c);
			if (c.dir())
				out.addAll(search(c, query));
		}
		return out;
	}

	private static Json.Raw actions(String... names) {
		Object[] l = new Object[names.length];
		for (int k = 0; k < names.length; k++)
			l[k] = names[k] == null ? null : Json.obj("id", names[k]);
		return Json.arr(l);
	}

	// ---- file content

	private void download(HttpExchange x, Path f) throws IOException {
		long size = Files.size(f), time = Files.getLastModifiedTime(f).toMillis();
		String etag = "\"" + Long.toHexString(size) + "-" + Long.toHexString(time) + "\"";
		String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
		x.getResponseHeaders().set("ETag", etag);
		x.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(time)));
		x.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		if (etag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) {
			x.sendResponseHeaders(304, -1);
		} else if (x.getRequestMethod().equals("HEAD")) {
			x.getResponseHeaders().set("Content-Length", String.valueOf(size));
			x.sendResponseHeaders(200, -1);
		} else {
			x.sendResponseHeaders(200, size == 0 ? -1 : size);
			Files.copy(f, x.getResponseBody());
		}
	}

	/** The image scaled to fit 160 x 160 as JPEG; false if ImageIO cannot read it. */
	private boolean thumb(HttpExchange x, Path f) throws IOException {
		BufferedImage src;
		try {
			src = ImageIO.read(f.toFile());
		} catch (IOException | RuntimeException e) {
			src = null;
		}
		if (src == null)
			return false;
		double s = Math.min(1.0, 160.0 / Math.max(src.getWidth(), src.getHeight()));
		int w = Math.max(1, (int) Math.round(src.getWidth() * s)), h = Math.max(1, (int) Math.round(src.getHeight() * s));
		BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = t.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(t, "jpg", out);
		send(x, 200, out.toByteArray(), "image/jpeg");
		return true;
	}

	/** PUT: the whole file, or with Content-Range "bytes a-b/total" (or "/*") the bytes from a on. */
	private void put(HttpExchange x, String email, Node n) throws IOException {
		Path f = n.file();
		String range = x.getRequestHeaders().getFirst("Content-Range"), length = x.getRequestHeaders().getFirst("Content-Length");
		Matcher r = RANGE.matcher(range == null ? "bytes 0-0/*" : range.trim());
		if (!n.inBin() && !n.rel.isEmpty() && !Files.exists(f.getParent()) && "1".equals(x.getRequestHeaders().getFirst("X-Humyo-Create-Dirs")))
			try {
				Files.createDirectories(f.getParent());
			} catch (IOException e) {
				// a file stands where a folder is needed: 409 below
			}
		boolean existed = Files.exists(f);
		int refuse = n.inBin() ? 403 : n.rel.isEmpty() || Files.isDirectory(f) || !Files.isDirectory(f.getParent()) ? 409 : !r.matches() ? 400
				: Long.parseLong(r.group(1)) > (existed ? Files.size(f) : 0) ? 416
				: length != null && usage(email) + Long.parseLong(length) > QUOTA ? 507 : 0;
		if (refuse != 0) {
			drain(x);
			json(x, refuse, error(refuse == 507 ? "QUOTA_EXCEEDED" : "CONFLICT"));
			return;
		}
		// the file is this upload's until another one to it begins: only the last marks it (partial or done)
		Object upload = new Object();
		uploads.put(f, upload);
		try (FileChannel ch = FileChannel.open(f, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			ch.truncate(Long.parseLong(r.group(1)));
			ch.position(Long.parseLong(r.group(1)));
			byte[] buf = new byte[65536];
			for (int k; uploads.get(f) == upload && (k = x.getRequestBody().read(buf)) > 0;)
				ch.write(ByteBuffer.wrap(buf, 0, k));
		} catch (IOException e) {
			if (uploads.remove(f, upload))
				Files.setLastModifiedTime(f, FileTime.fromMillis(0));
			srv.log("partial upload " + n.rel + " (" + Files.size(f) + " bytes): " + e.getMessage());
			return;
		}
		boolean done = r.group(3).equals("*") || Files.size(f) >= Long.parseLong(r.group(3));
		if (uploads.remove(f, upload))
			Files.setLastModifiedTime(f, FileTime.fromMillis(done ? System.currentTimeMillis() : 0));
		x.sendResponseHeaders(existed ? 200 : 201, -1);
	}

	// ---- changes

	/** MOVE to the Destination URL; with "Overwrite: F" an existing target gives 412. */
	private void move(HttpExchange x, String email, Node n) throws IOException {
		Node t;
		try {
			t = node(email, new URI(x.getRequestHeaders().getFirst("Destination")).getPath());
		} catch (URISyntaxException | NullPointerException e) {
			t = null;
		}
		if (t == null) {
			json(x, 400, error("INVALID_DESTINATION"));
		} else if (n.inBin() || t.inBin() || n.rel.isEmpty() || t.rel.isEmpty() || t.rel.startsWith(n.rel + "/")) {
			json(x, 403, error("PERMISSION_DENIED"));
		} else if (!Files.isDirectory(t.file().getParent())) {
			json(x, 409, error("CONFLICT"));
		} else if (Files.exists(t.file()) && (!"T".equalsIgnoreCase(x.getRequestHeaders().getFirst("Overwrite")) || t.rel.equals(n.rel))) {
			json(x, 412, error("NAME_TAKEN"));
		} else {
			if (Files.exists(t.file()))
				delete(email, t);
			Files.move(n.file(), t.file());
			relink(email, n.rel, t.rel);
			x.sendResponseHeaders(201, -1);
		}
	}

	/** A partial upload or an item of the bin goes for good; anything else moves to the bin. */
	private void delete(String email, Node n) throws IOException {
		if (n.inBin() || partial(n.file())) {
			removeTree(n.file());
			if (n.inBin())
				tidyBin(n);
		} else {
			String id = System.currentTimeMillis() + "-" + srv.newId(3);
			Files.write(binRoot(email).resolve(id + ".origin"), n.parent().rel.getBytes(StandardCharsets.UTF_8));
			Files.move(n.file(), Files.createDirectories(binRoot(email).resolve(id)).resolve(n.name()));
			relink(email, n.rel, null);
		}
	}

	/** Back to the folder it was deleted from, which is made again if need be. */
	private Json.Raw restore(String email, Node n) throws IOException {
		String[] seg = n.rel.split("/", 2);
		Path origin = n.base.resolve(seg[0] + ".origin");
		String parent = Files.exists(origin) ? Files.readString(origin) : "";
		Path t = filesRoot(email).resolve(parent.isEmpty() ? seg[1] : parent + "/" + seg[1]);
		if (Files.exists(t))
			return error("NAME_TAKEN");
		Files.createDirectories(t.getParent());
		Files.move(n.file(), t);
		tidyBin(n);
		return OK;
	}

	private Json.Raw emptyBin(String email) throws IOException {
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(binRoot(email))) {
			for (Path p : ds)
				removeTree(p);
		}
		return OK;
	}

	/** Drops a deletion id folder (and its .origin) once nothing is left in it. */
	private static void tidyBin(Node n) throws IOException {
		Path d = n.base.resolve(n.rel.split("/")[0]);
		try (Stream<Path> s = Files.list(d)) {
			if (s.findAny().isPresent())
				return;
		}
		Files.delete(d);
		Files.deleteIfExists(n.base.resolve(d.getFileName() + ".origin"));
	}

	// ---- share links: id = email, path, password, expiry (epoch seconds, or empty) separated by tabs

	private synchronized void share(HttpExchange x, String email, Node n, String password, String expires) throws IOException {
		String id = linkOf(email, n.rel), added = id == null ? "added" : "updated";
		if (n.inBin() || n.rel.isEmpty() || !expires.matches("\\d*")) {
			json(x, 200, error(expires.matches("\\d*") ? "PERMISSION_DENIED" : "INVALID_PARAMETER"));
			return;
		}
		// no password parameter keeps the link's password
		password = password != null ? password : id == null ? "" : link(id)[2];
		id = id == null ? srv.newId(6) : id;
		links.setProperty(id, email + "\t" + n.rel + "\t" + password + "\t" + expires);
		saveLinks();
		json(x, 200, Json.obj("Status", "OK", "Code", "OK", added, Json.arr(Json.obj("uri", LINK + id))));
	}

	private synchronized void link(HttpExchange x, String email, String id, String action, String host) throws IOException {
		String[] l = link(id);
		if (l == null || !l[0].equals(email)) {
			json(x, 404, error("ENTITY_NOT_FOUND"));
		} else if (action.equals("Delete")) {
			links.remove(id);
			saveLinks();
			json(x, 200, OK);
		} else if (action.equals("GET") || action.equals("HEAD")) {
			json(x, 200, Json.obj("uri", LINK + id, "shareLinkUri", "https://" + host + "/s/" + id,
					"isPasswordProtected", l[2].isEmpty() ? 0 : 1,
					"expires", l[3].isEmpty() ? 0 : Long.parseLong(l[3])));
		} else {
			json(x, 405, error("METHOD_NOT_ALLOWED"));
		}
	}

	/** The public side of a share link: the file, or the names in the folder, one a line. */
	void publicLink(HttpExchange x, String id, Map<String, String> q) throws IOException {
		String[] l = link(id);
		Path f = l == null ? null : filesRoot(l[0]).resolve(l[1]);
		int status = f == null || !Files.exists(f) ? 404 : !l[3].isEmpty() && System.currentTimeMillis() / 1000 > Long.parseLong(l[3]) ? 410
				: !l[2].isEmpty() && !l[2].equals(q.get("password")) ? 403 : 200;
		if (status == 200 && !Files.isDirectory(f)) {
			download(x, f);
			return;
		}
		StringBuilder b = new StringBuilder(status == 404 ? "no such link\n" : status == 410 ? "link expired\n" : status == 403 ? "password required\n" : "");
		if (status == 200)
			try (Stream<Path> s = Files.list(f)) {
				s.map(p -> p.getFileName() + (Files.isDirectory(p) ? "/\n" : "\n")).sorted().forEach(b::append);
			}
		send(x, status, b.toString().getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	private String[] link(String id) {
		String v = id == null ? null : links.getProperty(id);
		return v == null ? null : v.split("\t", -1);
	}

	private synchronized String linkOf(String email, String rel) {
		for (String id : links.stringPropertyNames())
			if (link(id)[0].equals(email) && link(id)[1].equals(rel))
				return id;
		return null;
	}

	/** Links to from or below it follow it to to, or are dropped when to is null. */
	private synchronized void relink(String email, String from, String to) throws IOException {
		for (String id : links.stringPropertyNames()) {
			String[] l = link(id);
			if (l[0].equals(email) && (l[1].equals(from) || l[1].startsWith(from + "/"))) {
				if (to == null)
					links.remove(id);
				else
					links.setProperty(id, String.join("\t", l[0], to + l[1].substring(from.length()), l[2], l[3]));
			}
		}
		saveLinks();
	}

	private void saveLinks() throws IOException {
		try (OutputStream out = Files.newOutputStream(linksFile)) {
			links.store(out, "stand-in share links: id = email, path, password, expires");
		}
	}

	// ---- helpers

	long usage(String email) throws IOException {
		return tree(filesRoot(email))[0] + tree(binRoot(email))[0];
	}

	/** Total size and number of the files below p. */
	private static long[] tree(Path p) throws IOException {
		long[] t = new long[2];
		if (Files.exists(p))
			try (Stream<Path> s = Files.walk(p)) {
				s.filter(Files::isRegularFile).forEach(f -> {
					t[0] += f.toFile().length();
					t[1]++;
				});
			}
		return t;
	}

	private static void removeTree(Path p) throws IOException {
		try (Stream<Path> s = Files.walk(p)) {
			for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(f);
		}
	}

	private static boolean partial(Path p) throws IOException {
		return Files.isRegularFile(p) && Files.getLastModifiedTime(p).toMillis() == 0;
	}

	private static void drain(HttpExchange x) throws IOException {
		x.getRequestBody().transferTo(OutputStream.nullOutputStream());
	}

	private static String ext(String name) {
		return name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	private static String size(long n) {
		int k = 0;
		double v = n;
		for (; v >= 1024 && k < 4; k++)
			v /= 1024;
		return k == 0 ? n + " B" : String.format(Locale.US, "%.1f %cB", v, "KMGT".charAt(k - 1));
	}
}
