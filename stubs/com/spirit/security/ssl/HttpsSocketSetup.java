/* Stand-in for the maker's com.spirit.security.ssl (not served): only what this project calls. */
package com.spirit.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/** TLS set up on the JDK's SSL: key and trust managers from key stores, the default context of HTTPS connections. */
public class HttpsSocketSetup {

	private static final HttpsSocketSetup INSTANCE = new HttpsSocketSetup();

	public static HttpsSocketSetup getInstance() {
		return INSTANCE;
	}

	/** HTTPS connections opened from now on use these key and trust managers. */
	public void setupSSL(KeyManager[] km, TrustManager[] tm) throws GeneralSecurityException {
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(km, tm, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
	}

	/** Key managers of a PKCS12 or JKS key store. */
	public KeyManager[] getPrivateKeyManager(byte[] store, char[] password) throws GeneralSecurityException, IOException {
		return keyManagers(load(store, password), password);
	}

	/** Trust managers of a PKCS12 or JKS key store. */
	public TrustManager[] getTrustedKeyManager(byte[] store, char[] password) throws GeneralSecurityException, IOException {
		return trustManagers(load(store, password));
	}

	/** A TLS context from a private key store (null: none) and a trusted one (null or empty: the JDK's trust). */
	public static SSLContext createContext(KeyStore privateStore, String password, KeyStore trustedStore)
			throws GeneralSecurityException {
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(privateStore == null ? null : keyManagers(privateStore, password == null ? new char[0] : password.toCharArray()),
				trustManagers(trustedStore != null && trustedStore.size() > 0 ? trustedStore : null), null);
		return c;
	}

	/** Those of the wanted cipher suites that are supported, null when none is (then the defaults stay). */
	public static String[] supported(String[] wanted, String[] supported) {
		List<String> s = new ArrayList<>();
		for (String c : wanted == null ? new String[0] : wanted)
			if (Arrays.asList(supported).contains(c))
				s.add(c);
		return s.isEmpty() ? null : s.toArray(new String[0]);
	}

	private static KeyManager[] keyManagers(KeyStore store, char[] password) throws GeneralSecurityException {
		KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		f.init(store, password);
		return f.getKeyManagers();
	}

	private static TrustManager[] trustManagers(KeyStore store) throws GeneralSecurityException {
		TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		f.init(store);
		return f.getTrustManagers();
	}

	private static KeyStore load(byte[] data, char[] password) throws GeneralSecurityException, IOException {
		try {
			return load("PKCS12", data, password);
		} catch (IOException | GeneralSecurityException e) {
			return load("JKS", data, password);
		}
	}

	private static KeyStore load(String type, byte[] data, char[] password) throws GeneralSecurityException, IOException {
		KeyStore k = KeyStore.getInstance(type);
		k.load(new ByteArrayInputStream(data), password);
		return k;
	}
}
