/*
 * Acknowledges an incoming XML message. receive prints the message to standard output and returns
 * a fixed XML Response whose body is OK, without parsing or checking the input.
 */
package com.melvitro.hl7.server.ejb;

import com.melvitro.hl7.server.interfaces.EJBServerLocal;
import com.melvitro.hl7.server.interfaces.EJBServerRemote;

/**
 * Session Bean implementation class EJBServer
 */
@Deprecated
public class EJBServer implements EJBServerLocal, EJBServerRemote {

	@Override
	public String receive(String messageXML) throws Exception{
		try{
			System.out.println("received:" + messageXML);
			//this is the acknowledgement!
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response targetNamespace=\"http://services/SpiritHL7\">OK</Response>";
		}
		catch (Exception e){
			e.printStackTrace();
			// The original failure is rewrapped as a plain Exception that carries only its message
			// text, and takes the original stack trace so the trace still points at the failing
			// line.
			Exception eb = new Exception(e.getMessage());
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
	}
	
	
}
