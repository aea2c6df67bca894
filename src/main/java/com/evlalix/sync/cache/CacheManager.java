package com.evlalix.sync.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.provider.BaseColumns;

import com.evlalix.sync.util.ValueUtils.SafeLog;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.ui.SDLocalFileList;
import com.evlalix.sync.util.StorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to manage the on-disk cache. To facilitate this, create one
 * private static instance of it within the cache to be managed and access through the getInstance() method
 *
 */
public class CacheManager {
	/*
	 * Implementation note: Currently, the LRU (least recently used) is being based on the time
	 * in milliseconds since the last modified time.
	 * The cached files are stored in a shared directory.
	 */

	/**
	 * The instance of the CacheManager is used to manage cache.
	 */
	private static CacheManager instance = null;

    public static final String CACHEMAN_TAG = "SafeSync.CacheManager";

	/**
	 * The directory in the file system to cache URL contents.
	 */
	static File cacheDir;

	/*
	 * When true, remove() does nothing
	 */
	private static boolean disabled = false;

	private static long defaultMaxSize = 100 * 1024 * 1024; // 100mb
	private static long maxSize = defaultMaxSize;

	private static long lastCheckTime = 0;

	private static long currentSize = 0;
	private static final long UPDATESIZE_ITV = 60 * 200; //UPDATESIZE every 12 seconds

	/**
	 * The database columns used for the table.
	 */
	private static final String[] idProjection = new String[] { BaseColumns._ID };

	private static DatabaseUtils.InsertHelper insertHelper = null;
	private static SQLiteDatabase database = null;

	private static int urlColumn = -1;
	private static int filepathColumn = -1;
	private static int jsonColumn = -1;
	private static int lastModifyColumn = -1;
	private static int expiresColumn = -1;
	private static int mimetypeColumn = -1;
	private static int contentLengthColumn = -1;

	public static int typeInMemory = 0;
	public static int typeFile = 1;
	public static int typeStream = 2;

	/**
	 * Instances come only from getInstance.
	 */
	private CacheManager() {
	}

	public static class CacheEntry {
		//non-null if type is in memory
		String json;
		String lastModify=null; //last modify for url

		//write to this file
		File file = null;
		/**
		 * Rows with 0 here, such as in-memory entries, are never picked for trimming.
		 */
		long contentLength = 0;
		int type = -1;
		/**
		 * Set to the current time on create and touch, so it holds the last access time. Trimming
		 * removes the smallest values first.
		 */
		long expires = 0;
		String filepath = null;
		String mimeType=null;

		public CacheEntry() {
		}
		public String getLastModify() {
			return lastModify;
		}

		public void setContentLength(long contentLength) {
			this.contentLength=contentLength;
		}

		public void setLastModify(String lastModify) {
			this.lastModify = lastModify;
		}

		public File getFile(){
			return file;
		}

		public void setMimeType(String mimeType) {
			this.mimeType=mimeType;
		}

		public String getJson(){
			return json;
		}

		public String getMimeType(){
			return mimeType;
		}
	}

