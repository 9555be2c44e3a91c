/*
 * Shared entry point of the commands; implementations may narrow execute's return type.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

/**
 * HL7 Command Interface
 */

public interface HL7CommandInterface
{
	public Object execute() throws ApplicationException;
}
