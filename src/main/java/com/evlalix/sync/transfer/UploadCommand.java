/*
 * Uploads a local file with an HTTP PUT to the base URL plus the encoded remote path, optionally
 * compressing images first and reporting progress through a wrapping entity. doWork moves stage
 * from 1 (compression) to 2 (upload). onCancelled uses stage to decide whether the remote copy
 * must be deleted with a DeleteCommand, and tempFileCreated to delete a local file made only for
 * the upload. Responses other than 200 or 201 become an HttpException carrying the status code,
 * which Command maps to a message or retries.
 */
package com.evlalix.sync.transfer;

import android.net.Uri;
import android.util.Log;

import com.evlalix.sync.util.ImageCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;

/**
 * Command for uploading a file to the server.
 */
public class UploadCommand extends Command {

	static final String TAG = "o";

	private String remotePath; //remote full path contain file name
	private String remoteBase;
	private String localPath;
	/**
	 * True when localPath points at a file this command may delete: a compressed copy or a path
	 * recognised as temporary.
	 */
	private boolean tempFileCreated;
	private int imageQuality;
	/**
	 * 0 before doWork, 1 during compression, 2 once the upload itself begins.
	 */
	private int stage;

	ProgressListener listener;

	public UploadCommand(ServerAccount account, String baseUrl,
			String remoteFilePath, String localFilePath,
			CommandCallback callback, ProgressListener listener, int imageQuality) {
		super(account, callback);
		tempFileCreated = false;
		stage = 0;

		this.remotePath = remoteFilePath;
		this.remoteBase = baseUrl;
		this.localPath = localFilePath;
		this.listener = listener;
		
		this.imageQuality = imageQuality;
	}
	
	private String buildUploadUrl() {
		// Only remotePath is encoded, and Uri.encode escapes slashes too, so "dir/a b.txt" becomes
		// "dir%2Fa%20b.txt".
		return remoteBase + Uri.encode(remotePath);
	}

	@Override
	protected void onCancelled() {
		if (tempFileCreated) {
			File incompleteUploadFile = new File(localPath);
			if (incompleteUploadFile.exists()) {
				incompleteUploadFile.delete();
			}
		}

		// Remote delete happens only once the PUT stage is reached; compression alone sends
		// nothing to the server.
		if (stage > 1) {
			final DeleteCommand cancelCommand = new DeleteCommand(account, null,
					remoteBase + Uri.encode(remotePath));
			cancelCommand.setMaxRetries(1);
			Thread t = new Thread(new UploadCancelTask(this, cancelCommand));
			// delete the remote file; run() executes on the calling thread
			try {
				t.run();
				// The thread was never started, so join returns immediately and the 10-second
				// limit has no effect.
				t.join(10000);
			} catch (InterruptedException e) {
				Log.d(TAG, "Upload doCancelJob() InterruptedException");
			}
		}
	}

