/*
 * Local business interface with one call: receive takes a message string and returns a reply
 * string.
 */
package com.melvitro.hl7.server.interfaces;

public interface EJBServerLocal {

	public String receive(String messageXML) throws Exception;
}
