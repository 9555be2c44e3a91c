/* Stand-in for the maker's com.spirit.vhost (not served): only what this project calls. */
package com.spirit.vhost.manag;

/**
 * Connects a service's transaction to a virtual host: a comma separated list of hosts, tried in turn until one
 * connects. The time out suggested to yourConnect is the system property vhm.timeout.<service>.<transaction> (ms,
 * default 0: none).
 */
public abstract class VHMCallBack<T> {

	protected abstract T yourConnect(String hostName, int suggestedTimeOut) throws Exception;

	public T connect(String service, String transaction, String hosts) throws Exception {
		int timeout = Integer.getInteger("vhm.timeout." + service + "." + transaction, 0);
		Exception last = null;
		for (String host : hosts.split(",")) {
			try {
				return yourConnect(host.trim(), timeout);
			} catch (Exception e) {
				last = e;
			}
		}
		throw last;
	}
}