	@Override
	protected void doWork() throws Exception {
		if (remoteBase != null && !remoteBase.equals("") && 
				remotePath != null && !remotePath.equals("")) {
			Log.d(TAG, "Upload command run");
			stage = 1;
			// before upload check if need to compress the photo
			// when imageQuality is less than or equal to 0, it means not set value
			if (imageQuality > 0) {
				ImageCompressor imageCompressor = new ImageCompressor(imageQuality);
				String targetPath = imageCompressor.compressImage(localPath);
				// If compressImage returns null, the original path is kept and not marked as
				// temporary.
				if (targetPath != null) {
					localPath = targetPath;
					tempFileCreated = true;
				}
			}

			// Cancel check between compression and upload. The InterruptedException makes execute
			// treat it as a cancel, and stage is still 1, so onCancelled skips the remote delete.
			if (cancelled) {
				throw new InterruptedException();
			}
			stage = 2;
			
			// Paths containing these markers are treated as temporary copies and deleted after the
			// upload attempt, whether it succeeded or failed.
			if (localPath.contains(".safesync4tmp") || localPath.contains("/data/data")) {
				tempFileCreated = true;
			}
			
			File file = new File(localPath);
			FileInputStream uploadstream = null;
			try {
				uploadstream = new FileInputStream(file);
				// Read before sending; it serves as Content-Length, since chunking is off, and as
				// the progress total.
				final long uploadlength = file.length();

				final HttpPut putRequest = new HttpPut(buildUploadUrl());
				putRequest.addHeader(new BasicHeader("X-Humyo-Create-Dirs",
						"1"));

				InputStreamEntity streamEntity = new InputStreamEntity(uploadstream,
						uploadlength);
				HttpEntity httpentity = streamEntity;
				streamEntity.setContentType("application/octet-stream");
				streamEntity.setChunked(false);

				if (listener != null) {
					httpentity = new ProgressEntity(httpentity, uploadlength,
							listener);
				}

				putRequest.setEntity(httpentity);

				// Assigned before executing so that cancel can abort the PUT mid-transfer.
				this.request = putRequest;
				HttpResponse response = HttpHelper.executeWithTimeouts(account.getHttpClient(),
						putRequest, -1, -1);
				int code = response.getStatusLine().getStatusCode();

				if (response.getEntity() != null)
					response.getEntity().consumeContent();

				// For example, a 507 response throws HttpException("507"), which handleFailure
				// maps to "Server Storage is Full!" without retrying.
				if (code != 201 && code != 200) {
					throw new HttpException(Integer.toString(code));
				}
			} catch (Exception e) {
				Log.d(TAG, "Upload Exception = " + e.toString());
				throw e;
			} finally {
				// The file is deleted only if its input stream opened, and this happens after
				// every attempt, success or failure.
				if (uploadstream != null) {
					uploadstream.close();
					if (tempFileCreated) {
						file.delete();
					}
				}
			}
		} 
	}

	/**
	 * Wraps the request entity so that everything HttpClient sends passes through
	 * ProgressOutputStream and is counted.
	 */
	private static class ProgressEntity extends HttpEntityWrapper {
		private final long contentLength;
		private final ProgressListener listener;

		public ProgressEntity(HttpEntity wrappedEntity, long length,
				ProgressListener lstner) {
			super(wrappedEntity);
			this.contentLength = length;
			this.listener = lstner;
		}

		public void writeTo(OutputStream out) throws IOException {
			FilterOutputStream fos = new ProgressOutputStream(out,
					contentLength, listener);
			try {
				super.writeTo(fos);
			} catch (IOException e) {
				throw e;
			} finally {
				fos.close();
			}

		}

		/**
		 * Counts written bytes and throttles listener calls to reportIntervalMs, which is read
		 * once at construction.
		 */
		private static class ProgressOutputStream extends FilterOutputStream {
			private final ProgressListener listener;
			private long bytesWritten;
			private long lastReportTime;
			private long reportIntervalMs;
			private long totalLength;

			public ProgressOutputStream(OutputStream wrappedStream,
					long length, ProgressListener lstner) {
				super(wrappedStream);
				// lastReportTime 0 makes the first write report at once.
				lastReportTime = 0;
				bytesWritten = 0;
				reportIntervalMs = 0;

				totalLength = length;
				this.listener = lstner;

				if (listener != null) {
					// Report interval time between two continuous progress
					// callback in mili-seconds
					reportIntervalMs = listener.getIntervalMillis();
				}
			}

			@Override
			public void write(int oneByte) throws IOException {
				super.write(oneByte);
				bytesWritten++;

				if (listener != null) {
					long curTime = System.currentTimeMillis();
					if ((curTime - lastReportTime) > reportIntervalMs) {
						lastReportTime = curTime;
						// For example, 32768 of 131072 bytes reports 25.
						listener.onProgress(bytesWritten, (int) ((bytesWritten / (double) totalLength) * 100));
					}
				}
			}

			@Override
			public void write(byte[] buffer, int offset, int count) throws IOException {
				// Writes straight to out, because FilterOutputStream's array write would pass each
				// byte through the overridden write(int) and count it twice.
				out.write(buffer, offset, count);
				bytesWritten += count;

				if (listener != null) {
					long curTime = System.currentTimeMillis();
					if ((curTime - lastReportTime) > reportIntervalMs) {
						lastReportTime = curTime;
						listener.onProgress(bytesWritten, (int) ((bytesWritten / (double) totalLength) * 100));
					}
				}
			}
		}
	}
}
