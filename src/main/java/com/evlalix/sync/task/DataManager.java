/*
 * Turns UI requests into background network jobs and serves folder listings and files from local
 * caches. Most public request methods build a URL from ApiConstants.baseUrl and create a task
 * under a fresh four-character job id. startJob then registers the task's request in the HumyoApi
 * request registry under that id and runs the task on a daemon thread. Results go to the handler
 * given to the task, usually the shared static resultHandler. Cache lookups and upload-resume
 * records need cacheManager and prefs, so init must run before any method that uses them.
 */
package com.evlalix.sync.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.evlalix.sync.api.RequestHandle;
import com.evlalix.sync.util.NetworkHelper;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

/**
 * Singleton reached through getInstance. The private constructor only fetches the HumyoApi
 * instance, and everything that needs a Context waits for init.
 */
public class DataManager {
	/**
	 * Outcome of getDirFromCache. A null result with failed false means a miss, while failed true
	 * carries errorCode for the caller to throw.
	 */
	private static class DirResult {
		public Object result = null;
		public boolean failed = false;
		public int errorCode = 0;
	}

	/**
	 * Holds 62 characters, and randomId indexes it with nextInt(62), so its length and that bound
	 * must change together.
	 */
	private static String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static DataManager instance;
	/**
	 * Stored by init and read by isSmallEnough to build a NetworkHelper.
	 */
	private static Context appContext;

	/**
	 * Describes a file already on disk that was served from the file cache. downloadFromCache
	 * fills it with the cached file's absolute path and MIME type.
	 */
	public static class CachedFile {
		private String path = null;
		private String mimeType = null;
		private boolean keepOnDisk = true;
		private boolean readOnly = false;

		public CachedFile() {
		}

		public CachedFile(String path, String mimeType, boolean keepOnDisk, boolean readOnly) {
			this.path = path;
			this.mimeType = mimeType;
			this.keepOnDisk = keepOnDisk;
			this.readOnly = readOnly;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public void setKeepOnDisk(boolean keepOnDisk) {
			this.keepOnDisk = keepOnDisk;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		public void setReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
		}

		public boolean isKeepOnDisk() {
			return keepOnDisk;
		}

		public boolean isReadOnly() {
			return readOnly;
		}
	}

	/**
	 * Static but assigned in the private constructor, so it is set only once getInstance has run.
	 */
	static com.evlalix.sync.api.HumyoApi netManager;

	/**
	 * Starts true and is changed only through setOnline. getFile reads it to decide whether a
	 * cache miss may fall back to the network.
	 */
	private static boolean online = true;
	/**
	 * Keys come from FileUtils.appendPageParam(url, page), so each page of a folder has its own
	 * entry. Every access locks on the map itself.
	 */
	private static HashMap<String, com.evlalix.sync.api.HumyoFile> cache = new HashMap<String, com.evlalix.sync.api.HumyoFile>();
	/**
	 * Static, so one handler serves every DataManager job that uses it. sendMessage and postWhat
	 * drop messages while it is null.
	 */
	public static Handler resultHandler;
	/**
	 * new Handler() binds to the Looper of the thread that first initializes this class, so that
	 * thread must have one, normally the main thread.
	 */
	public static Handler mainHandler = new Handler();

	static String TAG = "SafeSync.DataManager";

	/**
	 * These five prefs keys stay null until setUploadKeys prefixes them with a remote path.
	 * saveUploadTask, readUploadPrefs and clearUploadPrefs all depend on them.
	 */
	static String uploadLocalPathKey = null;
	static String uploadRemotePathKey = null;
	static String uploadNeedDeleteKey = null;
	static String uploadCancelledKey = null;
	static String uploadLastModifiedKey = null;

	private static String unusedKey = null;

	/**
	 * The next two ids, like pendingSearchJobId and pendingCopyJobId, are remembered so
	 * cancelAllRequests can cancel them and then null them.
	 */
	private static String hostForUserJobId = null;

	private static String sessionTokenJobId = null;

	/**
	 * Set by createUser and cleared by cancelPendingRequest.
	 */
	private static String pendingJobId = null;

	/**
	 * Set by the image branch of downloadNodeToSd to the file name it builds.
	 */
	private String downloadSubName = null;

	private String sessionToken = null;

	/**
	 * In-memory copy of the five saved upload prefs. readUploadPrefs fills it and
	 * checkResumeUpload returns it once the saved job checks out.
	 */
	public static class ResumeTask {
		public String localPath = null;
		public String remotePath = null;
		public boolean needDeleteLocal = false;
		public boolean cancelled = false;
		public long localLastModified = 0;
	}

	/**
	 * Null until init. downloadFromCache and setCacheSizeMb check for that, but the other cache
	 * methods dereference it directly.
	 */
	public com.evlalix.sync.cache.CacheManager cacheManager = null;

	/**
	 * Only read and written through getBaseUrl and setBaseUrl. URL building in this class uses
	 * ApiConstants.baseUrl instead.
	 */
	private String baseUrl = "";

	/**
	 * Opened by init on the private "TSK_ResumeTaskFile" file and holds the keys built by
	 * setUploadKeys.
	 */
	private SharedPreferences prefs = null;

	/**
	 * Job id of the latest requestFiveParams call. Each call overwrites it, as requestFourParams
	 * does with pendingRenameJobId.
	 */
	private String pendingMoveJobId = null;
	private String pendingRenameJobId = null;
	/**
	 * Job id of the latest requestWithHandler call, later cancelled and nulled by
	 * cancelAllRequests.
	 */
	private String pendingSearchJobId = null;
	/**
	 * Job id of the latest requestSixParams call, later cancelled and nulled by cancelAllRequests.
	 */
	private String pendingCopyJobId = null;

	private DataManager() {
		netManager = com.evlalix.sync.api.HumyoApi.getInstance();
	}

	/**
	 * The name is the job id and the data is the caller's context object, so a handler can match a
	 * reply to its request.
	 */
	private TaskResult newResult(String name, Object data) {
		TaskResult result = new TaskResult();
		result.setData(data);
		result.setName(name);
		return result;
	}

	/**
	 * Sends only the what code, with no obj. A null handler is skipped silently.
	 */
	private void postWhat(Handler handler, int what) {
		if (handler != null) {
			handler.obtainMessage(what).sendToTarget();
		}
	}

	/**
	 * The what code is either a success code (3 for a listing, 6 or 9 for a download) or the code
	 * carried by a JobException.
	 */
	public static void sendMessage(Handler handler, int what, Object data) {
		if (handler != null) {
			Message msg = handler.obtainMessage(what);
			msg.obj = data;
			msg.sendToTarget();
		}
	}

