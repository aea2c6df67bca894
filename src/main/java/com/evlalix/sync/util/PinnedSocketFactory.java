/*
 * Adapts a TLS SSLContext to the Apache client's layered socket interface and checks the host name
 * on each socket it hands out. connectSocket binds the socket if asked, connects with the
 * connection timeout from the params, applies the read timeout and then runs the hostname
 * verifier, closing the socket before rethrowing if the check fails. The layered createSocket
 * wraps an existing connection in TLS and verifies it the same way.
 */
package com.evlalix.sync.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PinnedSocketFactory implements LayeredSocketFactory {

  private SSLContext sslContext;
  private SSLSocketFactory socketFactory;
  private X509HostnameVerifier hostnameVerifier;

  public PinnedSocketFactory(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
    this.sslContext = sslContext;
    // The socket factory is taken once from the context and used for every socket.
    this.socketFactory = sslContext.getSocketFactory();
    this.hostnameVerifier = hostnameVerifier;
  }

  @Override
    public Socket connectSocket(Socket socket, String host, int port,
                                InetAddress localAddress, int localPort, HttpParams params)
    throws IOException {
		
    if (host == null) {
        throw new IllegalArgumentException("Target host may not be null.");
    }
    if (params == null) {
        throw new IllegalArgumentException("Parameters may not be null.");
    }

    // A socket passed in must already be an SSLSocket, or the cast throws ClassCastException.
    SSLSocket sock = (SSLSocket)((socket != null) ? socket : createSocket());

    // Binding happens only when a local address or a positive port is given.
    if ((localAddress != null) || (localPort > 0)) {

        // we need to bind explicitly
        if (localPort < 0)
            localPort = 0; // indicates "any"

        InetSocketAddress isa =
            new InetSocketAddress(localAddress, localPort);
        sock.bind(isa);
    }

    // Both timeouts are in milliseconds; with HttpManager's params they are 20000 and 30000.
    int timeout = HttpConnectionParams.getConnectionTimeout(params);
    int soTimeout = HttpConnectionParams.getSoTimeout(params);

    InetSocketAddress remoteAddress;

    remoteAddress = new InetSocketAddress(host, port);

    sock.connect(remoteAddress, timeout);
    sock.setSoTimeout(soTimeout);

    try {
        hostnameVerifier.verify(host, sock);
    } catch (IOException iox) {
        // close the socket before re-throwing the exception
        try { sock.close(); } catch (Exception x) { /*ignore*/ }
        throw iox;
    }

    return sock;
	}

	@Override
		public Socket createSocket()
		throws IOException {
    return socketFactory.createSocket();
	}
	
	/**
	 * Layers TLS over an already connected socket, e.g. one tunneled through a proxy, then
	 * verifies the host; autoClose decides whether closing the TLS socket also closes the one
	 * below.
	 */
	@Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
    throws IOException {

    SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(
        socket, host, port, autoClose);

    this.hostnameVerifier.verify(host, sslSocket);
    return sslSocket;
	}

  /**
   * Reports true for any open SSLSocket and throws for null, non-TLS or closed sockets.
   */
  @Override
  public boolean isSecure(Socket sock) throws IllegalArgumentException {
      
    if (sock == null) {
        throw new IllegalArgumentException("Socket may not be null.");
    }
    // This instanceof check is in principle not necessary,
    // but it catches abuse of the factory interface.
    if (! (sock instanceof SSLSocket)) {
        throw new IllegalArgumentException
            ("Socket not created by this factory.");
    }
    if (sock.isClosed()) {
        throw new IllegalArgumentException("Socket is closed.");
    }

    return true;
	}

}
