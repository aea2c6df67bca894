/*
 * Keeps one process-wide Apache HTTP client and the calls around it. init builds it once, with
 * fixed timeouts, a thread-safe pool and an HTTPS scheme that uses PinnedSocketFactory when a
 * truststore asset loads. execute and executeWithAuth send requests through it, and
 * executeWithAuth signs in again after a 401. scheduleShutdown closes the pool on a new thread and
 * drops the client. init must run before the other static methods, since each dereferences client.
 */
package com.evlalix.sync.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.api.HumyoApi;
import com.evlalix.sync.task.JobException;

public class HttpManager {

    /**
     * A WebDAV-style MOVE request from source to destination; Overwrite F asks the server not to
     * replace an existing target.
     */
    public static class MoveRequest
            extends HttpEntityEnclosingRequestBase {
        public MoveRequest(final String source,
                           String destination) {
            // A directory source keeps its trailing slash on the target, e.g. "/a/d/" to "/b/d"
            // sends Destination "/b/d/".
            if (source.endsWith("/") && !destination.endsWith("/"))
                destination += "/";
            ValueUtils.identity(destination);
            setHeader("Destination", destination);
            setHeader("Overwrite", "F");
            setURI(URI.create(source));
        }

        @Override public String getMethod() {
            return "MOVE";
        }
    }

    /**
     * Shared by every static method here; it is null until init runs and null again after the
     * shutdown task runs.
     */
    public static DefaultHttpClient client = null;
    public static KeyStore keyStore = null;

    /**
     * Trust decisions come from a single DefaultTrustManager built over store; passing null key
     * managers and a null random source leaves those to the installed providers.
     */
    public static SSLContext createSslContext(KeyStore store) throws GeneralSecurityException {
        TrustManager tmfs[] = new TrustManager[1];
        tmfs[0] = new DefaultTrustManager(store);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, tmfs, null);
        return sc;
    }

    public static HttpResponse execute(HttpUriRequest request) throws IOException {
        // addHeader appends, so sending the same request object through here twice repeats these
        // headers.
        request.addHeader("X-Requested-With", "XMLHttpRequest");
        request.addHeader("X-Prototype-Version", "1.8.3");
        // The cookie store is emptied before each plain call, so no session cookie from earlier
        // replies is sent.
        clearCookies();
        return client.execute(request);
    }

    /**
     * A null response is treated as status -1 and is returned unchanged. On 401 it signs in once
     * and resends the same request object. A second 401 goes back to the caller. A missing stored
     * account or password throws JobException 10416.
     */
    public static HttpResponse executeWithAuth(HttpUriRequest request, String info) throws IOException, JobException {
        request.addHeader("X-Requested-With", "XMLHttpRequest");
        request.addHeader("X-Prototype-Version", "1.8.3");
        // Unlike execute, this keeps the cookie store, so session cookies from an earlier sign-in
        // go along.
        HttpResponse response = client.execute(request);
        int statusCode = -1;
        if (response != null) {
            statusCode = response.getStatusLine().getStatusCode();
        }

        // on 401 sign in again and repeat the request once
        if (401 == statusCode) {
            // the refused reply is read to its end, so its connection goes back to the pool
            if (response.getEntity() != null)
                response.getEntity().consumeContent();
            String account = PrefsStore.getAccount();
            String password = PrefsStore.getPassword();
            if (account == null || password == null)
                throw new JobException(10416);
            // The sign-in URL is the base URL joined directly to the session token path, with no
            // separator added here.
            String url = ApiConstants.baseUrl + ApiConstants.sessionTokenPath;
            HttpUriRequest signIn = HumyoApi.getInstance().buildAuthPost(url, account, password, ApiConstants.clientName);
            HumyoApi.getInstance().signIn(signIn, info);
            // The retry reuses the request object, and the headers added at the top are still on
            // it, so none are added again.
            response = client.execute(request);
        }
        return response;
    }

    public static void clearCookies() {
        client.getCookieStore().clear();
    }

    /**
     * Only the first call builds the client; synchronized stops two threads from both seeing null
     * and building two clients.
     */
    public static synchronized void init(Context context) {
        if (client == null) {
            BasicHttpParams params = new BasicHttpParams();

            // process request headers.
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
            HttpProtocolParams.setUseExpectContinue(params, true);

            // Connect timeout 20 * 1000 = 20000 ms and socket read timeout 30000 ms;
            // PinnedSocketFactory reads both back from these params.
            HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
            HttpConnectionParams.setSoTimeout(params, 30 * 1000);
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            HttpConnectionParams.setTcpNoDelay(params, true);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Port 80 uses plain sockets for the scheme name taken from ValueUtils.SchemeHolder.
            schemeRegistry.register(new Scheme(ValueUtils.SchemeHolder.getSecondaryScheme(), PlainSocketFactory.getSocketFactory(), 80));

            // Load from assets .bks
            SocketFactory sslFactory = null;
            KeyStore keyStore = loadTrustStore(context);
            // With a loaded truststore, HTTPS uses a PinnedSocketFactory over that store with
            // browser-compatible hostname checks; without one, the library's default SSL factory
            // is used.
            if (keyStore != null) {
                try {
                    SSLContext sslContext = createSslContext(keyStore);
                    X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
                    sslFactory = new PinnedSocketFactory(sslContext, hostnameVerifier);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
            } else {
                sslFactory = SSLSocketFactory.getSocketFactory();
            }
            schemeRegistry.register(new Scheme("https", sslFactory, 443));

            // Up to ten pooled connections may be open at once to the same route.
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));

            // A thread-safe connection manager lets the single client serve requests from several
            // threads.
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            client = new DefaultHttpClient(cm, params);
        }
    }

    /**
     * Reads the BKS truststore from the app assets and also stores it in the static keyStore
     * field; the stream is closed in finally even when load throws. A missing asset is logged, any
     * other failure is printed, and both return null, which makes init fall back to the default
     * SSL factory.
     */
    private static KeyStore loadTrustStore(Context context) {
        try {
            AssetManager am = context.getResources().getAssets();
            InputStream in = am.open("truststore.bks");
            keyStore = KeyStore.getInstance("BKS");
            try {
                keyStore.load(in, "secret".toCharArray());
            } finally {
                in.close();
            }
            return keyStore;
        } catch (FileNotFoundException e) {
            ValueUtils.SafeLog.info("SafeSync.HttpManager", "no bks file");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The shutdown runs on a new thread; when client is already null nothing is scheduled.
     */
    public static void scheduleShutdown() {
        if (HttpManager.client != null) {
            Runnable task = new ShutdownTask();
            new Thread(task).start();
        }
    }

    /**
     * Returns the live store of the shared client, the same one clearCookies empties.
     */
    public static CookieStore getCookieStore() {
        return client.getCookieStore();
    }
}