	/**
	 * Only the first call sets up the database, column indexes, cache directory and maxSize. Later
	 * calls return the same instance and ignore context.
	 */
	public static synchronized CacheManager getInstance(Context context) {

		if (instance == null) {
			instance = new CacheManager();
            // set first, so that a recreated table below clears the files of the rows it lost
            cacheDir = new File(Environment.getExternalStorageDirectory(),".safesync");
			try{
				database = context.openOrCreateDatabase("safesync.db",Context.MODE_PRIVATE,null);
			}catch(SQLiteException e) {
				// A database that cannot be opened is deleted and opened once more. If deletion
				// fails, database stays null and the null-checked methods return early.
				if(context.deleteDatabase("safesync.db")) {
					database = context.openOrCreateDatabase("safesync.db",Context.MODE_PRIVATE,null);
				}
			}
			if(database!= null){
				// Any version but 1, including 0 for a new file, drops and recreates the table in
				// one transaction.
				if (database.getVersion() != 1) {
					database.beginTransaction();
					try {
						upgradeDatabase();
						createTable();
						database.setTransactionSuccessful();
					} finally {
						database.endTransaction();
					}
					startClearTask();
				}
			}

			if(database!= null){
				database.execSQL("PRAGMA read_uncommitted = true;");
				// Java-level locking is off, so writes are serialised only through this class's
				// synchronized methods.
				database.setLockingEnabled(false);
				// Column indexes are looked up once here. insertEntry binds by them.
				insertHelper = new DatabaseUtils.InsertHelper(database, "cache");

				urlColumn = insertHelper.getColumnIndex("url");
				filepathColumn = insertHelper.getColumnIndex("filepath");
				jsonColumn = insertHelper.getColumnIndex("json");
				lastModifyColumn = insertHelper.getColumnIndex("lastmodify");
				expiresColumn = insertHelper.getColumnIndex("expires");
				mimetypeColumn = insertHelper.getColumnIndex("mimetype");
				contentLengthColumn = insertHelper.getColumnIndex("contentlength");
			}


			// ensureCacheDir is true only when the directory was just created.
			if (ensureCacheDir()) {
				startClearTask();
			}

			// The preference is in megabytes. For example, 100 becomes 104857600 bytes. A result of
			// 0 or less keeps the default, as setMaxSize does.
			maxSize = PrefsStore.getCacheSize() * 1024 * 1024; //M convert to Byte

			if (maxSize <= 0) {
				maxSize = defaultMaxSize;
			}
		}

		return instance;
	}

	private static void createTable() {
		if(database==null){
			return;
		}
		// UNIQUE(url) ON CONFLICT REPLACE lets insertEntry overwrite the row for a key, which put
		// and touch rely on.
		database.execSQL(
				"CREATE TABLE cache ("
						+ "_id INTEGER PRIMARY KEY,"
						+ " url TEXT NOT NULL,"
						+ " filepath TEXT,"
						+ " json TEXT,"
						+ " lastmodify TEXT,"
						+ " expires INTEGER,"
						+ " mimetype TEXT,"
						+ " contentlength INTEGER,"
						+ "  UNIQUE (url) ON CONFLICT REPLACE"
						+ ");");
		database.execSQL(
				"CREATE INDEX cacheUrlIndex ON cache (url)");
	}

	/**
	 * Recursive. Each subdirectory's own length() is added as well as its contents. A null or
	 * non-directory argument gives 0.
	 */
	private static long calculateDirSize(File dir) {
		if (dir == null)
			return 0;
		if (!dir.isDirectory()) {
			return 0;
		}
		long dirSize = 0;
		File[] files = dir.listFiles();
		if(files!=null){
			for (final File file : files) {
				if (file.isFile()) {
					dirSize += file.length();
				} else if (file.isDirectory()) {
					dirSize += file.length();
					dirSize += calculateDirSize(file);
				}
			}
		}

		return dirSize;
	}

	/**
	 * Left-pads to 8 hex digits, e.g. 0x1a2b gives "00001a2b". Negative hashes are already 8
	 * digits, e.g. -1 gives "ffffffff".
	 */
	private void appendHexPadded(int hash,StringBuilder sb)
    {
        String h = Integer.toHexString(hash);
        switch (h.length()) {
            case 1:
                sb.append("0000000"); break;
            case 2:
                sb.append("000000"); break;
            case 3:
                sb.append("00000"); break;
            case 4:
                sb.append("0000"); break;
            case 5:
                sb.append("000"); break;
            case 6:
                sb.append("00"); break;
            case 7:
                sb.append("0"); break;
        }
        sb.append(h);
    }

