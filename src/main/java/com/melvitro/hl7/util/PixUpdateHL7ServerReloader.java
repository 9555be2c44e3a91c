/*
 * Lets the configuration reload framework trigger a reload of the PIX update HL7 server service
 * singleton, reporting SUCCESS or FAILED.
 */
package com.melvitro.hl7.util;

import com.spirit.cfg.reload.CfgReloader;
import com.spirit.cfg.reload.define.ReloadStatus;
import com.melvitro.hl7.server.PixUpdateHL7ServerService;

public class PixUpdateHL7ServerReloader implements CfgReloader {

  public PixUpdateHL7ServerReloader() {
  }

  public ReloadStatus cfgReload() {
    try {
      System.out.println("PixUpdateHL7ServerReloader.reloadConfiguration !!!!!!");

      PixUpdateHL7ServerService.getInstance().reloadConfiguration();

      return ReloadStatus.SUCCESS;
    } catch (Exception ex) {
      // Only Exception subclasses are caught here, so an Error still propagates instead of
      // yielding FAILED.
      ex.printStackTrace();

      return ReloadStatus.FAILED;
    }
  }

  public String getName() {
    return "PixUpdate";
  }

}
