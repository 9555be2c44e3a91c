/*
 * Remote counterpart of the local interface: the same receive call, with a message string in and a
 * reply string out.
 */
package com.melvitro.hl7.server.interfaces;

public interface EJBServerRemote {

	public String receive(String messageXML) throws Exception;
}
