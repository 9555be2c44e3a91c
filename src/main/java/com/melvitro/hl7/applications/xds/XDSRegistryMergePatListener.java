/*
 * Callback contract for parties told about patient events: a merge, a creation or a link of a
 * local patient, each keyed by domain and IDs.
 */
package com.melvitro.hl7.applications.xds;

public interface XDSRegistryMergePatListener {

	public void XDSMergePatientEvent(String domain, String newFullPatID, String oldFullPatID ) throws Exception;
	
	public void XDSCreatePatientEvent(String domain, String newXADPid, String sourcePatientID ) throws Exception;
	
	public void XDSLinkLocalPatientEvent(String domain, String newXADPid, String sourcePatientID, String oldXADPid, String oldSourcePatientID  ) throws Exception;
}
