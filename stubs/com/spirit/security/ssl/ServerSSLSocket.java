/* Stand-in for the maker's com.spirit.security.ssl (not served): only what this project calls. */
package com.spirit.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLServerSocket;

/** A TLS server socket from the device's key stores; clients must show a certificate when a trust store is set. */
public class ServerSSLSocket {

	/** Bound to all addresses. */
	public ServerSocket init(int port, String[] cipherSuites, KeyStore privateStore, String password, KeyStore trustedStore)
			throws IOException, GeneralSecurityException {
		return init(port, cipherSuites, privateStore, password, trustedStore, null, null);
	}

	/** Bound to bindHost (null: all addresses); protocols null: the JDK's. */
	public ServerSocket init(int port, String[] cipherSuites, KeyStore privateStore, String password, KeyStore trustedStore,
			String[] protocols, String bindHost) throws IOException, GeneralSecurityException {
		SSLServerSocket s = (SSLServerSocket) HttpsSocketSetup.createContext(privateStore, password, trustedStore)
				.getServerSocketFactory().createServerSocket(port, 200, bindHost == null ? null : InetAddress.getByName(bindHost));
		String[] suites = HttpsSocketSetup.supported(cipherSuites, s.getSupportedCipherSuites());
		if (suites != null)
			s.setEnabledCipherSuites(suites);
		if (protocols != null)
			s.setEnabledProtocols(protocols);
		s.setNeedClientAuth(trustedStore != null && trustedStore.size() > 0);
		return s;
	}
}
