/*
 * Declares no methods, so implementing classes expose no operations through it.
 */
package com.melvitro.hl7.server;

public interface PamV2V3BridgeHL7ServerServiceMBean {
}
