/*
 * Builds an HL7ServerSocketFactory from a device's private and trusted keystores and a
 * connection's cipher suites and encryption flag. getFactory first asks SSLContext for the
 * configured protocol, so an unavailable protocol throws before any keystore is read. It then
 * loads both keystores through loadKeyStore, which tries PKCS12, then JKS, then reads the bytes as
 * X.509 certificates into an empty keystore of the default type. A null device or connection, or
 * any exception while building, is printed and yields null, so callers must handle a null factory.
 */
package com.melvitro.hl7.util;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.melvitro.hl7.socket.HL7ServerSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

public class HL7SocketFactoryCreator {

    private static Logger l = Logger.getLogger(HL7SocketFactoryCreator.class);

    /**
     * Used only in the SSLContext.getInstance availability check; the context obtained is not kept
     * or passed to the factory.
     */
    private static String sslServerProtocol = "SSLv3";

    public static HL7ServerSocketFactory getFactory(HL7Device deviceP, HL7NetworkConnection connectionP) {

        String[] cipherSuites = null;
        KeyStore privateStore = null;
        KeyStore trustedStore = null;
        String kmPassword = null;
        boolean isEncrypted = false;
        // Both arguments must be non-null; otherwise no keystore is read and null is returned at
        // once.
        if (deviceP != null && connectionP != null) {
            try {


                // The result is discarded; the call matters only for the NoSuchAlgorithmException
                // it throws when the protocol is unavailable.
                SSLContext.getInstance(sslServerProtocol);
                // The private store loads before the trusted one; a failure in either skips the
                // rest, so no factory is built.
                privateStore = loadKeyStore(deviceP.getHL7PrivateKeystorePassword(),
                        deviceP.getHL7PrivateKeystoreBinary());
                trustedStore = loadKeyStore(deviceP.getHL7TrustedKeystorePassword(),
                        deviceP.getHL7TrustedKeystoreBinary());
                // The private keystore password is also passed to the factory as its kmPassword
                // argument.
                kmPassword = deviceP.getHL7PrivateKeystorePassword();
                cipherSuites = connectionP.getHL7CipherSuite();
                isEncrypted = connectionP.isHL7Encrypted();
                return new HL7ServerSocketFactory(cipherSuites, privateStore, trustedStore, kmPassword, isEncrypted);

            } catch (NoSuchAlgorithmException e) {

                // Each catch prints the device name and exception, then falls through to return
                // null; the last catch also takes runtime exceptions, such as the one thrown from
                // loadKeyStore when a password or keystore byte array is null.
                System.out.println(
                        "HL7 encryption not supported for device " + deviceP.getHL7DeviceName() + ": " + e.getClass() + ":" + e.getMessage());
                e.printStackTrace();
            } catch (KeyStoreException e) {
                System.out.println(
                        "HL7 encryption not supported  for device " + deviceP.getHL7DeviceName() + ": " + e.getClass() + ":" + e.getMessage());
                e.printStackTrace();
            } catch (GeneralSecurityException e) {
                System.out.println(
                        "HL7 encryption not supported  for device " + deviceP.getHL7DeviceName() + ": " + e.getClass() + ":" + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println(
                        "HL7 encryption not supported  for device " + deviceP.getHL7DeviceName() + ": " + e.getClass() + ":" + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                System.out.println(
                        "HL7 encryption not supported  for device " + deviceP.getHL7DeviceName() + ": " + e.getClass() + ":" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            System.out.println("deviceP or connectionP null");
            return null;
        }
        // Reached only after one of the catches above has run.
        return null;
    }

    /**
     * Formats are tried in a fixed order, and an exception from PKCS12 or JKS is swallowed and
     * leads to the next attempt. Only an exception from the final X.509 attempt reaches the
     * caller.
     */
    private static KeyStore loadKeyStore(String passwd, byte[] byteStore) throws KeyStoreException, CertificateException,
            IOException, NoSuchAlgorithmException {
        KeyStore toret = null;
        // Read once, so the debug strings below are built only when debug logging is on.
        boolean shouldLogDebug = l.isDebugEnabled();

        if (shouldLogDebug) {
            if (byteStore == null) {
                l.debug("device.loadKeyStore():null");
            } else {
                l.debug("device.loadKeyStore().lenght:" + byteStore.length);
            }
        }
        try {
            if (shouldLogDebug) {
                l.debug("*********************************************************");
                l.debug("Trusted Security Setting:");
                l.debug("Try to load as pkcs12");

            }
            // Any exception here, including a wrong password or a non-PKCS12 byte layout, leads to
            // the JKS attempt.
            toret = getKeystore("PKCS12", byteStore, passwd.toCharArray());
            if (shouldLogDebug) {
                l.debug("Loaded public  p12 certificate (hello)");
            }
        } catch (Exception e) {
            if (shouldLogDebug) {
                l.debug("");
                l.debug("No pkcs12 Certificate " + e.getMessage());
                l.debug("Try to load it as jks");
            }

            try {

                toret = getKeystore("JKS", byteStore, passwd.toCharArray());
                if (shouldLogDebug) {
                    l.debug("Loaded jks truststore (hello)");
                }
            } catch (Exception e1) {
                if (shouldLogDebug) {
                    l.debug("");
                    l.debug("No jks Certificate " + e1.getMessage());
                    l.debug("Try to load it as x.509");

                }
                // Not caught here, so an X.509 parse error propagates to getFactory.
                toret = getKeystoreWrapper(byteStore, passwd.toCharArray());
                if (shouldLogDebug) {
                    l.debug("Loaded public x.509 certificate (hello)");
                }

            }
        }

        return toret;
    }

    /**
     * Creates a keystore of the requested type and fills it from the byte array with the given
     * password; load throws if the bytes do not match the type or the password is wrong.
     */
    private static KeyStore getKeystore(String type, byte[] data, char[] pass) throws KeyStoreException,
            CertificateException, IOException, NoSuchAlgorithmException {
        KeyStore key = KeyStore.getInstance(type);
        InputStream in = new ByteArrayInputStream(data);
        key.load(in, pass);
        in.close();
        return key;
    }

    private static KeyStore getKeystoreWrapper(byte[] data, char[] pass) throws KeyStoreException, CertificateException,
            IOException, NoSuchAlgorithmException {
        // load with a null stream creates an empty keystore; setCertificateEntry would throw if
        // the store had not been loaded first.
        KeyStore keyDefault = KeyStore.getInstance(KeyStore.getDefaultType());
        keyDefault.load(null, pass);

        InputStream in = new ByteArrayInputStream(data);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        @SuppressWarnings("unchecked")
        Collection c = cf.generateCertificates(in);
        Iterator i = c.iterator();
        int counter = 0;
        // Aliases are numbered in stream order, e.g. a two-certificate bundle gives certificate_0
        // and certificate_1; if no certificate is read, the keystore is returned empty.
        String alias = "certificate_";
        while (i.hasNext()) {
            Certificate cert = (Certificate) i.next();
            keyDefault.setCertificateEntry(alias + (counter++), cert);
        }

        return keyDefault;
    }
}
