/*
 * Validates and fills in the assigning-authority domain of a patient identifier. execute picks one
 * of three cases from which of namespace and universal ID are present: neither, exactly one, or
 * both. A missing domain is filled from the default configured for the message's source, and a
 * half-filled one is completed through CompleteIdentityDomain. A full one must be known to
 * CheckIfDomainIsKnown, and each check throws WrongDomainException on failure. The PatientID
 * passed in is changed in place and the same object is returned.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.model.Message;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.command.base.WrongDomainException;
import com.melvitro.hl7.util.PatientID;

public class NormalizeDomain implements HL7CommandInterface {

	private PatientID _id										= null;
	private Message _message									= null;
	private ArchiveLogMessage _logMessage 						= null;
	private HL7Device _deviceConfig				 				= null;
	
	public NormalizeDomain(PatientID id, Message message, ArchiveLogMessage logMessage, HL7Device deviceConfig) {
		_deviceConfig = deviceConfig;
		_logMessage = logMessage;
		_id = id;
		_message = message;		
	}

	@Override
	public PatientID execute() throws WrongDomainException{		
		
		/**
		 * First, check if no domain is contained at all:
		 */
		if ((_id.getDomainNamespaceId()==null && _id.getDomainUniversalId()==null)){			
			/**
			 * No domain: set according default for source:
			 */			
			PatientID defaultDomainForSource = new GetDefaultDomainForSource(_message, _logMessage, _deviceConfig).execute();
			// With no default configured, the ID is returned still without a domain; only a
			// warning is logged and nothing is thrown.
			if (defaultDomainForSource!=null){
				_logMessage.addInfo("ID [" + _id.toHL7String() + "] has no domain. Domain was completed to the default for source [" + defaultDomainForSource.toHL7String() + "]");
				// All three parts are copied from the default, so the universal ID type comes
				// along with the universal ID.
				_id.setDomainNamespaceId(defaultDomainForSource.getDomainNamespaceId());
				_id.setDomainUniversalId(defaultDomainForSource.getDomainUniversalId());
				_id.setDomainUniversalIdType(defaultDomainForSource.getDomainUniversalIdType());			
			}
			else{
				/**
				 * no default available
				 */
				_logMessage.addWarn("ID [" + _id.toHL7String() + "] has no Domain" +
				" and no default domain is configured for source specified in MSH-3");
			}
		}
		/**
		 * Domain is contained: First check consistence (no incomplete domain)
		 */
		else if (_id.getDomainNamespaceId()!=null && _id.getDomainUniversalId()==null ||
				 _id.getDomainNamespaceId()==null && _id.getDomainUniversalId()!=null){			
			/**
			 * Check if universal domain id type is missing:
			 */
			if (_id.getDomainUniversalId()!=null &&	_id.getDomainUniversalIdType()==null){
				// A universal ID without its type is rejected before completion is tried.
				throw new WrongDomainException("Universal Domain ID is missing type:" + _id.getDomainUniversalId());				
			}
			
			/**
			 * Check if incomplete domain can be completed:
			 */
			PatientID completedomain = new CompleteIdentityDomain(_id, _logMessage, _deviceConfig).execute();
			if (completedomain==null){
				throw new WrongDomainException("ID [" + _id.toHL7String() + "] has an incomplete domain. Cannot complete domain");
			}
			else{
				_logMessage.addInfo("ID [" + _id.toHL7String() + "] has an incomplete domain. Domain was completed to [" + completedomain.toHL7String() + "]");
				_id.setDomainNamespaceId(completedomain.getDomainNamespaceId());
				_id.setDomainUniversalId(completedomain.getDomainUniversalId());
				_id.setDomainUniversalIdType(completedomain.getDomainUniversalIdType());				
			}									
		}
		else if (_id.getDomainNamespaceId()!=null && _id.getDomainUniversalId()!=null){
			/**
			 * No universal id type?
			 */
			if (_id.getDomainUniversalIdType()==null){
				throw new WrongDomainException("Universal Domain ID is missing type:" + _id.getDomainUniversalId());
			}
			
			/**
			 * Check if domain is known:
			 */			
			Boolean known = new CheckIfDomainIsKnown(_id, _logMessage, _deviceConfig).execute();
			// A domain with both parts present and typed but unknown is an error here, not a
			// warning.
			if (!known.booleanValue()){
				throw new WrongDomainException("ID [" + _id.toHL7String() + "] has an unknown domain.");
			}
		}
		
		return _id;
	}
}