    private void assignCacheFile(String url, CacheEntry entry) {
        int hash = url.hashCode();
        // The text after the last dot is the extension, e.g. ".../Report.PDF" keeps ".pdf". Other
        // extensions are dropped from the name.
        String[] urlSplits = url.toLowerCase().split("\\.");
        String ext = urlSplits[urlSplits.length - 1];
        String suffix = "";
        if (ext.equals("xls")||ext.equals("xlsx")
                ||ext.equals("doc")||ext.equals("docx")
                ||ext.equals("ppt")||ext.equals("pptx")
                ||ext.equals("pdf")||ext.equals("txt")){
            suffix = "."+ext;
        }
        StringBuilder sb = new StringBuilder(8);
        appendHexPadded(hash, sb);
        String filename = sb.toString() + suffix;

        File file = new File(getCacheDir(), filename);
        boolean foundPathHint = true;
        // On a name clash, the stored row for this url is tried first. If it has a length, its
        // file name is reused. Otherwise hash+1, hash+2… is probed until a free name is found,
        // wrapping past 0x7fffffff into 8-digit negatives.
        while (file.exists()) {
            if(foundPathHint){
                //reuse the file name already stored for this url
                CacheEntry oldentry = getCacheEntry(url);
				if(oldentry !=null && oldentry.contentLength>0){
					if(filename.equals(oldentry.filepath)){
						filename = oldentry.filepath;
						file = new File(getCacheDir(), filename);
						break;
					}else{
						filename = oldentry.filepath;
						file = new File(getCacheDir(), filename);
						break;
					}
				}
				foundPathHint = false;
			}
            sb = new StringBuilder(8);
            appendHexPadded(++hash, sb);
            filename = sb.toString() + suffix;
            file = new File(getCacheDir(), filename);
        }
        entry.filepath = filename;
        entry.file = file;
    }

	/**
	 * Tries to create the directory if needed. If it can't, logs and returns false.
	 *
	 * @return true if the directory was created, false if it already existed or could not be created.
	 */
	private static boolean ensureCacheDir() {
		if (!getCacheDir().exists()) {
			if (!getCacheDir().mkdirs()) {
				SafeLog.warn(CACHEMAN_TAG, "Unable to create cache directory");
				return false;
			} else
				return true;
		}
		return false;
	}

