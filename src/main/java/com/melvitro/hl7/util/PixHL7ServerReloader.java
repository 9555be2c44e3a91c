/*
 * Lets the configuration reload framework trigger a reload of the PIX HL7 server service
 * singleton, and reports the outcome as a ReloadStatus.
 */
package com.melvitro.hl7.util;

import com.spirit.cfg.reload.CfgReloader;
import com.spirit.cfg.reload.define.ReloadStatus;
import com.melvitro.hl7.server.PixHL7ServerService;

public class PixHL7ServerReloader implements CfgReloader {

  public PixHL7ServerReloader() {
  }

  public ReloadStatus cfgReload() {
    try {
      System.out.println("PixHL7ServerReloader.reloadConfiguration !!!!!!");

      PixHL7ServerService.getInstance().reloadConfiguration();

      return ReloadStatus.SUCCESS;
    } catch (Exception ex) {
      // Any Exception from the singleton lookup or the reload becomes FAILED instead of
      // propagating to the caller.
      ex.printStackTrace();

      return ReloadStatus.FAILED;
    }
  }

  public String getName() {
    return "PIX";
  }

}
