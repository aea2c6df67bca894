/*
 * Holds the login details and session token for one server, and lazily builds one pooled HTTP
 * client shared by all commands on that account. getHttpClient sets per-route and total connection
 * limits, registers plain and TLS schemes, and starts an IdleConnectionReaper thread that
 * regularly closes expired and idle pooled connections. shutdown stops the reaper, which then
 * shuts down the connection manager, and drops the client so the next getHttpClient call builds a
 * fresh one. The fields are public and written directly by commands, as SessionCommand does when
 * it stores a new token.
 */
package com.evlalix.sync.transfer;

import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.PinnedSocketFactory;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.TrustAllSocketFactory;
import com.evlalix.sync.util.ValueUtils;

import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServerAccount {

	public String loginName;
	public String password;
	public String realm;
	/**
	 * Replaced in place by SessionCommand after a refresh.
	 */
	public String sessionToken;
	public String baseUrl;

	private DefaultHttpClient httpClient;
	private ThreadSafeClientConnManager connManager;
	/**
	 * Read once per instance from configuration; it decides which https socket factory
	 * getHttpClient registers.
	 */
	private boolean validateCerts = ProductConfig.enableCertificateCheck;
	private IdleConnectionReaper idleReaper;
	
	public ServerAccount(String user, String pass, String realm,
			String token, String serverURL) {
		this.loginName = user;
		this.password = pass;
		this.realm = realm;
		this.sessionToken = token;
		this.baseUrl = serverURL;
	}

	/**
	 * Clear Cookies from cookie store. Use it when you want to disconnect from
	 * server.
	 */
	public void clearCookies() {
		// Only the cookie store of a client that already exists is cleared; before first use there
		// is nothing to do.
		if (httpClient != null) {
			httpClient.getCookieStore().clear();
		}
	}

	/**
	 * Stops the idle connection reaper, which then shuts down the connection
	 * manager, and drops the http client.
	 */
	public void shutdown() {
		if (idleReaper != null) {
			idleReaper.requestStop();
		}

		// After this, getHttpClient builds a new client, connection manager and reaper.
		httpClient = null;
		idleReaper = null;
	}

	/**
	 * Get DefaultHttpClient for http service, creating it on first use.
	 * 
	 * @return DefaultHttpClient, using a thread safe connection manager and
	 *         the cookie store provided by HttpManager.
	 */
	public synchronized HttpClient getHttpClient() {
		// Synchronized so that commands on different threads share one client instead of each
		// creating its own.
		if (httpClient == null) {

			final HttpParams params = new BasicHttpParams();
			// Per-route limit of 10 from MaxConnectionsPerRoute, within an overall pool of 100.
			ConnManagerParams.setMaxConnectionsPerRoute(params,
					new MaxConnectionsPerRoute(this));
			ConnManagerParams.setMaxTotalConnections(params, 100);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// The scheme name comes from ValueUtils.SchemeHolder and is bound to port 80 with
			// plain sockets.
			schemeRegistry.register(new Scheme(ValueUtils.SchemeHolder.getSecondaryScheme(),
					PlainSocketFactory.getSocketFactory(), 80));
			if (validateCerts) {
				SocketFactory sf = null;
				// With a keystore in HttpManager, connections use a PinnedSocketFactory built from
				// it with browser-compatible hostname checks; otherwise the default
				// SSLSocketFactory is used.
				if (HttpManager.keyStore != null) {
					try {
						sf = new PinnedSocketFactory(HttpManager.createSslContext(HttpManager.keyStore),
								new BrowserCompatHostnameVerifier());
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}
				} else {
					sf = SSLSocketFactory.getSocketFactory();
				}

				schemeRegistry.register(new Scheme("https",
						sf, 443));
			} else {
				schemeRegistry.register(new Scheme("https",
						new TrustAllSocketFactory(), 443));
			}

			connManager = new ThreadSafeClientConnManager(params,
					schemeRegistry);

			// Set the initial Http Parameters
			final HttpParams httpParams = new BasicHttpParams();
			// 10 seconds for connecting and for each socket read, with 8 KB socket buffers.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

			httpClient = new DefaultHttpClient(connManager, httpParams);

			// Started only once per client, since this block runs only while httpClient is null.
			idleReaper = new IdleConnectionReaper(connManager);
			idleReaper.start();

			httpClient.setCookieStore(HttpManager.getCookieStore());
		}

		return httpClient;
	}

	/**
	 * Every 60 seconds closes expired connections and those idle for more than 60 seconds, and
	 * shuts the manager down once stopped.
	 */
	private static class IdleConnectionReaper extends Thread {

		private final ThreadSafeClientConnManager connManager;

		private volatile boolean stopped;

		public IdleConnectionReaper(ThreadSafeClientConnManager mgr) {
			connManager = mgr;
		}

		/**
		 * Setting the flag before notifyAll lets a reaper blocked in wait wake and leave the loop
		 * at once, instead of after the full minute.
		 */
		public void requestStop() {
			stopped = true;
			synchronized (this) {
				notifyAll();
			}
		}

		@Override
		public void run() {
			try {
				while (!stopped) {
					synchronized (this) {
						// wait needs the monitor held; it returns after 60 s or when requestStop
						// notifies.
						wait(60000);
						connManager.closeExpiredConnections();
						connManager.closeIdleConnections(60, TimeUnit.SECONDS);
					}
				}
				// Reached only after a stop request; an interrupt skips the shutdown.
				connManager.shutdown();
			} catch (InterruptedException e) {
			}
		}
	}
}
