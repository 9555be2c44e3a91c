/*
 * Local interface that processes one parsed HL7 message for a configured device and returns the
 * response message, or throws ApplicationException.
 */
package com.melvitro.hl7.server.interfaces;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;

public interface PixQueryLocal {

	public Message processMessage(Message in, HL7Device device_config) throws ApplicationException;
}
