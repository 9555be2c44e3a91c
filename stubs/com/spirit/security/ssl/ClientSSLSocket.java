/* Stand-in for the maker's com.spirit.security.ssl (not served): only what this project calls. */
package com.spirit.security.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/** A TLS client socket from the device's key stores. */
public class ClientSSLSocket {

	private SSLSocket socket;

	public Socket init(int port, String host, String[] cipherSuites, KeyStore privateStore, String password,
			KeyStore trustedStore) throws IOException {
		try {
			socket = (SSLSocket) HttpsSocketSetup.createContext(privateStore, password, trustedStore).getSocketFactory()
					.createSocket(host, port);
		} catch (GeneralSecurityException e) {
			throw new SSLException("Cannot set up TLS to " + host + ":" + port, e);
		}
		String[] suites = HttpsSocketSetup.supported(cipherSuites, socket.getSupportedCipherSuites());
		if (suites != null)
			socket.setEnabledCipherSuites(suites);
		return socket;
	}

	/** Completes the handshake; fails when the server showed no certificate that is trusted. */
	public void verifyPeer() throws IOException {
		socket.startHandshake();
		socket.getSession().getPeerCertificates();
	}
}
