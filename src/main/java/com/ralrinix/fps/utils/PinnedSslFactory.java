/*
 * Provides one lazily built SSLSocketFactory that adds host name and key pinning checks to the
 * platform's default TLS. getSocketFactory creates a default SSLContext and wraps its factory;
 * every socket the wrapper creates is handshaken at once, checked against the host and against
 * ApiClient's CertificatePinner, and only then returned. A socket that fails any check is closed
 * before the exception leaves, and pin failures are rethrown as SSLHandshakeException. Both the
 * instance and the factory are created under a lock and then shared.
 */
package com.ralrinix.fps.utils;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.CertificatePinner;

/**
 * TLS socket factory for connections made outside Retrofit (the login pages' realm check and the
 * OpenID connections below Android N). Certificates are checked against the platform's trusted
 * roots and the host name, and a connection to the pinned host must also present the pinned key,
 * ApiClient's pin, the one it gives OkHttp. Any failure surfaces as SSLHandshakeException.
 */
public class PinnedSslFactory {

    private static PinnedSslFactory instance;

    /**
     * Built on the first getSocketFactory and reused by every later caller.
     */
    private SSLSocketFactory socketFactory;

    private PinnedSslFactory() {
    }

    /**
     * Created lazily. Nothing is read from the context: the pin is fixed in code.
     */
    public static synchronized PinnedSslFactory getInstance(Context context) {
        if (instance == null) {
            instance = new PinnedSslFactory();
        }
        return instance;
    }

    public synchronized SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        if (socketFactory == null) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null managers select the platform's default key managers, its default trust managers
            // with the system roots, and a default random source.
            sslContext.init(null, null, null);
            socketFactory = new PinningSocketFactory(sslContext.getSocketFactory(), ApiClient.CERTIFICATE_PINNER);
        }
        return socketFactory;
    }

    /**
     * Hands out sockets whose handshake has already passed the host name and pin checks. It has
     * no unconnected sockets, so HttpsURLConnection layers it over a plain socket, which keeps the
     * host name known for every socket.
     */
    private static class PinningSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory delegate;
        private final CertificatePinner certificatePinner;

        PinningSocketFactory(SSLSocketFactory delegate, CertificatePinner certificatePinner) {
            this.delegate = delegate;
            this.certificatePinner = certificatePinner;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket; the host passed in is the one checked.
            return verify(delegate.createSocket(socket, host, port, autoClose), host);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return verify(delegate.createSocket(host, port), host);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return verify(delegate.createSocket(host, port, localHost, localPort), host);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            // getHostName can do a reverse lookup when the address was made from a bare IP, and
            // that name is what the host and pin checks see.
            return verify(delegate.createSocket(host, port), host.getHostName());
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return verify(delegate.createSocket(address, port, localAddress, localPort), address.getHostName());
        }

        private Socket verify(Socket socket, String host) throws IOException {
            // The delegate comes from an SSLContext, so its sockets are SSLSockets.
            SSLSocket sslSocket = (SSLSocket) socket;
            try {
                // The host name is checked inside the handshake where the platform can do it
                // (Android N and later, and the JVM); older platforms check it in
                // HttpsURLConnection after the handshake.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    SSLParameters parameters = sslSocket.getSSLParameters();
                    // "HTTPS" makes the handshake itself fail when the certificate doesn't name
                    // this host.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    sslSocket.setSSLParameters(parameters);
                }
                // The handshake is started here, not on first read or write, so the peer
                // certificates exist for the pin check before the socket is handed out.
                sslSocket.startHandshake();
                // check throws SSLPeerUnverifiedException when no key in the chain matches a pin
                // for this host; a host with no pins passes.
                certificatePinner.check(host, Arrays.asList(sslSocket.getSession().getPeerCertificates()));
                return sslSocket;
            } catch (SSLPeerUnverifiedException e) {
                // Closed so a rejected connection is neither returned nor left open.
                sslSocket.close();
                // Callers see one exception type for every TLS rejection, with the pin failure
                // kept as the cause.
                SSLHandshakeException handshakeException = new SSLHandshakeException(e.getMessage());
                handshakeException.initCause(e);
                throw handshakeException;
            } catch (IOException e) {
                // Any other I/O failure also closes the socket, then propagates unchanged.
                sslSocket.close();
                throw e;
            }
        }
    }
}
