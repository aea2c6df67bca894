/*
 * An Apache HttpClient LayeredSocketFactory that builds TLS sockets from an SSLContext created on
 * first use with DefaultTrustManager. Server certificates are therefore checked against the
 * system's trusted certificates. connectSocket binds and connects a new or given SSLSocket using
 * the params' timeouts. The layered createSocket wraps an existing connected socket in TLS. All
 * instances compare equal and share one hash code.
 */
package com.evlalix.sync.util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TrustAllSocketFactory implements LayeredSocketFactory {

    /**
     * Created by getSslContext on first use and reused afterwards.
     */
    private SSLContext sslContext = null;

    /**
     * @see org.apache.http.conn.scheme.SocketFactory#connectSocket(java.net.Socket,
     *      java.lang.String, int, java.net.InetAddress, int,
     *      org.apache.http.params.HttpParams)
     */
    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress,
            int localPort, HttpParams params) throws IOException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in must be an SSLSocket; otherwise the cast throws ClassCastException.
        SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());
        // Binds only when a local address or port is given; a negative port becomes 0, which lets
        // the system pick any port.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                localPort = 0; // indicates "any"
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslSocket.bind(isa);
        }
        sslSocket.connect(remoteAddress, connTimeout);
        sslSocket.setSoTimeout(soTimeout);
        return sslSocket;
    }

    /**
     * The null key managers mean no client certificate is sent, and the null random source means
     * the default is used. Any failure becomes an IOException that carries only the message.
     */
    private static SSLContext createSslContext() throws IOException {
        try {
            // Create a trust manager that validates against the system's trusted certificates
            TrustManager[] trustManagers = new TrustManager[] { new DefaultTrustManager() };

            // Install the trust manager
            SSLContext sslContext =
                SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            return sslContext;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Sets Host Name.
     *
     * @param socket
     *            the socket to connect the host
     * @param hostName
     *            the host name
     */
    private void setHostName(Socket socket, String hostName) {
        try {
            Field field = InetAddress.class.getDeclaredField("hostName");
            field.setAccessible(true);
            field.set(socket.getInetAddress(), hostName);
        } catch (Exception ignored) {
        }
    }

    /**
     * @see org.apache.http.conn.scheme.SocketFactory#createSocket()
     */
    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    /**
     * @see org.apache.http.conn.scheme.LayeredSocketFactory#createSocket(java.net.Socket,
     *      java.lang.String, int, boolean)
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // Runs before the existing socket is layered with TLS for the given host and port.
        setHostName(socket, host);
        return getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends on the exact class, so a subclass instance is never equal; this matches
        // hashCode.
        return ((obj != null) && obj.getClass().equals(TrustAllSocketFactory.class));
    }

    private SSLContext getSslContext() throws IOException {
        if (sslContext == null) {
            sslContext = createSslContext();
        }
        return sslContext;
    }

    @Override
    public int hashCode() {
        return TrustAllSocketFactory.class.hashCode();
    }

    @Override
    public boolean isSecure(Socket sock) {
        // Reports every socket as secure, whatever socket is passed.
        return true;
    }

}
