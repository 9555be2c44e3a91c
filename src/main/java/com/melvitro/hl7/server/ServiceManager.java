/*
 * Connects this module to the service control framework: getProzessXML describes one HL7 device
 * node holding a single device entry, and the control callbacks do no real work.
 */
package com.melvitro.hl7.server;

import com.spirit.service.ServiceXmlCreator;
import com.spirit.service.control.hl7.HL7DeviceServiceNode;
import com.spirit.service.exception.StartAnalyzeException;
import com.spirit.service.exception.StartServiceException;
import com.spirit.service.exception.StopAnalyzeException;
import com.spirit.service.exception.StopServiceException;

import org.w3c.dom.Element;

public class ServiceManager extends com.spirit.service.control.hl7.HL7Service{
  
  public Element getProzessXML ()
  throws Exception {
    ServiceXmlCreator prozess = new ServiceXmlCreator(  );

    // need only one HL7DeviceServiceNode!
    HL7DeviceServiceNode device = new HL7DeviceServiceNode  ();
    // Registers one device named "Device_name" under this class's name, with "severe" as the third
    // value; further addHL7Device calls on the same node would add more devices.
    device.addHL7Device("Device_name", this.getClass().getName(),"severe");
    // you can call optional "device.addHL7Device" at more that one device to support multi devices
    prozess.addDevice(device);
    return prozess.getXML();
  }
  
  public Element start(String device) 
  throws StartServiceException
  {
    // Only logs the device name and returns null; stop does the same, and the analyze-mode calls
    // return null without logging.
    System.out.println("start:"+device);
    return null;
  }
  
  public Element stop(String device) 
  throws StopServiceException
  {
    System.out.println("stop:"+device);
    return null;
  }
  
  public Element startAnalyzeMode(String device) 
  throws StartAnalyzeException {
    return null;
  }
  public Element stopAnalyzeMode(String device)
  throws StopAnalyzeException
  {
    return null;
  }
}
