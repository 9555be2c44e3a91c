package com.melvitro.cfg;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

/**
 * Tells whether the host of a network connection is this machine (so that its server is started here), and whether
 * the server binds to that host's address only (an address or "localhost") or to all addresses (the host name).
 */
public class HostBindVerification {

	private String host;
	private boolean localHost = false;
	private boolean localBindAddress = false;

	public HostBindVerification(String hostOrIP) {
		host = hostOrIP;
		try {
			for (InetAddress address : InetAddress.getAllByName(hostOrIP)) {
				// Local if any resolved address is loopback, wildcard, or assigned to an interface
				// of this machine.
				localHost = localHost || address.isLoopbackAddress() || address.isAnyLocalAddress()
						|| NetworkInterface.getByInetAddress(address) != null;
			}
			boolean notHostName = true;
			try {
				notHostName = !hostOrIP.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
			}
			catch (UnknownHostException e) {
				// this machine's own name does not resolve, so the host is taken as an address
			}
			// A local host given by address or "localhost" binds to that address only; this
			// machine's own name binds to all.
			localBindAddress = localHost && notHostName;
		}
		catch (Exception e) {
			// A failed lookup leaves the host not local.
			localHost = false;
		}
	}

	public boolean isLocalHost() {
		return localHost;
	}

	public boolean isLocalBindAddress() {
		return localBindAddress;
	}

	@Override
	public String toString() {
		return "host=" + host + " localHost=" + localHost + " localBindAddress=" + localBindAddress;
	}
}
