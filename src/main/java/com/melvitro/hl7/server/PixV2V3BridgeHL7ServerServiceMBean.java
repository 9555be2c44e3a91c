package com.melvitro.hl7.server;

public interface PixV2V3BridgeHL7ServerServiceMBean
{
    // This interface is empty for the time being.
}