	/**
	 * The request handle is registered before the thread starts, so cancelRequest(jobId) can find
	 * it as soon as the caller has the id. The daemon flag keeps a job from holding the process
	 * open.
	 */
	private void startJob(BaseTask task) {
		RequestHandle handle = new RequestHandle(task.getRequest());
		netManager.getRequestRegistry().putRequest(task.getJobName(), handle);

		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The task, its request name and the delay are all passed to AbortCheckRunnable.
	 * scheduleDelete passes 4000 ms, and the other two schedule methods pass 2000 ms.
	 */
	private static void startDaemonThread(Runnable task, String requestName, int millis) {
		Thread thread = new Thread(new AbortCheckRunnable(task, millis, requestName));
		thread.setDaemon(true);
		thread.start();
	}

	public static void setOnline(boolean v) {
		SafeLog.log.debug(TAG, "setOnline:" + v);
		online = v;
	}

	/**
	 * This is a substring match on the Last-Modified value, not a parsed date.
	 */
	public static boolean isEpochDate(com.evlalix.sync.api.FileHeaders header) {
		return header.getLastModified() != null && header.getLastModified().contains("1970 00:00:00");
	}

	/**
	 * There are three outcomes. With no entry or no JSON it returns an empty result, meaning a
	 * miss. On success it parses the listing and copies it into the in-memory map, so the next
	 * lookup for this URL and page skips parsing. On a JSON error it sets failed with code 18,
	 * which listDir throws as a JobException.
	 */
	private DirResult getDirFromCache(String dirUrl, int page) {
		DirResult dirResult = new DirResult();
		com.evlalix.sync.cache.CacheManager.CacheEntry cacheEntry = cacheManager.getCacheFile(dirUrl, page, com.evlalix.sync.cache.CacheManager.typeInMemory);
		if (cacheEntry != null) {
			String jsonString = cacheEntry.getJson();
			if (jsonString == null) {
				SafeLog.log.warn(TAG, "getDir failed: Dir (jsonString) not in cache");
				return dirResult;
			}
			try {
				com.evlalix.sync.api.HumyoFile parent = com.evlalix.sync.api.JsonParser.parseFolderListing(jsonString);
				putInCache(dirUrl, page, parent);
				dirResult.result = parent;
			} catch (JSONException e) {
				SafeLog.log.errorWithThrowable("JSON", "There was an error parsing the JSON", e);
				dirResult.failed = true;
				dirResult.errorCode = 18;
			}
		}
		return dirResult;
	}

	/**
	 * Builds four characters from 62 symbols, giving 62^4 = 14,776,336 possible ids. A new
	 * SecureRandom is created on each call.
	 */
	public static String randomId() {
		Random random = new SecureRandom();
		StringBuilder sb = new StringBuilder(4);
		for (int i = 0; i < 4; ++i) {
			sb.append(alphabet.charAt(random.nextInt(62)));
		}
		return sb.toString();
	}

	/**
	 * Puts the remote path first, so "/a" and "TSK_UploadFileLocalPath" give
	 * "/aTSK_UploadFileLocalPath", and each remote path gets its own set of keys.
	 */
	private static String concatKey(String first, String second) {
		return first + second;
	}

	/**
	 * Synchronized, so threads racing on the first call still share one instance.
	 */
	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	/**
	 * A file is removed from the file cache by its full URL (baseUrl plus relative URL, page 0). A
	 * folder is removed from the in-memory store by its relative URL. These are the key forms that
	 * downloadFromCache and listDir read.
	 */
	private void deleteNodeFromCache(com.evlalix.sync.api.FileEntry node) {
		SafeLog.log.debug(TAG, "deleteNodeFromCache");
		if (node == null) {
			SafeLog.log.warn(TAG, "deleteDirFromCache: hnode is null!");
			return;
		}

		if (!node.isFolder()) {
			deleteFileFromCache(com.evlalix.sync.api.ApiConstants.baseUrl + node.getUrl());
		} else {
			deleteDirFromCache(node.getUrl());
		}
	}

	/**
	 * Static, so the keys are shared by every caller until the next call. checkResumeUpload calls
	 * this before reading prefs, and saveUploadTask relies on an earlier call.
	 */
	public static void setUploadKeys(String remotePath) {
		uploadLocalPathKey = concatKey(remotePath, "TSK_UploadFileLocalPath");
		uploadRemotePathKey = concatKey(remotePath, "TSK_UploadFileRemotePath");
		uploadNeedDeleteKey = concatKey(remotePath, "TSK_UploadNeedDeleteLocalFile");
		uploadCancelledKey = concatKey(remotePath, "TSK_UploadTaskAlreadyCancelled");
		uploadLastModifiedKey = concatKey(remotePath, "TSK_UploadFileLocalLastModified");
	}

	public static boolean isOnline() {
		SafeLog.log.debug(TAG, "isOnline:" + online);
		return online;
	}

	/**
	 * Only page 1 is read, to learn how many pages exist. If page 1 is missing or its JSON fails
	 * to parse, every page of that folder stays cached.
	 */
	private void deleteDirFromCache(String dirUrl) {
		SafeLog.log.debug(TAG, "deleteDirFromCache: " + dirUrl);
		com.evlalix.sync.cache.CacheManager.CacheEntry cacheEntry = cacheManager.getCacheFile(dirUrl, 1, com.evlalix.sync.cache.CacheManager.typeInMemory);

		if (cacheEntry != null) {
			String jsonString = cacheEntry.getJson();
			if (jsonString == null) {
				SafeLog.log.warn(TAG, "deleteDirFromCache failed: Dir (jsonString) not in cache");
				return;
			}

			com.evlalix.sync.api.HumyoFile parent;
			try {
				parent = com.evlalix.sync.api.JsonParser.parseFolderListing(jsonString);
			} catch (JSONException e) {
				return;
			}
			// The page count comes from getPageCount() of the first page's listing. Pages 1..pages
			// are dropped from both the CacheManager and the in-memory map. A count of 0 or less
			// removes nothing.
			int pages = parent.getPageCount();
			for (int i = 1; i <= pages; i++) {
				cacheManager.remove(dirUrl, i, com.evlalix.sync.cache.CacheManager.typeInMemory);
				removeFromCache(dirUrl, i);
			}
		}
	}

	/**
	 * Uses page 0, the page every file-cache entry in this class is stored and read under.
	 */
	private void deleteFileFromCache(String fileUrl) {
		cacheManager.remove(fileUrl, 0, com.evlalix.sync.cache.CacheManager.typeFile);
	}

	/**
	 * Both conditions must hold: external storage is mounted (read-write or read-only), and a
	 * ".safesync" folder exists at its root.
	 */
	private boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		SafeLog.log.verbose(TAG, "storage state is " + state);

		return ((Environment.MEDIA_MOUNTED.equals(state) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)))
				&& new File(Environment.getExternalStorageDirectory(), ".safesync").exists());
	}

	/**
	 * Throws code 701 when init has not set cacheManager, or when there is no cached file. A hit
	 * schedules a TouchCacheRunnable on the main thread 100 ms later. keepOnDisk mirrors isImage.
	 */
	public CachedFile downloadFromCache(String url, boolean isImage) throws JobException {
		SafeLog.log.verbose(TAG, "downloadFileFromCache " + url);
		if (cacheManager == null) {
			throw new JobException(701);
		}
		com.evlalix.sync.cache.CacheManager.CacheEntry cacheEntry = cacheManager.getCacheFile(url, 0, com.evlalix.sync.cache.CacheManager.typeFile);

		if (cacheEntry == null || cacheEntry.getFile() == null) {
			throw new JobException(701);
		} else {
			// readOnly is always false here, and the path is the cached file's absolute path.
			CachedFile cf = new CachedFile(cacheEntry.getFile().getAbsolutePath(),
					cacheEntry.getMimeType(),
					isImage,
					false);
			mainHandler.postDelayed(new TouchCacheRunnable(this, url), 100);
			return cf;
		}
	}

	/**
	 * Tries the cache first, passing false for isImage. On a miss while online, the HttpGet is
	 * registered under httpRequest so cancelRequest(httpRequest) can abort it, and the download
	 * runs through ThumbnailDownloader on the calling thread. A miss while offline returns null.
	 */
	public File getFile(String url, String httpRequest) {
		try{
			CachedFile cache = downloadFromCache(url, false);
			return new File(cache.getPath());
		} catch (JobException e) {
			if (online) {
				HttpGet get = new HttpGet(url);
				RequestHandle handle = new RequestHandle(get);
				netManager.getRequestRegistry().putRequest(httpRequest, handle);
				return ThumbnailDownloader.downloadThumbnail(get, url, httpRequest);
			}
		}
		return null;
	}

	/**
	 * Replies go to the listener passed in, not to resultHandler.
	 */
	public String fetchServerVersion(Handler listener) {
		String jobID = randomId();
		BaseTask task = new GetServerVersionTask(jobID, listener, com.evlalix.sync.api.ApiConstants.versionUrl, null);
		startJob(task);
		return jobID;
	}

	/**
	 * Starts a ResumableUploadTask with the saved paths. Unlike uploadFile, it passes a null file
	 * name and false as the sixth argument, and the saved needDeleteLocal flag as the seventh. A
	 * null resume starts nothing and returns null.
	 */
	public String resumeUpload(ResumeTask resume, Object context) {
		if (resume == null) {
			return null;
		} else {
			String jobID = randomId();
			SafeLog.log.debug(TAG, "Resume upload remote url: " + resume.remotePath + " local Path: " + resume.localPath + " for jobID " + jobID);
			BaseTask task = new ResumableUploadTask(jobID, resultHandler, resume.localPath, resume.remotePath, null, false, resume.needDeleteLocal, context);

			startJob(task);
			return jobID;
		}
	}

	/**
	 * The id is also stored in pendingJobId so cancelPendingRequest can abort the request. Replies
	 * go to HumyoApi.uiHandler.
	 */
	public String createUser(com.evlalix.sync.api.UserRequest listener) {
		pendingJobId = randomId();
		CreateUserTask task = new CreateUserTask(pendingJobId, com.evlalix.sync.api.HumyoApi.uiHandler, com.evlalix.sync.api.ApiConstants.getTokenUrl, listener, null);
		startJob(task);
		return pendingJobId;
	}

	/**
	 * The folder name is encoded with Uri.encode. For example, parent path "/p" and name "a b"
	 * give baseUrl + "/p?action=Create&name=a%20b".
	 */
	public String createFolder(com.evlalix.sync.api.HumyoFile parent, String filterName) {
		String jobID = randomId();
		StringBuilder query = new StringBuilder(100);
		query.append(com.evlalix.sync.api.ApiConstants.baseUrl);
		query.append(parent.getPath());
		query.append("?action=Create&name=");
		query.append(Uri.encode(filterName));

		SafeLog.log.debug(TAG, "create folder url is : " + query.toString());
		BaseTask task = new MkdirTask(jobID, resultHandler, query.toString(), null);

		startJob(task);
		return jobID;
	}

	/**
	 * The task gets both the node's formats URI and the node's full URL.
	 */
	public String requestMediaUrl(com.evlalix.sync.api.FileEntry node) {
		String jobID = randomId();
		String remoteUrl = com.evlalix.sync.api.ApiConstants.baseUrl + node.getUrl();
		BaseTask task = new AuthUrlTask(jobID, resultHandler, node.getFormatsUri(), remoteUrl, null);
		startJob(task);
		return jobID;
	}

	/**
	 * forceOnline is unboxed, so it must not be null. A null node skips the cache branch and lists
	 * the user's home folder online.
	 */
	public String listDir(com.evlalix.sync.api.FileEntry node, int page, Object context, Boolean forceOnline) {
		String jobID = randomId();
		com.evlalix.sync.api.FileEntry teamspace = null;

		if (node != null) {
			teamspace = new com.evlalix.sync.api.FileEntry();
			// Only these two root URLs of a business account get the PrefsStore.getObfId() suffix,
			// as HumyoFile.getCacheKey stores them, and only for the offline cache key. The online
			// request below uses the URL without it.
			if (!forceOnline && PrefsStore.isBusiness() && (node.getUrl().equals("/api/v1/:files:teamspaces") || node.getUrl().equalsIgnoreCase(PrefsStore.getUserHome())))
				teamspace.setUrl(node.getUrl() + "_" + PrefsStore.getObfId());
			else
				teamspace.setUrl(node.getUrl());
		}

		// The offline path checks the in-memory map, then the CacheManager store. A hit sends what
		// 3, a miss sends 401, and a parse error sends 18. The message is queued before the job id
		// is returned, so a handler on the calling thread sees it only after listDir returns.
		if (!forceOnline && teamspace != null) {
			SafeLog.log.debug(TAG, "Offline list Dir: " + teamspace.getUrl() + " for jobID " + jobID);
			TaskResult taskResult = newResult(jobID, context);
			com.evlalix.sync.api.HumyoFile parent = getFromCache(teamspace.getUrl(), page);
			try {
				if (parent == null) {
					DirResult dirResult = getDirFromCache(teamspace.getUrl(), page);
					if (dirResult.failed)
						throw new JobException(dirResult.errorCode);
					parent = (com.evlalix.sync.api.HumyoFile) dirResult.result;
				}
				if (parent == null) {
					SafeLog.log.warn(TAG, "cache doesn't contain \"" + teamspace.getUrl() + "\"");
					throw new JobException(401);
				} else {
					taskResult.setResultObject(parent);
					sendMessage(resultHandler, 3, taskResult);
				}
			} catch (JobException e) {
				taskResult.setSuccess(false);
				sendMessage(resultHandler, e.getCode(), taskResult);
			}
		} else {
			// "page=" is joined with "&" when the URL built so far already contains "?". For
			// example, "/x" and page 2 give baseUrl + "/x?page=2", while "/x?y=1" gives
			// "/x?y=1&page=2".
			StringBuilder query = new StringBuilder(64);
			query.append(com.evlalix.sync.api.ApiConstants.baseUrl);
			query.append(teamspace == null ? PrefsStore.getUserHome() : teamspace.getUrl());
			if (query.indexOf("?") >= 0)
				query.append("&");
			else
				query.append("?");

			query.append("page=");
			query.append(page);

			SafeLog.log.debug(TAG, "Online list Dir: " + query.toString() + "for jobID " + jobID);
			BaseTask task = new ListDirTask(jobID, resultHandler, query.toString(), context);

			startJob(task);
		}

		return jobID;
	}

	/**
	 * Sends a move request from the old full URL to the rebuilt one. Then it drops the node from
	 * the caches whatever the server answers.
	 */
	public String renameNode(com.evlalix.sync.api.FileEntry file, String newName) {
		String jobID = randomId();
		String url = com.evlalix.sync.api.ApiConstants.baseUrl + file.getUrl();
		String[] paths = file.getUrl().split("/");

		// Only the last path segment is replaced, by the encoded new name plus that segment's
		// extension. The rebuild below skips empty segments, so repeated slashes collapse and the
		// result always starts with a single '/'.
		paths[paths.length - 1] = Uri.encode(newName) + com.evlalix.sync.api.FileUtils.getExtension(paths[paths.length - 1]);
		// Example: "/api/v1/d/old.txt" splits to "", "api", "v1", "d", "old.txt". The last part
		// becomes the encoded name plus the extension taken from "old.txt", and the empty first
		// part is skipped.
		StringBuilder sp = new StringBuilder(16);
		for (int i = 0; i < paths.length; i++) {
			if (!paths[i].equals("")) {
				sp.append("/");
				sp.append(paths[i]);
			}
		}

		String newNode = com.evlalix.sync.api.ApiConstants.baseUrl + sp.toString();
		MoveNodeTask task = new MoveNodeTask(jobID, resultHandler, url, newNode, null);

		startJob(task);
		deleteNodeFromCache(file);
		return jobID;
	}

	/**
	 * Passes the node's sharing URI, its full URL, the password, the expiry and whether it is a
	 * folder. The server exchange is left to ShareLinkTask.
	 */
	public String createShareLink(com.evlalix.sync.api.FileEntry file, String password, String expires) {
		String jobID = randomId();
		String url = com.evlalix.sync.api.ApiConstants.baseUrl + file.getUrl();
		ShareLinkTask task = new ShareLinkTask(jobID, resultHandler, file.getSharingUri(), url, password, expires, file.isFolder(), null);

		startJob(task);
		return jobID;
	}

	public String downloadNode(com.evlalix.sync.api.FileEntry node, boolean isImage, boolean cacheThumbnail, Object context) {
		String jobID = randomId();
		// A dirty node is fetched by its label instead of baseUrl plus its URL. The same string is
		// then the cache key.
		String remoteUrl = node.dirty ? node.label : com.evlalix.sync.api.ApiConstants.baseUrl + node.getUrl();

		SafeLog.log.verbose(TAG, "download:" + remoteUrl + " for " + jobID);

		TaskResult taskResult = newResult(jobID, context);
		// For an image node that is not caching a thumbnail, a cache hit answers at once with what
		// 6. Otherwise a DownloadTask runs, told to cache only when cacheThumbnail is set and the
		// node is an image.
		if (isImage) {
			if (node.isImage() && !cacheThumbnail) {
				try {
					CachedFile cachedfile = downloadFromCache(remoteUrl, false);
					taskResult.setResultObject(cachedfile);
					sendMessage(resultHandler, 6, taskResult);
					return jobID;
				} catch (JobException e) {
					SafeLog.log.verbose(TAG, "Cache doesn't contain the image");
				}
			}

			boolean cache = cacheThumbnail && node.isImage();
			BaseTask task = new DownloadTask(jobID, resultHandler, remoteUrl, cache, context);

			startJob(task);
		} else {
			CachedFile cachedfile;
			try {
				cachedfile = downloadFromCache(remoteUrl, false);
				taskResult.setResultObject(cachedfile);
			} catch (JobException e) {
				taskResult.setSuccess(false);
				sendMessage(resultHandler, e.getCode(), taskResult);
				return jobID;
			}
			taskResult.setResultObject(cachedfile);
			sendMessage(resultHandler, 6, taskResult);
		}
		return jobID;
	}

	/**
	 * A non-image request and an image cache hit both answer with what 9, never starting a task.
	 */
	public String downloadNodeToSd(com.evlalix.sync.api.FileEntry node, boolean isImage, boolean cacheThumbnail, String filedownloadSDname, Object context) {
		String jobID = randomId();
		String remoteUrl = com.evlalix.sync.api.ApiConstants.baseUrl + node.getUrl();

		SafeLog.log.verbose(TAG, "download:" + remoteUrl + " for " + jobID);

		TaskResult taskResult = newResult(jobID, context);
		if (isImage) {
			if (node.isImage() && !cacheThumbnail) {
				try {
					CachedFile cachedfile = downloadFromCache(remoteUrl, false);
					taskResult.setResultObject(cachedfile);
					sendMessage(resultHandler, 9, taskResult);
					return jobID;
				} catch (JobException e) {
					SafeLog.log.verbose(TAG, "Cache doesn't contain the image");
				}
			}

			if (cacheThumbnail) {
				node.isImage();
			}

			// A cache miss for an image starts no task and returns the built name prefixed with
			// "!!!!" instead of a job id, after storing it in downloadSubName.
			SafeLog.log.debug(TAG, "download:" + remoteUrl);

			String fileName;
			// The suffix starts at the last '.' anywhere in the full URL and is kept only if
			// shorter than 7 characters. ".jpeg" (5) is appended. A URL whose last dot is in the
			// host, such as "host.com/api/v1/f", gives ".com/api/v1/f", which is too long, so the
			// plain name is used.
			int filedownloadSDnametype = remoteUrl.lastIndexOf(".");
			if (filedownloadSDnametype == -1) {
				SafeLog.log.debug(TAG, "no subfile name filedownloadSDname=-1");
				fileName = node.getEscapedName();
			} else {
				String nametype = remoteUrl.substring(filedownloadSDnametype);
				if (nametype.length() < 7) {
					SafeLog.log.debug(TAG, "download3 nametype " + nametype + "  length=" + nametype.length());
					fileName = node.getEscapedName() + nametype;
				} else {
					SafeLog.log.debug(TAG, "no subfile name is nametype.length=" + nametype.length());
					fileName = node.getEscapedName();
				}
			}
			downloadSubName = fileName;
			return "!!!!" + downloadSubName;
		}

		CachedFile cachedfile;
		try {
			cachedfile = downloadFromCache(remoteUrl, false);
			taskResult.setResultObject(cachedfile);
		} catch (JobException e) {
			taskResult.setSuccess(false);
			sendMessage(resultHandler, e.getCode(), taskResult);
			return jobID;
		}
		taskResult.setResultObject(cachedfile);
		sendMessage(resultHandler, 9, taskResult);
		return jobID;
	}

	/**
	 * Builds baseUrl + "/api/v1/" + path +
	 * "?Columns=displayModified,humyotreesize,humyotreefiles,isPasswordProtected,expires", with
	 * path added unencoded. Only flag is passed on to the task.
	 */
	public String getNode(String path, int depth, Object context, Boolean fromCache, int flag) {
		String jobID = randomId();
		StringBuilder query = new StringBuilder(255);
		query.append(com.evlalix.sync.api.ApiConstants.baseUrl);
		query.append("/api/v1/");
		query.append(path);
		query.append("?");
		query.append("Columns=");
		query.append("displayModified");
		query.append(",");
		query.append("humyotreesize");
		query.append(",");
		query.append("humyotreefiles");
		query.append(",");
		query.append("isPasswordProtected");
		query.append(",");
		query.append("expires");

		SafeLog.log.debug(TAG, "Get node request: " + query.toString());
		GetNodeTask task = new GetNodeTask(jobID, resultHandler, query.toString(), null, flag);

		startJob(task);
		return jobID;
	}

	/**
	 * The id is kept in pendingSearchJobId for cancelAllRequests. Replies go to the handler passed
	 * in.
	 */
	public String requestWithHandler(String file, String key, Handler handler) {
		pendingSearchJobId = randomId();
		BaseTask task = new PostFormTask2(pendingSearchJobId, handler, file, key, com.evlalix.sync.api.ApiConstants.getAuthKeyUrl, null);

		startJob(task);
		return pendingSearchJobId;
	}

	/**
	 * The task receives the parameters by position: username, password, client name, then the OTP
	 * code. Replies go to HumyoApi.progressHandler.
	 */
	public String verifyOtp(String username, String password, String otp) {
		String jobID = randomId();
		String url = com.evlalix.sync.api.ApiConstants.baseUrl + com.evlalix.sync.api.ApiConstants.otpVerifyPath;
		String[] params = {
				username,
				password,
				com.evlalix.sync.api.ApiConstants.clientName,
				otp
		};

		BaseTask task = new VerifyOtpTask(jobID, com.evlalix.sync.api.HumyoApi.progressHandler, url, params);
		startJob(task);
		return jobID;
	}

	/**
	 * The id is kept in pendingRenameJobId. The task posts to ApiConstants.getLicenseUrl, and
	 * replies go to the given handler.
	 */
	public String requestFourParams(String url, String username, String password, Handler handler) {
		pendingRenameJobId = randomId();
		BaseTask task = new PostFormExtendedTask(pendingRenameJobId, handler, url, username, password, com.evlalix.sync.api.ApiConstants.getLicenseUrl, null);

		startJob(task);
		return pendingRenameJobId;
	}

	/**
	 * The id is kept in pendingMoveJobId. The task targets ApiConstants.setLicenseUrl.
	 */
	public String requestFiveParams(String url, String username, String password, String fileSize, Handler handler) {
		pendingMoveJobId = randomId();
		BaseTask task = new PostFormTask(pendingMoveJobId, handler, url, username, password, fileSize, com.evlalix.sync.api.ApiConstants.setLicenseUrl, null);

		startJob(task);
		return pendingMoveJobId;
	}

	/**
	 * The id is kept in pendingCopyJobId, which cancelAllRequests clears. The task targets
	 * ApiConstants.registerWithExistAccountUrl.
	 */
	public String requestSixParams(String url, String username, String password, String appName, String date, Handler handler) {
		pendingCopyJobId = randomId();
		BaseTask task = new SixParamRequestTask(pendingCopyJobId, handler, url, username, password, appName, date, com.evlalix.sync.api.ApiConstants.registerWithExistAccountUrl, null);

		startJob(task);
		return pendingCopyJobId;
	}

	/**
	 * A null file name falls back to the last part of localPath, and then it is encoded. For
	 * example, "/sdcard/My File.jpg" becomes "My%20File.jpg". The folder URL and the name reach
	 * the task separately.
	 */
	public String uploadFile(String localPath, String remoteFolderUrl, String fileName, boolean isMedia, Object context) {
		String jobID = randomId();

		if (fileName == null)
			fileName = new File(localPath).getName();

		fileName = Uri.encode(fileName);
		StringBuilder query = new StringBuilder(64);
		query.append(com.evlalix.sync.api.ApiConstants.baseUrl);
		query.append(remoteFolderUrl);
		String remoteUrl = query.toString();
		SafeLog.log.debug(TAG, "Upload parent url: " + remoteUrl + " local Path: " + localPath + "for jobID " + jobID);

		BaseTask task = new ResumableUploadTask(jobID, resultHandler, localPath, remoteUrl, fileName, true, isMedia, context);
		startJob(task);
		return jobID;
	}

	/**
	 * Synchronized with the prefs methods, so a reader never sees prefs half set.
	 */
	public synchronized void init(Context context) {
		appContext = context;
		cacheManager = com.evlalix.sync.cache.CacheManager.getInstance(appContext);
		netManager.setContext(context);
		prefs = context.getSharedPreferences("TSK_ResumeTaskFile", Context.MODE_PRIVATE);
	}

	/**
	 * A null name is ignored. Otherwise a CancelTaskRunnable runs behind a 4000 ms
	 * AbortCheckRunnable.
	 */
	public void scheduleDelete(String requestName) {
		if (requestName == null)
			return;
		startDaemonThread(new CancelTaskRunnable(this, requestName), requestName, 4000);
	}

	public void removeFromCache(String url, int page) {
		synchronized (cache) {
			String key = com.evlalix.sync.api.FileUtils.appendPageParam(url, page);
			cache.remove(key);
		}
	}

	/**
	 * Once the map holds more than 200 entries it is cleared completely before the insert, so it
	 * never holds more than 201.
	 */
	public void putInCache(String url, int page, com.evlalix.sync.api.HumyoFile file) {
		synchronized (cache) {
			String key = com.evlalix.sync.api.FileUtils.appendPageParam(url, page);
			if (cache.size() > 200) {
				cache.clear();
			}

			SafeLog.log.debug(TAG, "put key: " + key);
			cache.put(key, file);
		}
	}

	/**
	 * Saves a last-modified time of 0 when the file is missing, and always resets the cancelled
	 * flag. commit() writes the change at once, before returning.
	 */
	public synchronized void saveUploadTask(String localPath, String remotePath, boolean needDeleteLocal) {
		File file = new File(localPath);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(uploadLocalPathKey, localPath);
		editor.putString(uploadRemotePathKey, remotePath);
		editor.putLong(uploadLastModifiedKey, file.exists() ? file.lastModified() : 0);
		editor.putBoolean(uploadNeedDeleteKey, needDeleteLocal);
		editor.putBoolean(uploadCancelledKey, false);
		editor.commit();

		SafeLog.log.debug(TAG, "saveUploadFileTask:local: " + localPath + " remote: " + remotePath + " needDeleteLocal: " + needDeleteLocal);
	}

	/**
	 * The limit is 10 × 1024 × 1024 = 10485760 bytes, so a file of exactly that size already needs
	 * Wi-Fi. Needs appContext from init.
	 */
	public boolean isSmallEnough(long size) {
		// files below 10 MB always qualify, larger ones only on Wi-Fi
		if (size < 10485760L) {
			return true;
		} else if (new NetworkHelper(appContext).isWifi()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads only the in-memory map. listDir falls back to the CacheManager store itself.
	 */
	public com.evlalix.sync.api.HumyoFile getFromCache(String url, int page) {
		synchronized (cache) {
			String key = com.evlalix.sync.api.FileUtils.appendPageParam(url, page);
			SafeLog.log.debug(TAG, "get key: " + key);
			return cache.get(key);
		}
	}

	/**
	 * Replies go to the given handler. The URL is ApiConstants.meUrl unchanged.
	 */
	public String requestUserInfo(Handler handler) {
		String jobID = randomId();
		GetUserInfoTask task = new GetUserInfoTask(jobID, handler, com.evlalix.sync.api.ApiConstants.meUrl, null);
		startJob(task);
		return jobID;
	}

	/**
	 * The key is encoded for the URL, but SearchTask receives it unencoded.
	 */
	public String searchNode(com.evlalix.sync.api.HumyoFile file, String searchKey) {
		String jobID = randomId();
		String escapeKey = Uri.encode(searchKey);
		StringBuilder query = new StringBuilder(100);
		query.append(com.evlalix.sync.api.ApiConstants.baseUrl);
		query.append("/api/v1/");
		query.append(file.getSearchId());
		query.append("?q=");
		query.append(escapeKey);

		SafeLog.log.debug(TAG, "Search url is : " + query.toString());
		BaseTask task = new SearchTask(jobID, resultHandler, query.toString(), null, searchKey);
		startJob(task);
		return jobID;
	}

	/**
	 * Unlike renameNode, this drops the node from the caches before the delete task starts.
	 */
	public String deleteNode(com.evlalix.sync.api.FileEntry node) {
		String jobID = randomId();
		String remoteUrl = com.evlalix.sync.api.ApiConstants.baseUrl + node.getUrl();
		BaseTask task = new DeleteTask(jobID, resultHandler, remoteUrl, null);
		deleteNodeFromCache(node);
		startJob(task);
		return jobID;
	}

	/**
	 * The parameters are username, password and client name, in that order. Replies go to
	 * HumyoApi.progressHandler.
	 */
	public String requestOtpStatus(String username, String password) {
		String jobID = randomId();
		String url = com.evlalix.sync.api.ApiConstants.baseUrl + com.evlalix.sync.api.ApiConstants.otpStatusPath;
		String[] params = {
				username,
				password,
				com.evlalix.sync.api.ApiConstants.clientName
		};

		OtpStatusTask task = new OtpStatusTask(jobID, com.evlalix.sync.api.HumyoApi.progressHandler, url, params);
		startJob(task);
		return jobID;
	}

	/**
	 * Login and realm are encoded and placed into the format string in that order. The id is kept
	 * for cancelAllRequests.
	 */
	public String requestHostForUser(String login, String realm, Handler handler) {
		hostForUserJobId = randomId();
		String url = String.format(com.evlalix.sync.api.ApiConstants.hostForUserUrl, Uri.encode(login), Uri.encode(realm));
		SafeLog.log.info(TAG, "HOSTFORUSER_URL: " + url);
		GetTask task = new GetTask(hostForUserJobId, handler, url, null);
		startJob(task);
		return hostForUserJobId;
	}

	/**
	 * Converts megabytes to bytes in long arithmetic. For example, 50 becomes 52,428,800.
	 */
	public void setCacheSizeMb(long sizeMb) {
		if (cacheManager != null)
			cacheManager.setMaxSize(sizeMb * 1024 * 1024);
		else
			SafeLog.log.error(TAG, "CacheMangager is null!");
	}

	/**
	 * A null id is ignored. Otherwise the registry is asked to cancel whatever handle was stored
	 * under that id.
	 */
	public void cancelRequest(String requestID) {
		if (requestID == null)
			return;

		// Cancel the request
		netManager.getRequestRegistry().cancelRequest(requestID);
	}

	/**
	 * pendingJobId is set by createUser. It is cleared after cancelling so a second call does
	 * nothing.
	 */
	public void cancelPendingRequest() {
		if (pendingJobId != null) {
			cancelRequest(pendingJobId);
			pendingJobId = null;
		}
	}

	public void setUiHandler(Handler uiListener) {
		netManager.setUiHandler(uiListener);
	}

	public void cancelRequestById(String requestID) {
		cancelRequest(requestID);
	}

	/**
	 * The id is kept in sessionTokenJobId so cancelAllRequests can abort the request. Replies go
	 * to HumyoApi.progressHandler.
	 */
	public String requestSessionToken(String username, String password) {
		sessionTokenJobId = randomId();
		String url = com.evlalix.sync.api.ApiConstants.baseUrl + com.evlalix.sync.api.ApiConstants.sessionTokenPath;
		SafeLog.log.debug(TAG, "=======>robin baseUrl :" + url);
		String[] params = {
				username,
				password,
				com.evlalix.sync.api.ApiConstants.clientName
		};
		SessionTokenTask task = new SessionTokenTask(sessionTokenJobId, com.evlalix.sync.api.HumyoApi.progressHandler, url, params);
		startJob(task);
		return sessionTokenJobId;
	}

	/**
	 * Checks only the CacheManager in-memory store, not the map used by getFromCache. It needs
	 * init to have run.
	 */
	public boolean isCached(String node, int page) {
		return cacheManager.getCacheFile(node, page, com.evlalix.sync.cache.CacheManager.typeInMemory) != null;
	}

	/**
	 * The task receives the node itself along with the full formats URL.
	 */
	public String requestThumbUri(com.evlalix.sync.api.FileEntry node) {
		String jobID = randomId();
		String remoteUrl = com.evlalix.sync.api.ApiConstants.baseUrl + node.getFormatsUri();
		BaseTask task = new GetThumbUriTask(jobID, resultHandler, remoteUrl, node);
		startJob(task);
		return jobID;
	}

	public String sendOtp(String username, String password) {
		String jobID = randomId();
		String url = com.evlalix.sync.api.ApiConstants.baseUrl + com.evlalix.sync.api.ApiConstants.otpTokenPath;
		String[] params = {
				username,
				password,
				com.evlalix.sync.api.ApiConstants.clientName
		};

		SendOtpTask task = new SendOtpTask(jobID, com.evlalix.sync.api.HumyoApi.progressHandler, url, params);
		startJob(task);
		return jobID;
	}

	/**
	 * Each of the four stored ids is cancelled and then nulled, so a second call does nothing for
	 * it.
	 */
	public void cancelAllRequests() {
		if (hostForUserJobId != null) {
			cancelRequest(hostForUserJobId);
			hostForUserJobId = null;
		}

		if (sessionTokenJobId != null) {
			cancelRequest(sessionTokenJobId);
			sessionTokenJobId = null;
		}

		if (pendingSearchJobId != null) {
			cancelRequest(pendingSearchJobId);
			pendingSearchJobId = null;
		}

		if (pendingCopyJobId != null) {
			cancelRequest(pendingCopyJobId);
			pendingCopyJobId = null;
		}
	}

	public void setProgressHandler(Handler uiListener) {
		netManager.setProgressHandler(uiListener);
	}

	/**
	 * A null name is ignored. Otherwise a StopTaskRunnable runs behind a 2000 ms
	 * AbortCheckRunnable.
	 */
	public void scheduleDeleteLater(String requestName) {
		if (requestName == null)
			return;
		startDaemonThread(new StopTaskRunnable(this, requestName), requestName, 2000);
	}

	/**
	 * Uses node.label as the cache key, which matches downloadNode only for dirty nodes. A hit
	 * also schedules a cache touch through downloadFromCache.
	 */
	public boolean isCachedLocally(com.evlalix.sync.api.FileEntry node) {
		String remoteNode = node.label;
		try {
			downloadFromCache(remoteNode, false);
			return true;
		} catch (JobException e) {
			return false;
		}
	}

	/**
	 * For example, node URL "/n" gives baseUrl + "/n?action=Delete".
	 */
	public String recycleBinDelete(com.evlalix.sync.api.FileEntry node) {
		String jobID = randomId();
		StringBuilder query = new StringBuilder(100);
		query.append(com.evlalix.sync.api.ApiConstants.baseUrl);
		query.append(node.getUrl());
		query.append("?action=Delete");

		SafeLog.log.debug(TAG, "recyclebindelete  url is : " + query.toString());
		BaseTask task = new RecyclebinDeleteTask(jobID, resultHandler, query.toString(), null);

		startJob(task);
		return jobID;
	}

	/**
	 * The local baseUrl hides the field of the same name and holds ApiConstants.verifyImgUrl.
	 */
	public String verifyCaptcha(String captchaId, String inputNum) {
		String jobID = randomId();
		String baseUrl = com.evlalix.sync.api.ApiConstants.verifyImgUrl;
		String[] params = {
				captchaId,
				inputNum
		};

		VerifyCaptchaTask task = new VerifyCaptchaTask(jobID, com.evlalix.sync.api.HumyoApi.progressHandler, baseUrl, params);
		startJob(task);
		return jobID;
	}

	public void saveSessionToken(String token) {
		sessionToken = token;
	}

	/**
	 * Static, so it changes the target for every job started afterwards.
	 */
	public void setResultHandler(Handler resultListener) {
		DataManager.resultHandler = resultListener;
	}

	/**
	 * A null name is ignored. Otherwise a ReleaseTaskRunnable runs behind a 2000 ms
	 * AbortCheckRunnable.
	 */
	public void scheduleDeleteDelayed(String requestName) {
		if (requestName == null)
			return;
		startDaemonThread(new ReleaseTaskRunnable(this, requestName), requestName, 2000);
	}

	public String requestCaptchaId() {
		String jobID = randomId();
		String baseUrl = com.evlalix.sync.api.ApiConstants.verifyImgUrl;
		CaptchaIdTask task = new CaptchaIdTask(jobID, com.evlalix.sync.api.HumyoApi.progressHandler, baseUrl);
		startJob(task);
		return jobID;
	}

	/**
	 * For example, node URL "/n" gives baseUrl + "/n?action=Update&updateType=restore".
	 */
	public String recycleBinRestore(com.evlalix.sync.api.FileEntry node) {
		String jobID = randomId();
		StringBuilder query = new StringBuilder(100);
		query.append(com.evlalix.sync.api.ApiConstants.baseUrl);
		query.append(node.getUrl());
		query.append("?action=Update&updateType=restore");

		SafeLog.log.debug(TAG, "recyclebinrestore  url is : " + query.toString());
		RecycleBinRestoreTask task = new RecycleBinRestoreTask(jobID, resultHandler, query.toString(), null);

		startJob(task);
		return jobID;
	}

	public String requestCaptchaImage(String captchaId) {
		String jobID = randomId();
		String baseUrl = com.evlalix.sync.api.ApiConstants.verifyImgUrl;
		String[] params = {captchaId};

		CaptchaImageTask task = new CaptchaImageTask(jobID, com.evlalix.sync.api.HumyoApi.progressHandler, baseUrl, params);
		startJob(task);
		return jobID;
	}

	/**
	 * Returns the saved upload only if it is still valid. A cancelled job, a missing local file or
	 * a modified file clears the record and deletes the remote partial upload instead.
	 */
	public ResumeTask checkResumeUpload(String userUri) {
		if ((userUri == null) || ("".equals(userUri))) {
			SafeLog.log.error(TAG, "userUri is empty");
			return null;
		} else {
			setUploadKeys(userUri);
			ResumeTask resume = readUploadPrefs();
			String localPath = resume.localPath;

			if (localPath == null || localPath.length() <= 0) {
				SafeLog.log.warn(TAG, "no resume job detected!");
				return null;
			}

			boolean needDelete = false;
			// Unavailable storage returns null without clearing prefs, so the saved job can be
			// found again on a later call.
			if (!isStorageAvailable()) {
				return null;
			}

			if (resume.cancelled) {
				SafeLog.log.warn(TAG, "canceled job need to delete remote");
				needDelete = true;
			}

			File file = new File(localPath);
			// A missing local file sends what 10028 with the path as obj, and the job is dropped.
			if (!needDelete && !file.isFile()) {
				SafeLog.log.warn(TAG, "local file not exist " + localPath);
				sendMessage(resultHandler, 10028, localPath);
				needDelete = true;
			}

			long localFileLastModified = resume.localLastModified;

			// a newer timestamp counts as a modification unless it is exactly 8 hours later
			if (!needDelete && file.lastModified() > localFileLastModified
					&& (file.lastModified() - localFileLastModified) != 28800000) {
				SafeLog.log.warn(TAG, "checkResumeUploadFileTask modified:last:localFileLastModified=" + localFileLastModified
						+ " recent:file.lastModified()=" + file.lastModified());
				postWhat(resultHandler, 10029);
				needDelete = true;
			}

			// The local file is deleted only when the saved record asked for it.
			// removeResumeUploadTask then clears prefs and removes the remote partial upload.
			if (needDelete) {
				if (resume.needDeleteLocal) {

					try {
						file.delete();
					} catch (Exception e) {
						SafeLog.log.warn(TAG, "delete file error");
					}
				}
				removeResumeUploadTask();
				return null;
			}

			return resume;
		}
	}

	/**
	 * The URL is baseUrl + "/api/v1/filesroot", with no parameters.
	 */
	public String requestFilesRoot() {
		String jobID = randomId();
		StringBuilder query = new StringBuilder(100);
		query.append(com.evlalix.sync.api.ApiConstants.baseUrl + "/api/v1/filesroot");
		SafeLog.log.debug(TAG, "filesroot url is : " + query.toString());
		FilesRootTask task = new FilesRootTask(jobID, resultHandler, query.toString(), null);
		startJob(task);
		return jobID;
	}

	public String unshareNode(com.evlalix.sync.api.FileEntry node) {
		String jobID = randomId();
		String nodePreview = node.getPreview();
		// Without a preview there is nothing to unshare. The call fails at once with what 51 and
		// success false, and no request is made.
		if (nodePreview == null) {
			TaskResult taskResult = newResult(jobID, null);
			taskResult.setSuccess(false);
			sendMessage(resultHandler, 51, taskResult);
			return jobID;
		}
		String base = com.evlalix.sync.api.ApiConstants.deleteUrlFormat;
		nodePreview = "/api/v1/" + nodePreview;
		// deleteUrlFormat receives "/api/v1/" plus the preview as its only argument.
		String sharedUrl = String.format(base, nodePreview);

		String remoteUrl = com.evlalix.sync.api.ApiConstants.baseUrl + node.getUrl();
		BaseTask task = new UnshareTask(jobID, resultHandler, sharedUrl, remoteUrl, node.isFolder(), null);
		startJob(task);
		return jobID;
	}

	/**
	 * recycleBinUrl is appended to baseUrl, then "?action=Update&updateType=empty".
	 */
	public String recycleBinEmpty(String recycleBinUrl) {
		String jobID = randomId();
		StringBuilder query = new StringBuilder(100);
		query.append(com.evlalix.sync.api.ApiConstants.baseUrl);
		query.append(recycleBinUrl);
		query.append("?action=Update&updateType=empty");

		SafeLog.log.debug(TAG, "recyclebinempty  url is : " + query.toString());
		RecycleBinEmptyTask task = new RecycleBinEmptyTask(jobID, resultHandler, query.toString(), null);
		startJob(task);
		return jobID;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String requestRecycleBinUrl(String url) {
		String jobID = randomId();
		SafeLog.log.debug(TAG, "recyclebinUrl url is : " + url);
		RecycleBinFetchTask task = new RecycleBinFetchTask(jobID, resultHandler, url, null);
		startJob(task);
		return jobID;
	}

	/**
	 * ProductConfig.recycleV1 chooses the older recycle bin path. Otherwise the V2 path is used,
	 * and both are fetched through requestRecycleBinUrl.
	 */
	public String requestRecycleBinDefault() {
		StringBuilder query = new StringBuilder(100);
		query.append(com.evlalix.sync.api.ApiConstants.baseUrl);
		if (ProductConfig.recycleV1)
			query.append(com.evlalix.sync.api.ApiConstants.recyclebinPath);
		else
			query.append(com.evlalix.sync.api.ApiConstants.recyclebinV2Path);
		return requestRecycleBinUrl(query.toString());
	}

	public void setBaseUrl(String serverURL) {
		baseUrl = serverURL;
	}

	/**
	 * Prefs are cleared first. If no remote path was saved there is nothing to delete remotely,
	 * and nothing more is done.
	 */
	public void removeResumeUploadTask() {
		String remotePath = clearUploadPrefs();
		if (remotePath == null)
			return;

		SafeLog.log.debug(TAG, "in removeResumeUploadTask " + remotePath);

		String jobID = randomId();
		DeletePartialTask task = new DeletePartialTask(jobID, resultHandler, remotePath, null);
		// The handle is registered under the job id before the thread starts, as startJob does.
		// The task runs inside RemoveResumeTaskRunnable instead of directly.
		RequestHandle handle = new RequestHandle(task.getRequest());
		netManager.getRequestRegistry().putRequest(jobID, handle);
		Thread thread = new Thread(new RemoveResumeTaskRunnable(this, task, jobID));
		thread.setDaemon(true);
		thread.start();
	}

	/* Prefs */
	public synchronized String clearUploadPrefs() {
		// The remote path is read before the keys are removed, so the caller can still delete the
		// partial upload.
		SharedPreferences.Editor editor = prefs.edit();
		String remotePath = prefs.getString(uploadRemotePathKey, null);

		editor.remove(uploadLocalPathKey);
		editor.remove(uploadRemotePathKey);
		editor.remove(uploadLastModifiedKey);
		editor.remove(uploadNeedDeleteKey);
		editor.remove(uploadCancelledKey);
		editor.commit();

		return remotePath;
	}

	/**
	 * Missing keys give null paths, 0 and false, so the result is never null. An empty localPath
	 * means no saved job.
	 */
	public synchronized ResumeTask readUploadPrefs() {
		ResumeTask resume = new ResumeTask();
		resume.localPath = prefs.getString(uploadLocalPathKey, null);
		resume.remotePath = prefs.getString(uploadRemotePathKey, null);
		resume.localLastModified = prefs.getLong(uploadLastModifiedKey, 0);
		resume.needDeleteLocal = prefs.getBoolean(uploadNeedDeleteKey, false);
		resume.cancelled = prefs.getBoolean(uploadCancelledKey, false);
		return resume;
	}
}
