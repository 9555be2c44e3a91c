/*
 * Creates plain or TLS server and client sockets for HL7 traffic, choosing the path from the
 * isEncrypted flag fixed at construction. Both constructors read the initiator timeout system
 * property, and createServerSocket and createSocket apply the resulting value as the socket
 * timeout on whatever they return. Encrypted sockets are built from the cipher suites, key stores
 * and password held in the instance, while plain ones come from the JVM default factories. Whether
 * a server binds to one address or to all depends on the host bind verification result.
 */
package com.melvitro.hl7.socket;

import com.spirit.security.ssl.ClientSSLSocket;
import com.spirit.security.ssl.ServerSSLSocket;
import com.melvitro.cfg.HostBindVerification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * Socket Factory that provide both normal and encrypted sockets. Encrypted sockets are only used when the factory is created with isEncrypted set,
 * otherwise normal socket connections will be return. For server, two options for binding are provided. One may bind server to a specific address or to all,
 * depending on whether the supplied host is a local bind address.
 */
public class HL7ServerSocketFactory
{
     private static Logger                  logger                   = Logger.getLogger(HL7ServerSocketFactory.class);
     private static int                     maxConcurrentCodec       = 1;
     private static HL7ServerSocketFactory  instance                 = null;
     private static String[]                protocols                = new String[] { "TLSv1", "SSLv3" };
     private static String                  sslServerProtocol        = "SSLv3";

     /**
      * Used as SO_TIMEOUT for both server and client sockets; it stays 20000 ms unless the system
      * property or setAcTimeout replaces it.
      */
     private int                            AcTimeout                = 20000;                           // default in milliseconds

     private int                            bufferSize               = 512;                             // buffer size in bytes
     private ServerSocketFactory            ssf;
     private ServerSocketFactory            sslssf;
     private SocketFactory                  sf;
     private SocketFactory                  sslsf;
     private String[]                       cipherSuites             = null;
     private KeyStore                       privateStore             = null;
     private KeyStore                       trustedStore             = null;
     private String                         kmPassword               = null;
     private boolean                        isEncrypted              = false;

     public HL7ServerSocketFactory() {
          // If the property is unset, the timeout stays at 20000. A numeric value such as "5000"
          // is used as given, and a non-numeric one such as "abc" falls back to 120000. A negative
          // number parses here but makes setSoTimeout throw IllegalArgumentException later.
          String timeout = System.getProperty("ca.uhn.hl7v2.app.initiator.timeout");
          if (timeout != null) {
               try {
                    AcTimeout = Integer.parseInt(timeout);
               } catch (NumberFormatException e) {
                    AcTimeout = 120000;
               }
          }
          this.ssf = ServerSocketFactory.getDefault();
          this.sf = SocketFactory.getDefault();
     }

     /**
      * The cipher suites, stores and password are read only on the encrypted branches, so a
      * factory built with isEncrypted false never touches them.
      */
     public HL7ServerSocketFactory(String[] cipherSuites, KeyStore privateStore, KeyStore trustedStore, String kmPassword, boolean isEncrypted) {
          String timeout = System.getProperty("ca.uhn.hl7v2.app.initiator.timeout");
          if (timeout != null) {
               try {
                    AcTimeout = Integer.parseInt(timeout);
               } catch (NumberFormatException e) {
                    AcTimeout = 120000;
               }
          }
          this.ssf = ServerSocketFactory.getDefault();
          this.sf = SocketFactory.getDefault();
          this.cipherSuites = cipherSuites;
          this.privateStore = privateStore;
          this.trustedStore = trustedStore;
          this.kmPassword = kmPassword;
          this.isEncrypted = isEncrypted;
     }

     public int getAcTimeout()
     {
          return AcTimeout;
     }

     public int getBufferSize()
     {
          return bufferSize;
     }

     /**
      * Affects only sockets created after the call; sockets already returned keep the timeout they
      * were given.
      */
     public void setAcTimeout(int acTimeout)
     {
          AcTimeout = acTimeout;
     }

     public void setBufferSize(int bufferSize)
     {
          this.bufferSize = bufferSize;
     }

     public ServerSocket createServerSocket(int port, String hostOrIP) throws Exception
     {
          ServerSocket serversocket = null;
          HostBindVerification hostBindVerification = new HostBindVerification(hostOrIP);
          if (!isEncrypted) {
               // do we bind host to an IP Address? OR do we blanket bind to all
               // addresses
               if (hostBindVerification.isLocalBindAddress()) {
                    logger.info("create socket and bind to address :" + hostOrIP);
                    serversocket = ssf.createServerSocket(port, 200, InetAddress.getByAddress(InetAddress.getLocalHost().getHostName(),
                              InetAddress.getByName((hostOrIP.equals("localhost")) ? "127.0.0.1" : hostOrIP).getAddress()));
               } else {
                    logger.info("create socket and bind to all addresses for host :" + hostOrIP);
                    // Binds to the wildcard address on the given port with the default backlog.
                    serversocket = ssf.createServerSocket(port);
               }
          } else {
               ServerSSLSocket server = new ServerSSLSocket();
               if (hostBindVerification.isLocalBindAddress()) {
                    serversocket = server.init(port, cipherSuites, privateStore, kmPassword, trustedStore, null, (hostOrIP.equals("localhost")) ? "127.0.0.1"
                              : hostOrIP);
               } else {
                    serversocket = server.init(port, cipherSuites, privateStore, kmPassword, trustedStore);
               }
          }
          // Set Max Timeout allowed before server drops incoming
          // connection/message
          serversocket.setSoTimeout(AcTimeout);
          // From here, accept() on the returned socket waits at most AcTimeout ms and then throws
          // SocketTimeoutException, so a caller that wants to keep listening has to call accept
          // again.
          return serversocket;
     }

     public Socket createSocket(String host, int port) throws SocketException, SSLException, IOException
     {
          Socket socket = null;
          // Rejects null as well as whitespace-only hosts, since " " trims to length 0, before any
          // connection is attempted.
          if (host == null || host.trim().length() == 0) { throw new SocketException("HL7SocketFactory -> unable to connect with NULL host !!, host '" + host
                    + "'"); }
          if (!isEncrypted) {
               socket = sf.createSocket(host, port);
          } else {
               ClientSSLSocket client = new ClientSSLSocket();
               // The cast requires the helper to return an SSLSocket, and verifyPeer is called on
               // that helper before the timeout is set and the socket is returned.
               socket = (SSLSocket) client.init(port, host, cipherSuites, privateStore, kmPassword, trustedStore);
               client.verifyPeer();
          }
          // Set Max Timeout allowed before client is unable to connect to server
          socket.setSoTimeout(AcTimeout);
          // The timeout was set after the connection was already open, so it limits reads on this
          // socket, not the connect itself.
          return socket;
     }
}
