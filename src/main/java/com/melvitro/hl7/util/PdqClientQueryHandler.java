/*
 * Declares a package-private abstract base whose one abstract method, handle, subclasses implement
 * to return a HAPI Message built from patient search parameters.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.model.Message;

import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixPatientDto;

@SuppressWarnings("deprecation")
abstract class PdqClientQueryHandler {
	
	/**
	 * Any Exception may propagate, so callers must handle failures themselves.
	 */
	abstract Message handle ( String application, String facility, String uniqueQueryTag,
    		PixPatientDto searchPatient, IdentityDomainDto[] domainsreturned, int maxresults, 
    		String algorithm, HL7QueryResult result, String mqnIdentifier, String mqnText, String mqnCodSys, String recAppl, String recFac)
	throws Exception;

}
