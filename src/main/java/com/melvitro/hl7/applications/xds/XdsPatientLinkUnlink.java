/*
 * Acknowledges a received message reading only MSH: it prints a notice and returns an ACK built
 * from that segment, wrapping any failure in an ApplicationException that keeps the original stack
 * trace.
 */
package com.melvitro.hl7.applications.xds;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultXMLParser;

public class XdsPatientLinkUnlink extends DefaultApplication  {


	private DefaultXMLParser xmlparser = new DefaultXMLParser();
	
	private String message = null;

	private String server_name = null;
	
	public XdsPatientLinkUnlink(String serverName) {
		
		server_name = serverName;
		
	}
	
	public Message processMessage(Message in) throws ApplicationException {
		
		try {
			
			System.out.println("RECEIVED A PATIENT MERGE");
			
			Segment msh = (Segment) in.get("MSH");
				
			return makeACK(msh);
			
		} catch (Exception e) {
			
			ApplicationException eb = new ApplicationException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
	}

	/**
	 * Unboxes an Integer; null or any other type makes the cast or unboxing throw, and 0 is
	 * returned.
	 */
	private int getNumberOfRelated(Object o) {
        try {
            return ((Integer)o).intValue();
        } catch (Throwable e) {
            return 0;
        }
    }

}
