/*
 * Wraps another SSLSocketFactory and configures each socket made by the overridden createSocket
 * methods. Each one gets the fixed protocols TLSv1.1 and TLSv1.2 and the configured cipher suites.
 * The cipher suite list starts as the delegate's defaults and can be replaced with
 * setSupportedCipherSuites.
 */
package de.sollezo.gateway.commons.crypto;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that enables the configured protocols and cipher suites on every created socket.
 */
@Deprecated
public class CustomSSLSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;
    /**
     * Reported by getSupportedCipherSuites and enabled on each created socket. setupSocket reads
     * it at creation time, so a change applies only to sockets made afterwards.
     */
    String[] supportedCipherSuites;

    String[] supportedProtocols = {
            "TLSv1.1",
            "TLSv1.2"};

    public void setSupportedCipherSuites(String[] supportedCipherSuites) {
        this.supportedCipherSuites = supportedCipherSuites;
    }

    public CustomSSLSocketFactory(SSLSocketFactory delegate) {
        this(delegate, null);
    }

    CustomSSLSocketFactory(SSLSocketFactory delegate, SSLParameters parameters) {
        this.delegate = delegate;
        this.supportedCipherSuites = delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Returns the configured list, not the delegate's full supported list.
        return supportedCipherSuites;
    }

    void setupSocket(SSLSocket socket) {
        // setEnabledCipherSuites rejects null or unsupported names with IllegalArgumentException.
        // So any list set here must be non-null and supported by the delegate's sockets.
        socket.setEnabledCipherSuites(supportedCipherSuites);
        socket.setEnabledProtocols(supportedProtocols);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // The cast requires the delegate to return SSLSocket instances; each overload then applies
        // the same setup before returning.
        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
        setupSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket socket = (SSLSocket) delegate.createSocket(plainSocket, host, port, autoClose);
        setupSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException {
        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port, localAddress, localPort);
        setupSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        SSLSocket socket = (SSLSocket) delegate.createSocket(address, port);
        setupSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        SSLSocket socket = (SSLSocket) delegate.createSocket(address, port, localAddress, localPort);
        setupSocket(socket);
        return socket;
    }

}
