/*
 * Downloads one URL to destDir/fileName by wrapping the response body in a DownloadStream. The
 * stream copies the body to the file in 4 KB chunks and reports progress to an optional listener
 * at the listener's interval. A body shorter than the advertised Content-Length raises an
 * IOException, which Command treats as retryable, so doWork runs again and rewrites the file from
 * the start. On cancel, onCancelled deletes the partial file.
 */
package com.evlalix.sync.transfer;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Command for downloading a file from the server.
 */
public class DownloadCommand extends Command {

	private static final String TAG = "e";
	private String fileName;
	private String destDir;
	private String url;

	private DownloadStream stream = null;

	ProgressListener listener;

	public DownloadCommand(ServerAccount account, String destDir,
			String fileName, String url, CommandCallback callback, ProgressListener listener) {
		super(account, callback);

		this.fileName = fileName;
		this.destDir = destDir;

		this.url = url;
		this.listener = listener;
	}

	@Override
	protected void onCancelled() {
		// Builds the same path that doWork writes, so whatever was written, complete or not, is
		// removed.
		File incompleteDownloadFile = new File(destDir + "/" + fileName);
		if (incompleteDownloadFile.exists()) {
			boolean deleted = incompleteDownloadFile.delete();
			Log.d(TAG, "Delete Temp File = " + deleted);
		}
	}

	@Override
	protected void doWork() throws Exception {
		// A null or empty url makes doWork return without error, so execute reports Successful and
		// no file is written.
		if (url != null && !url.equals("")) {
			Log.d(TAG, "Download command run");
			// Stored in request so that cancel can abort the transfer mid-stream.
			request = new HttpGet(url);
			HttpResponse response = HttpHelper.executeWithTimeouts(account.getHttpClient(),
					request, -1, -1);
			
			// The constructor throws IOException when the response has no entity.
			stream = new DownloadStream(response, listener);
			Log.d(TAG, destDir + "/" + fileName);
			stream.saveTo(destDir + "/" + fileName);
			response.getEntity().consumeContent();
		}

	}

	private static class DownloadStream extends FilterInputStream {
		private final ProgressListener listener;
		private String charset;
		private String contentType;
		private long contentLength;

		public DownloadStream(HttpResponse httpResponse,
				ProgressListener listener) throws IOException {
			// Passes null because the content stream can only be fetched after the entity null
			// check; in is assigned just below.
			super(null);
			this.listener = listener;
			HttpEntity entity = httpResponse.getEntity();
			if (entity == null) {
				throw new IOException("No entity from HttpResponse");
			}
			in = entity.getContent();
			readHeaders(httpResponse);
		}

		private void readHeaders(HttpResponse httpResp) {
			// Negative when the server sends no length, which disables both the percentage and the
			// truncation check in saveTo.
			this.contentLength = httpResp.getEntity().getContentLength();

			// A value such as "text/plain; charset=UTF-8" yields contentType "text/plain" and
			// charset "UTF-8"; only the first parameter after the media type is examined.
			Header typeHeader = httpResp.getFirstHeader("Content-Type");
			if (typeHeader != null) {
				String value = typeHeader.getValue();
				if (value != null) {
					String[] parts = value.split(";");
					if (parts.length > 0) {
						contentType = parts[0].trim();
					}
					if (parts.length > 1) {
						String[] charsetPair = parts[1].split("=");
						if (charsetPair.length > 1) {
							charset = charsetPair[1].trim();
						}
					}
				}
			}
		}

		public void saveTo(String fileName) throws IOException {
			BufferedOutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(fileName));
				byte[] buf = new byte[4096];
				long totalTransferred = 0;

				// Starting at 0 makes the first chunk report at once, since the current time minus
				// 0 exceeds any realistic interval.
				long callbackTime = 0;

				int bytesRead;
				while ((bytesRead = read(buf)) != -1) {
					out.write(buf, 0, bytesRead);
					totalTransferred += bytesRead;

					// See if it's time for a callback yet
					if (listener != null) {
						long now = System.currentTimeMillis();
						if ((now - callbackTime) > listener.getIntervalMillis()) {
							// Report the actual, adjusted progress
							listener.onProgress(
									totalTransferred,
									contentLength > 0 ? (int) ((totalTransferred / (double) contentLength) * 100) : 0);
							callbackTime = now;
						}
					}
				}

				// if download is broken then throw exception
				if (contentLength > 0 && totalTransferred < contentLength) {
					throw new IOException("Download data broken");
				}
				out.flush();

			} catch (IOException e) {
				Log.d(TAG, "Download Exception = " + e.toString());
				throw e;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ignored) {
					}
				}
				// Closes this stream, and with it the entity content, on success and on failure
				// alike.
				try {
					close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
