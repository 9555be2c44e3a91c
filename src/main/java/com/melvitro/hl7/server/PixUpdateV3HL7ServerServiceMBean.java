/*
 * Empty interface that declares no methods or constants for implementers.
 */
package com.melvitro.hl7.server;

public interface PixUpdateV3HL7ServerServiceMBean
{

}
