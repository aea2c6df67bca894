/*
 * Runs DataManager jobs against a com.sun.net.httpserver HttpServer on a free loopback port,
 * pointing ApiConstants at it for each test and restoring it afterwards. Each request is logged in
 * seen, its exchange and body are stored under "METHOD uri", and the test's Reply lambda chooses
 * the answer. Job results reach a Handler on the main looper, and await idles that looper until a
 * final message arrives. The tests then compare the requests the server saw with the code and
 * object the job reported.
 */
package com.evlalix.sync.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.api.FileEntry;
import com.evlalix.sync.api.HumyoFile;
import com.evlalix.sync.jni.ObscureData;
import com.evlalix.sync.service.FileService;
import com.evlalix.sync.transfer.TransferItem;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ValueUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DataManager jobs against a small plain-http server in the test: the status rules of the
 * requests, resumed uploads and the download cache.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerHttpTest {
	/**
	 * Last-Modified value sent with the partial file's HEAD answer.
	 */
	private static final String EPOCH = "Thu, 01 Jan 1970 00:00:00 GMT";

	private HttpServer server;
	/** Requests seen, as "METHOD path?query", and the headers and body of the last one of each. */
	private final List<String> seen = new ArrayList<>();
	/**
	 * Concurrent maps, because the server's handler thread writes them while the test thread
	 * reads; seen is a plain list and is guarded by synchronizing on it instead.
	 */
	private final Map<String, HttpExchange> last = new ConcurrentHashMap<>();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	/**
	 * Set by each test before it starts a job; the handler reads it on the server thread for every
	 * request.
	 */
	private Reply reply;
	private final List<Message> results = new ArrayList<>();
	/**
	 * Bound to the main looper, so messages arrive only when the test idles that looper, as await
	 * does.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copies the message, because the looper recycles the original once handleMessage
			// returns.
			results.add(Message.obtain(msg));
		}
	};
	/**
	 * The singleton is shared by every test in the JVM; setUp initialises it again each time.
	 */
	private DataManager data = DataManager.getInstance();
	private String savedScheme, savedHost;

	interface Reply {
		/** Answers "METHOD path?query" with a status, a body (or null) and header pairs. */
		Object[] to(String request, HttpExchange exchange);
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back when ApiConstants.host is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			// Read in full before answering, so the stored upload body is complete even when Reply
			// returns an error status.
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (seen) {
				seen.add(request);
			}
			last.put(request, exchange);
			bodies.put(request, body);
			// If Reply throws, sendResponseHeaders and close are skipped and the request gets no
			// answer; the transfer test uses this to drop its first PUT.
			Object[] answer = reply.to(request, exchange);
			// Entries after the first two are header pairs: {200, null, "ETag", "x"} adds one ETag
			// header.
			for (int i = 2; i < answer.length; i += 2)
				exchange.getResponseHeaders().add((String) answer[i], (String) answer[i + 1]);
			byte[] out = answer[1] == null ? null : ((String) answer[1]).getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body, as needed for HEAD, 304 and the
			// bodiless error answers.
			exchange.sendResponseHeaders((Integer) answer[0], out == null ? -1 : out.length);
			if (out != null)
				exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();

		// Saved so that tearDown can restore the static URLs other tests use.
		savedScheme = ApiConstants.defaultScheme;
		savedHost = ApiConstants.host;
		// The scheme ValueUtils gives as secondary is used, because this server is a plain
		// HttpServer without TLS.
		ApiConstants.defaultScheme = ValueUtils.SchemeHolder.getSecondaryScheme() + "://";
		ApiConstants.host = "127.0.0.1:" + server.getAddress().getPort();
		// refreshUrls runs after both fields are set; tearDown calls it again after restoring
		// them.
		ApiConstants.refreshUrls();

		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives the mounted external storage 100000 blocks, all free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		PrefsStore.init(context);
		PrefsStore.setCachedKey(new ObscureData().sharedFileKeyFromJNI());
		// A stored account and password let a 401 be followed by POST /api/v1/sessiontoken, as
		// statusRules expects.
		PrefsStore.setAccount("user@storage.example");
		PrefsStore.setPassword("secret");
		HttpManager.init(context);
		data.init(context);
		// Every job's result is posted to handler from here on.
		data.setResultHandler(handler);
	}

	@After
	public void tearDown() {
		server.stop(0);
		ApiConstants.defaultScheme = savedScheme;
		ApiConstants.host = savedHost;
		ApiConstants.refreshUrls();
	}

	/** Waits for the job's result, skipping progress messages, and checks its code. */
	private TaskResult await(int code) throws InterruptedException {
		// Up to 1000 rounds of idling the main looper and sleeping 10 ms, so roughly ten seconds
		// plus the time spent handling messages.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			while (!results.isEmpty()) {
				Message msg = results.remove(0);
				// Messages with what 5, 10, 11 or 1005 are passed over; any other code ends the
				// wait, so a wrong result fails at assertEquals instead of timing out.
				if (msg.what != 5 && msg.what != 10 && msg.what != 11 && msg.what != 1005) {
					assertEquals(code, msg.what);
					return (TaskResult) msg.obj;
				}
			}
			// Sleeping gives the job's thread and the server time to run before the next idle.
			Thread.sleep(10);
		}
		fail("no result");
		return null;
	}

	private int count(String request) {
		synchronized (seen) {
			// Synchronized because the server thread appends to seen while this counts it.
			return (int) seen.stream().filter(request::equals).count();
		}
	}

	private static FileEntry node(String url) {
		FileEntry node = new FileEntry();
		node.setUrl(url);
		return node;
	}

	@Test
	public void statusRules() throws Exception {
		// A one-element array lets the lambda count listing calls: the first answer is 401, and
		// every later one is the listing.
		int[] listed = {0};
		reply = (request, exchange) -> {
			if (request.equals("POST /api/v1/sessiontoken"))
				return new Object[] {200, "{\"Status\":\"OK\",\"Code\":\"OK\",\"sessiontoken\":\"T\"}"};
			if (request.equals("GET /api/v1/f/?page=1"))
				return ++listed[0] == 1 ? new Object[] {401, null}
						: new Object[] {200, "{\"uri\":\"/api/v1/f/\",\"pages\":4,\"page\":1,\"node\":[]}"};
			if (request.startsWith("GET /api/v1/locked/"))
				return new Object[] {401, null};
			if (request.startsWith("GET /api/v1/expired/"))
				return new Object[] {402, null};
			// Any other request gets 200 with a JSON Status and Code; a path containing "taken" or
			// "gone" gets the NAME_TAKEN or NOT_FOUND error code.
			String code = request.contains("taken") ? "NAME_TAKEN" : request.contains("gone") ? "NOT_FOUND" : "OK";
			return new Object[] {200, "{\"Status\":\"" + (code.equals("OK") ? "OK" : "Error") + "\",\"Code\":\"" + code + "\"}"};
		};

		// 401 signs in once and sends the same request again
		data.listDir(node("/api/v1/f/"), 1, null, true);
		// A page count of 4 can only come from the second answer, so this proves the job used the
		// retried request's reply.
		assertEquals(4, ((HumyoFile) await(3).getResultObject()).getPageCount());
		assertEquals(2, count("GET /api/v1/f/?page=1"));
		assertEquals(1, count("POST /api/v1/sessiontoken"));
		// a second 401 goes back to the job, which reports it as 51
		data.listDir(node("/api/v1/locked/"), 1, null, true);
		// The locked path is asked twice and a second token is fetched, bringing the totals to
		// two; a 401 on the retry is not retried again.
		await(51);
		assertEquals(2, count("GET /api/v1/locked/?page=1"));
		assertEquals(2, count("POST /api/v1/sessiontoken"));
		// 402 is an expired account
		data.listDir(node("/api/v1/expired/"), 1, null, true);
		await(10018);

		HumyoFile parent = new HumyoFile();
		parent.setPath("/api/v1/f/");
		// With HTTP 200 in every case, both jobs take their result from the JSON Code: NAME_TAKEN
		// gives 10013 and NOT_FOUND gives 10014.
		data.createFolder(parent, "taken");
		await(10013);
		data.createFolder(parent, "gone");
		await(10014);
		data.recycleBinDelete(node("/api/v1/bin/taken"));
		await(10013);
		data.recycleBinDelete(node("/api/v1/bin/gone"));
		await(10014);
	}

	@Test
	public void uploadStartsAtZeroAndResumesAtTheStoredLength() throws Exception {
		// Ten bytes, so the offsets are easy to trace.
		File local = File.createTempFile("upload", ".txt");
		Files.write(local.toPath(), "0123456789".getBytes("UTF-8"));
		reply = (request, exchange) -> {
			if (request.equals("HEAD /api/v1/f/part.txt"))
				return new Object[] {200, null, "Last-Modified", EPOCH, "Content-Length", "4"};
			if (request.startsWith("HEAD "))
				return new Object[] {404, null};
			return new Object[] {201, null};
		};
		// Called for the upload folder before either upload starts, as MainTest does before saving
		// an upload record.
		DataManager.setUploadKeys("/api/v1/f/");

		data.uploadFile(local.getPath(), "/api/v1/f/", "new.txt", false, null);
		await(12);
		// The HEAD for new.txt got 404, so the whole file goes in one PUT with no Content-Range.
		assertNull(last.get("PUT /api/v1/f/new.txt").getRequestHeaders().getFirst("Content-Range"));
		assertArrayEquals("0123456789".getBytes("UTF-8"), bodies.get("PUT /api/v1/f/new.txt"));

		DataManager.ResumeTask resume = new DataManager.ResumeTask();
		resume.localPath = local.getPath();
		// A full URL built from baseUrl, unlike uploadFile's folder and name.
		resume.remotePath = ApiConstants.baseUrl + "/api/v1/f/part.txt";
		data.resumeUpload(resume, null);
		await(12);
		// 4 bytes stored out of 10, so the rest is bytes 4 to 9 with the total given as '*', and
		// the body is the last six bytes.
		assertEquals("bytes 4-9/*", last.get("PUT /api/v1/f/part.txt").getRequestHeaders().getFirst("Content-Range"));
		assertArrayEquals("456789".getBytes("UTF-8"), bodies.get("PUT /api/v1/f/part.txt"));
	}

	@Test
	public void transferUploadTriesAgainAfterAnUnansweredRequest() throws Exception {
		File local = File.createTempFile("upload", ".txt");
		Files.write(local.toPath(), "0123456789".getBytes("UTF-8"));
		// the first PUT is closed unanswered, and the client cannot send its stream again itself
		reply = (request, exchange) -> {
			// count already includes the current request, because seen is appended before Reply
			// runs, so only the first PUT throws.
			if (request.startsWith("PUT ") && count(request) == 1)
				throw new IllegalStateException("connection dropped");
			return new Object[] {request.startsWith("HEAD ") ? 404 : 201, null};
		};
		TransferItem item = new TransferItem();
		item.name = "new.txt";
		item.source = local.getPath();
		item.fileType = "default";
		item.destination = ApiConstants.baseUrl + "/api/v1/f/";
		// A mutable ArrayList, because putParcelableArrayListExtra takes an ArrayList.
		ArrayList<TransferItem> items = new ArrayList<>(List.of(item));
		FileService service = Robolectric.buildService(FileService.class).create().get();
		service.startUpload(new Intent().putParcelableArrayListExtra("SelectItems", items));
		// Polls up to 1500 times, 10 ms apart, for the second PUT, idling the main looper each
		// round for FileService's posted work.
		for (int i = 0; i < 1500 && count("PUT /api/v1/f/new.txt") < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// bodies holds only the last PUT, so this shows the retry sent all ten bytes again from
		// the start.
		assertArrayEquals("0123456789".getBytes("UTF-8"), bodies.get("PUT /api/v1/f/new.txt"));
		assertEquals(2, count("PUT /api/v1/f/new.txt"));
	}

	@Test
	public void downloadReusesTheCachedFileOn304() throws Exception {
		reply = (request, exchange) -> {
			// The first HEAD has no If-None-Match and gets ETag "v1"; the second download sends
			// that tag back and gets 304.
			if (request.startsWith("HEAD ") && "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
				return new Object[] {304, null};
			if (request.startsWith("HEAD "))
				return new Object[] {200, null, "ETag", "\"v1\"", "Last-Modified", "Mon, 01 Jan 2024 10:00:00 GMT",
						"Content-Length", "5"};
			return new Object[] {200, "hello", "ETag", "\"v1\""};
		};
		FileEntry file = node("/api/v1/f/a.bin");

		data.downloadNode(file, true, false, null);
		// CachedFile gives the path of the downloaded copy in the cache.
		String path = ((DataManager.CachedFile) await(6).getResultObject()).getPath();
		assertEquals("hello", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));

		data.downloadNode(file, true, false, null);
		// Same path and one GET in total: after the 304 the job reused the cached file instead of
		// downloading it again.
		assertEquals(path, ((DataManager.CachedFile) await(6).getResultObject()).getPath());
		assertEquals(2, count("HEAD /api/v1/f/a.bin"));
		assertEquals(1, count("GET /api/v1/f/a.bin"));
		assertEquals("hello", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
	}
}
