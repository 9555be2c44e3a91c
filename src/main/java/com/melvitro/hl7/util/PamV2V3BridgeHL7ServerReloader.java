/*
 * Config reload hook registered under the name PamV2V3Bridge: it asks the
 * PamV2V3BridgeHL7ServerService singleton to reload its configuration and reports SUCCESS, or
 * prints the stack trace and reports FAILED if anything throws.
 */
package com.melvitro.hl7.util;

import com.spirit.cfg.reload.CfgReloader;
import com.spirit.cfg.reload.define.ReloadStatus;
import com.melvitro.hl7.server.PamV2V3BridgeHL7ServerService;

public class PamV2V3BridgeHL7ServerReloader implements CfgReloader {

	public ReloadStatus cfgReload() {
		// reload configuration 
		try {
			System.out.println("PixV2V3BridgeHL7ServerReloader !!!!!!");
			PamV2V3BridgeHL7ServerService.getInstance().reloadConfiguration();
			return ReloadStatus.SUCCESS;
		}
		catch(Exception e) {
			e.printStackTrace();
			return ReloadStatus.FAILED;
		}
	}

	public String getName() {
		return "PamV2V3Bridge";
	}
	 
}
