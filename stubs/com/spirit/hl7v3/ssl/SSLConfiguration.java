/* Stand-in for the maker's com.spirit.hl7v3.ssl (not served): only what this project calls. */
package com.spirit.hl7v3.ssl;

import com.spirit.security.ssl.HttpsSocketSetup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** TLS settings of a v3 client: its private key store, the trusted store (none: the JDK's trust) and cipher suites. */
public class SSLConfiguration {

	private String[] ciphersuites;
	private byte[] privateCertificate;
	private String privateCertificatePassword;
	private byte[] trustedCertificate;
	private String trustedCertificatePassword;

	public void setCiphersuites(String[] ciphersuites) {
		this.ciphersuites = ciphersuites;
	}

	public void setPrivateCertificate(byte[] privateCertificate) {
		this.privateCertificate = privateCertificate;
	}

	public void setPrivateCertificatePassword(String privateCertificatePassword) {
		this.privateCertificatePassword = privateCertificatePassword;
	}

	public void setTrustedCertificate(byte[] trustedCertificate) {
		this.trustedCertificate = trustedCertificate;
	}

	public void setTrustedCertificatePassword(String trustedCertificatePassword) {
		this.trustedCertificatePassword = trustedCertificatePassword;
	}

	/** Sets up the connection's TLS from these settings. */
	public void configure(HttpsURLConnection connection) throws GeneralSecurityException, IOException {
		HttpsSocketSetup setup = HttpsSocketSetup.getInstance();
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(privateCertificate == null ? null : setup.getPrivateKeyManager(privateCertificate, chars(privateCertificatePassword)),
				trustedCertificate == null ? null : setup.getTrustedKeyManager(trustedCertificate, chars(trustedCertificatePassword)), null);
		SSLSocketFactory factory = context.getSocketFactory();
		String[] suites = HttpsSocketSetup.supported(ciphersuites, factory.getSupportedCipherSuites());
		connection.setSSLSocketFactory(suites == null ? factory : new CipherSuiteSocketFactory(factory, suites));
	}

	private static char[] chars(String password) {
		return password == null ? new char[0] : password.toCharArray();
	}

	/** Opens the sockets of another factory with only the given cipher suites enabled. */
	private static class CipherSuiteSocketFactory extends SSLSocketFactory {

		private final SSLSocketFactory factory;
		private final String[] suites;

		CipherSuiteSocketFactory(SSLSocketFactory factory, String[] suites) {
			this.factory = factory;
			this.suites = suites;
		}

		private Socket enable(Socket s) {
			((SSLSocket) s).setEnabledCipherSuites(suites);
			return s;
		}

		public String[] getDefaultCipherSuites() {
			return suites;
		}

		public String[] getSupportedCipherSuites() {
			return factory.getSupportedCipherSuites();
		}

		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return enable(factory.createSocket(s, host, port, autoClose));
		}

		public Socket createSocket(String host, int port) throws IOException {
			return enable(factory.createSocket(host, port));
		}

		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return enable(factory.createSocket(host, port, localHost, localPort));
		}

		public Socket createSocket(InetAddress host, int port) throws IOException {
			return enable(factory.createSocket(host, port));
		}

		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return enable(factory.createSocket(address, port, localAddress, localPort));
		}
	}
}
