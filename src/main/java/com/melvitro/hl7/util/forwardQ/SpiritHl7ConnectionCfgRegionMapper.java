/*
 * Empty connection config whose only set value is its fixed name,
 * "SpiritHl7ConnectionCfgRegionMapper".
 */
package com.melvitro.hl7.util.forwardQ;

public class SpiritHl7ConnectionCfgRegionMapper extends SpiritHL7ConnectionCfg{

    public SpiritHl7ConnectionCfgRegionMapper()
    {

        super();

        setConnCfgName("SpiritHl7ConnectionCfgRegionMapper");

    }

}
