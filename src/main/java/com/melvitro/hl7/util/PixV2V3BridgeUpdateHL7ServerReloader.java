/*
 * Passes a configuration reload request on to the PixV2V3BridgeUpdateHL7ServerService singleton
 * and maps the outcome to a ReloadStatus.
 */
package com.melvitro.hl7.util;

import com.spirit.cfg.reload.CfgReloader;
import com.spirit.cfg.reload.define.ReloadStatus;
import com.melvitro.hl7.server.PixV2V3BridgeUpdateHL7ServerService;

public class PixV2V3BridgeUpdateHL7ServerReloader implements CfgReloader {

  public PixV2V3BridgeUpdateHL7ServerReloader() {
  }

  public ReloadStatus cfgReload() {
    try {
      System.out.println("PixUpdateHL7ServerReloader.reloadConfiguration !!!!!!");

      // SUCCESS is returned only if this call returns normally; any thrown Exception jumps to
      // FAILED.
      PixV2V3BridgeUpdateHL7ServerService.getInstance().reloadConfiguration();

      return ReloadStatus.SUCCESS;
    } catch (Exception ex) {
      ex.printStackTrace();
      return ReloadStatus.FAILED;
    }
  }

  public String getName() {
    return "PixV2V3BridgeUpdate";
  }

}