	/**
	 * Sums recorded content lengths, not sizes on disk.
	 */
	private long getCacheTotalSize(){
		Cursor cursor = null;
		long size = 0;
		try {
			cursor = database.rawQuery("SELECT SUM(contentlength) as sum FROM cache", null);
			if (cursor.moveToFirst()) {
				size = cursor.getLong(0);
			}
		}catch (IllegalStateException e) {
			SafeLog.errorWithThrowable(CACHEMAN_TAG, "getCacheTotalSize", e);
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		SafeLog.info(CACHEMAN_TAG,"getCacheTotalSize: " + size);
		return size;
	}

	/**
	 * Returns null rather than an empty list when the table is empty or the query fails.
	 */
	private List<String> getAllCacheFileNames(){

		Cursor cursor = null;
		List<String> list = null;
		try {
			cursor = database.rawQuery(
					"SELECT filepath FROM cache",
					null);

			if (null!=cursor&&cursor.moveToFirst()) {
				list = new ArrayList<>(cursor.getCount());
				do {
					String fname = cursor.getString(0);
					list.add(fname);
				}while (cursor.moveToNext());
			}
		}catch (IllegalStateException e) {
			SafeLog.errorWithThrowable(CACHEMAN_TAG, "getAllCacheFileNames", e);
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Deletes rows oldest-expires first until their lengths reach trimSize. Returns their file
	 * names; the caller deletes the files.
	 */
	private List<String> selectFilesToTrim(final long trimSize){
		Cursor cursor = null;
		SQLiteStatement deleteOldFilesStatement = null;
		long sizeCollected = 0;
		List<String> list = new ArrayList<>(100);
		try {
			// this statement will order the entries by expires in ascending
			// order, so the entries with the earliest expires time are removed first
			cursor = database.rawQuery(
					"SELECT contentlength, filepath FROM cache ORDER BY expires ASC",
					null);
			if (cursor.moveToFirst()) {
				StringBuilder sql = new StringBuilder(
						"DELETE FROM cache WHERE filepath IN (?");
				// Must equal the number of placeholders built above. Unbound slots are NULL and
				// match no row.
				int bindCount = 100;
				for (int i = 1; i < bindCount; i++) {
					sql.append(", ?");
				}
				sql.append(")");
				String sqlstr = sql.toString();
				try {
					int argIndex = 1;
					deleteOldFilesStatement =database.compileStatement(sqlstr);
					do {
						long contentLength = cursor.getLong(0);
						// In a do-while, continue still goes through the loop condition, so the
						// cursor advances.
						if (contentLength == 0) {
							continue;
						}
						sizeCollected += contentLength;
						String filepath = cursor.getString(1);
						deleteOldFilesStatement.bindString(argIndex, filepath);
						list.add(filepath);
						argIndex++;
						if (argIndex > bindCount) {
							deleteOldFilesStatement.execute();
							deleteOldFilesStatement .clearBindings();
							argIndex = 1;
						}
					} while (cursor.moveToNext() && sizeCollected < trimSize);

					if (argIndex > 1) {
						deleteOldFilesStatement.execute();
					}
				} catch (IllegalStateException e) {
					SafeLog.errorWithThrowable(CACHEMAN_TAG, "trimCache SQLiteStatement", e);
				} finally {
					if (deleteOldFilesStatement != null) {
						deleteOldFilesStatement.close();
					}
				}
			}
		} catch (IllegalStateException e) {
			SafeLog.errorWithThrowable(CACHEMAN_TAG, "trimCache Cursor", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	private void trimCache(final long trimSize) {

        //delete files that have no database entry
        List<String> filenames = getAllCacheFileNames();
        // Removes files with no row. If the name list is null, every file in the directory goes.
        String[] files = getCacheDir().list(new CacheFileFilter(this, filenames));
        if(files!=null){
            for(String fname:files){
				File recfile=new File(getCacheDir(), fname);
				if(!recfile.delete()){
                    SafeLog.error(CACHEMAN_TAG, recfile.getPath() + " delete failed.");
                }
            }
        }

        // E.g. a 120 MB directory with maxSize 100 MB trims 20 MB, counted by row lengths.
        long trimDirSize = calculateDirSize(getCacheDir()) - maxSize;
        if(trimDirSize>0){
            //delete old
            List<String> list = selectFilesToTrim(trimDirSize);
            int listSize = list.size();
            for (int i = 0; i < listSize; i++) {
                File fname = new File(getCacheDir(), list.get(i));
                if (!fname.delete()) {
                    SafeLog.error(CACHEMAN_TAG, fname.getPath() + " delete failed.");
                }
            }
        }

		// Headroom under maxSize is smaller than the request. E.g. max 100, total 95, request 10
		// trims 10.
		if(maxSize-getCacheTotalSize() < trimSize){
            List<String> list = selectFilesToTrim(trimSize);
            int listSize = list.size();
            for (int i = 0; i < listSize; i++) {
                File fname = new File(getCacheDir(), list.get(i));
                if (!fname.delete()) {
                    SafeLog.error(CACHEMAN_TAG, fname.getPath() + " delete failed.");
                }
            }
        }

		// External space alone cannot hold the request but would with cache freed, so only the
		// shortfall is trimmed. E.g. request 50 MB, free 30 MB, cache 40 MB trims 20 MB.
		if(trimSize > StorageUtil.getAvailableExternalBytes()
				&& trimSize < StorageUtil.getAvailableExternalBytes() + getCacheTotalSize()){
			List<String> list = selectFilesToTrim(trimSize - StorageUtil.getAvailableExternalBytes());
			int listSize = list.size();
			for (int i = 0; i < listSize; i++) {
				File fname = new File(getCacheDir(), list.get(i));
				if (!fname.delete()) {
					SafeLog.error(CACHEMAN_TAG, fname.getPath() + " delete failed.");
				}
			}
		}
	}

	/**
	 * Deletes all the files in the cache directory on a background thread.
	 */
	private static boolean startClearTask() {
		if (cacheDir == null) {
			return true;
		}
		// Deletes every file on an unsynchronized background thread and leaves table rows in
		// place.
		final ClearCacheTask clear = new ClearCacheTask();

        new Thread(clear).start();

        return true;
	}
    private static void upgradeDatabase() {
        int version = database.getVersion();
        if (0 != version) {
            SafeLog.info(CACHEMAN_TAG,
                    "Upgrading cache database from version " + version
                            + " to "+1+", which will destroy all old data");
        }
        // All rows are dropped. The version is set in the same transaction as createTable.
        database.execSQL("DROP TABLE IF EXISTS cache");
        database.setVersion(1);
    }

	/**
	 * use when content uncached, content could be large
	 *
	 * @param url the url to store as key
	 * @return will return a CacheEntry, which contains the file to write to.
	 */
	public CacheEntry createEntry(String url, int dtp,String json) {
		return createEntry(url,0,dtp,json);
	}

	/**
	 * use when content uncached, content could be large
	 *
	 * @param url the url to store as key
	 * @return will return a CacheEntry, which contains the file to write to.
	 */
	public CacheEntry createEntry(String url, long dsid,int dtp,String json) {
		// A non-zero dsid is prefixed in decimal, e.g. 42 and "/a" give "42/a", the same rule as
		// prefixKey.
		if(dsid!=0){
			url = dsid +url;
		}
		CacheEntry entry = new CacheEntry();
		entry.type = dtp;
		if (dtp==typeInMemory) {
			entry.json = json;
			entry.contentLength = 0;
		} else {
			// No row is written here; the caller must put() the entry.
			assignCacheFile(url,entry);
			FileOutputStream out;
			try {
				// Opening creates or truncates the file so the name is taken for later probes.
				// null is returned if it cannot be opened even after recreating the directory.
				out = new FileOutputStream(entry.file);
			} catch (FileNotFoundException e) {
				if (!ensureCacheDir()) {
					return null;
				}
				try {
					out = new FileOutputStream(entry.file);
				} catch (FileNotFoundException e1) {
					// just give up.
					return null;
				}
			}
			try { out.close(); } catch (Exception e) { }
		}
		// Marks the entry as freshly used for trim order.
		entry.expires = System.currentTimeMillis();
		return entry;
	}

	public void remove(String url,int dtp) {
		remove(url,0,dtp);
	}

	public void remove(String url,long dsid,int dtp) {
		if (disabled) {
			return;
		}
		String key=prefixKey(url,dsid);
		// For file types, a row whose file is gone is dropped inside getCacheFile, and null comes
		// back.
		CacheEntry entry = getCacheFile(url,dsid,dtp);
		if(entry!=null){
			if(entry.file !=null){
				try{
					entry.file.delete();
				}catch (Exception e) {

				}
			}
			deleteByUrl(key);
		}
	}

	/**
	 * Expects an already prefixed key. The file field is left unset.
	 */
	private CacheEntry getCacheEntry(String url) {
		if(url == null || database ==null){
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT filepath, json, lastmodify, expires, mimetype, contentlength "
							+ "FROM cache WHERE url = ?",
					new String[] {url });
			if (!cursor.moveToFirst()) {
				return null;
			}
			CacheEntry ret = new CacheEntry();
			ret.filepath = cursor.getString(0);
			ret.json = cursor.getString(1);
			ret.lastModify = cursor.getString(2);
			ret.expires = cursor.getLong(3);
			ret.mimeType = cursor.getString(4);
			ret.contentLength = cursor.getLong(5);

			cursor.close();

			return ret;
		} catch (IllegalStateException e) {
			SafeLog.errorWithThrowable(CACHEMAN_TAG, "getCache", e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private synchronized void insertEntry(String url, CacheEntry entry) {
		if(url == null || database ==null){
			return;
		}
		insertHelper.prepareForInsert();
		insertHelper.bind(urlColumn, url);
		insertHelper.bind(filepathColumn, entry.filepath);
		insertHelper.bind(jsonColumn, entry.json);
		insertHelper.bind(lastModifyColumn, entry.lastModify);
		insertHelper.bind(expiresColumn, entry.expires);
		insertHelper.bind(mimetypeColumn, entry.mimeType);
		insertHelper.bind(contentLengthColumn, entry.contentLength);
		insertHelper.execute();
	}

	private synchronized void deleteByUrl(String url) {
		if(url == null || database ==null){
			return;
		}
		database.execSQL("DELETE FROM cache WHERE url = ?", new String[] {url});
	}

	/**
	 * Given the url of a requested page or asset, return the full filepath and filename from the
	 * cache dir. Returns null if the file isn't present in the cache.
	 *
	 * @return a file handle to the cache (link) pointing to file location, if found, or null if not.
	 */
	public CacheEntry getCacheFile(String url,int dtp) {
		return getCacheFile(url,0,dtp);
	}

	/**
	 * Given the url of a requested page or asset, return the full filepath and filename from the
	 * cache dir. Returns null if the file isn't present in the cache.
	 *
	 * @return a file handle to the cache (link) pointing to file location, if found, or null if not.
	 */
	public CacheEntry getCacheFile(String url,long dsid,int dtp) {

		String key = url;
		if (dsid!=0) {
			key = dsid+key;
		}
		CacheEntry cacheEntry = getCacheEntry(key);

		// The in-memory type returns the row as is, even null, with no file check.
		if (dtp==typeInMemory){
			SafeLog.verbose(CACHEMAN_TAG, "getCacheFile for url "+url);
			return cacheEntry;
		}

		if(cacheEntry==null){
			return null;
		}
		cacheEntry.file = new File(getCacheDir(), cacheEntry.filepath);
		// A row whose file has vanished is deleted so later lookups miss cleanly.
		if(!cacheEntry.file.exists()){
			deleteByUrl(key);
			return null;
		}

		SafeLog.verbose(CACHEMAN_TAG, "getCacheFile for url "+url);
		return cacheEntry;
	}

	/**
	 * Prefixes the url with the dsid when one is given.
	 */
	private static String prefixKey(String url,long dsid) {
		if (dsid!=0) {
			url = dsid+url;
		}
		return url;
	}

	public synchronized void put(String url, long dsid,CacheEntry ce) {

		String key=prefixKey(url,dsid);

		// A file-backed entry whose file was deleted is not recorded. Entries with a null file are
		// still inserted.
		if((ce.type ==typeFile || ce.type==typeStream) && ce.file!=null && !ce.file.exists()){
			return;
		}

		insertEntry(key, ce);
		SafeLog.verbose(CACHEMAN_TAG, "saveCacheFile for url " + url);
	}

	public void put(String url,CacheEntry ce) {
		put(url,0,ce);
	}

	/**
	 * 预留空间，尺寸单位 byte
	 * @return 外部存储不可用时返回 false
	 */
	public synchronized boolean reserveSpace(long size){

		long currentTime = System.currentTimeMillis();

		// lastCheckTime moves on every call, so a recount needs a 12 s gap between calls, not 12 s
		// since the last recount. Between recounts, currentSize is only an estimate grown by
		// reserved sizes.
		if(currentTime - lastCheckTime >= UPDATESIZE_ITV
                || currentTime < lastCheckTime){//程序启动或设置时间回退后重计算尺寸

            if(!SDLocalFileList.isSdCardMounted()){
                return false;
            }
            currentSize = calculateDirSize(getCacheDir());
		}

		// The first test keeps an over-limit cache from being read as having room.
		if (maxSize < currentSize
                || maxSize - currentSize < size){//空间不足
			trimCache(size);
			currentSize = calculateDirSize(getCacheDir());
		}
		currentSize += size;

        lastCheckTime = currentTime;

		return true;
	}

	/**
	 * Deletes all rows from the cache table.
	 */
	public void clearAll() {
		if (database == null){
			return;
		}
		database.delete("cache", null, null);
	}

	/**
	 * hasSpaceFor checks whether the cache can hold the requested space, trimming the cache to make room.
	 */
	public synchronized boolean hasSpaceFor(long spaceRequest) {
		if (spaceRequest < 0)
			return false;

		if(!SDLocalFileList.isSdCardMounted()){
			return false;
		}

		if(spaceRequest > maxSize){
			return false;
		}

		final long remainingFree = StorageUtil.getAvailableExternalBytes();
		if (remainingFree + getCacheTotalSize() < spaceRequest) {
			return false;
		}

		// Returns true after trimming without re-checking the space that results.
		trimCache(spaceRequest);
		return true;
	}

	/**
	 * Sets the maximum size in bytes to allow for the cache to reach,
	 * values less than or equal to 0 return, and do not effect the max size.
	 * @param size the size, in bytes.
	 */
	public void setMaxSize(long size) {
		// Changes only the static limit for this process. The preference is not written.
		if (size <= 0)
			return;
		maxSize = size;
	}

	/**
	 * The directory where the CacheManager stores cached files.
	 */
	public static File getCacheDir() {
		return cacheDir;
	}

	public void touch(String url,int dtp) {
		touch(url,0,dtp);
	}

	/********************database operating*******************/
	public synchronized void touch(String url,long dsid,int dtp) {
		url=prefixKey(url,dsid);
		CacheEntry ce = getCacheEntry(url);
		if (ce != null) {
			ce.expires = System.currentTimeMillis();
			insertEntry(url, ce);
		}
	}
}
