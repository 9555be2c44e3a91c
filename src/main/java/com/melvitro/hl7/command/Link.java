/*
 * Links two patients into one link group. execute first rejects the request when the pair is
 * declared different, when either patient is missing or has no identifiers, when their primary
 * identifiers share a domain, when both already share groups with others, or when the other group
 * already holds the lone patient's domain. It then gives the lone patient's link record the other
 * group's link ID, records the patients as declared same, drops their potential-duplicate groups,
 * resets the group's dominant patient and sends a success audit. Every failure is logged and
 * surfaces as an ApplicationException.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.CheckDeclaredDifferent;
import com.melvitro.hl7.command.datamodel.DeletePotentialDuplicatesGroups;
import com.melvitro.hl7.command.datamodel.InsertDeclaredSame;
import com.melvitro.hl7.command.datamodel.RetrievePatient;
import com.melvitro.hl7.command.datamodel.RetrievePixs;
import com.melvitro.hl7.command.datamodel.RetrievePixsMultiPatients;
import com.melvitro.hl7.command.datamodel.SetDominantInLinkGroup;
import com.melvitro.hl7.command.datamodel.UpdatePixs;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientLink;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;

import java.util.ArrayList;

/**
 * Processing Linking operation
 * 
 */
public class Link implements HL7CommandInterface
{
	private PixPatientDto _firstPat         = null;
	private PixPatientDto _secondPat        = null;
  private HL7Device     _deviceConfig     = null;
	private ArchiveLogMessage   _logMessage       = null;
	private String        _username;
  private String        _hostaddress;
  /**
   * Domain key, taken from the device's PIX extension, under which each patient's link-group ID is
   * stored and looked up.
   */
  private String        LINK_DOMAIN_PK = null;
  
	public Link(PixPatientDto firstPat, PixPatientDto secondPat, String userName, String hostAddress, HL7Device deviceConfig, ArchiveLogMessage logMessage)
	{
		_deviceConfig     = deviceConfig;
		_logMessage       = logMessage;
		_firstPat         = firstPat;
		_secondPat        = secondPat;
		_username         = userName;
		_hostaddress      = hostAddress;
		LINK_DOMAIN_PK    = _deviceConfig.getPixExtension().getPixLinkDomainTranslated();
	}
	public Object execute() throws ApplicationException
	{
		String error = null;
		// Computed before the try, so anything it throws propagates without the error logging in
		// the catch below.
		String mainIdType=new GetMainIdentifierType(_deviceConfig, _logMessage).execute();
		try
		{			
			// Rejections below throw ApplicationException inside the try, so the catch logs them
			// again as errors and wraps them, leaving the message in the cause.
			if (new CheckDeclaredDifferent(_firstPat.getPk(), _secondPat.getPk(), _logMessage).execute()==true)
			{
				error = "Link NOT performed: Patients already in Declared Different table";
				_logMessage.addInfo("[PIX] Link: " + error);	
				throw new ApplicationException(error);
			}
			// Patients are reloaded by primary key. The loaded copies, not the passed DTOs, drive
			// the checks and the link, while the passed DTOs supply the keys and the audit data.
			PixPatientDto patient1 = new RetrievePatient(_firstPat.getPk(), true, _logMessage).execute();
			PixPatientDto patient2 = new RetrievePatient(_secondPat.getPk(), true, _logMessage).execute();
			if (patient1==null || patient2==null)
			{
				error = "Link NOT performed: one of both patients doesn't exists";
				_logMessage.addInfo("[PIX] Link: " + error);	
				throw new ApplicationException(error);
			}
			if (patient1.getPix().size()==0 || patient2.getPix().size()==0)
			{
				error = "Link NOT performed: one of both patients doesn't have IDs";
				_logMessage.addInfo("[PIX] Link: " + error);
				throw new ApplicationException(error);
			}
			//Look if both patients comes from same domain. In that case reject link operation and return error			
			PatientID[] ids1 = CommonUtils.mapPixDtos2PatientIDs(patient1.getPix());
			// Element 0 of each array, after reordering by the main identifier type, is taken as
			// the patient's primary identifier and compared by domain.
			CommonUtils.reorganizeIdentifiers(ids1, mainIdType);
			PatientID[] ids2 = CommonUtils.mapPixDtos2PatientIDs(patient2.getPix());
			CommonUtils.reorganizeIdentifiers(ids2, mainIdType);
			if(CommonUtils.sameDomain(ids1[0], ids2[0])){
				error = "Link NOT performed: Patients comes from the same domain";
				_logMessage.addInfo("[PIX] Link: " + error);	
				throw new ApplicationException(error);
			}
			// Each patient's link-group ID is its identifier in the link domain; all records
			// sharing that ID form the group fetched below.
			String first_linkID  = CommonUtils.extractLinkID(patient1.getPix(),LINK_DOMAIN_PK);
			String second_linkID = CommonUtils.extractLinkID(patient2.getPix(),LINK_DOMAIN_PK);
			//Get all patients listed by first_linkID and second_linkID
			ArrayList<PixDto> patient_Pks_in_first_link_group  = new RetrievePixs(null,first_linkID,LINK_DOMAIN_PK,_logMessage).execute();
			ArrayList<PixDto> patient_Pks_in_second_link_group = new RetrievePixs(null,second_linkID,LINK_DOMAIN_PK,_logMessage).execute();
			//Look in Link Group: if both groups contain more than 1 patient, then there is a link impossibility
			if(patient_Pks_in_first_link_group.size()>1 && 
				 patient_Pks_in_second_link_group.size()>1){
				error = "Link NOT performed: both patients are already in a Link group with other patients";
				_logMessage.addInfo("[PIX] Link: " + error);
				throw new ApplicationException(error);
			}
			
			//Look if patient is alone in one of the groups and if the group of not alone contains patient domain
			//The patient alone is considered for this verification, then the lone patient is moved into the other group
			if(patient_Pks_in_first_link_group.size()==1){
				PatientID[] idsLonePatient = CommonUtils.mapPixDtos2PatientIDs(patient1.getPix());
				PatientID primaryIdLonePatient = CommonUtils.reorganizeIdentifiers(idsLonePatient, mainIdType)[0];
				// Primary keys of every member of the second group, used both for the domain check
				// and for the declared-same and duplicate tables.
				String patient_Pks_String_in_second_link_group[]=new String[patient_Pks_in_second_link_group.size()];
				int i=0;
				for(PixDto pix : patient_Pks_in_second_link_group){
					patient_Pks_String_in_second_link_group[i]=pix.getPatientPK();
					i++;
				}
				ArrayList<PixDto> pixsLingGroupNotLonePatient;
				pixsLingGroupNotLonePatient= new RetrievePixsMultiPatients(patient_Pks_String_in_second_link_group,_logMessage).execute();
				PatientID[] patIdsLingGroupNotLonePatient = CommonUtils.mapPixDtos2PatientIDs(pixsLingGroupNotLonePatient);
				// Rejects when any identifier held by the target group is in the same domain as
				// the lone patient's primary identifier.
				if(CommonUtils.containsDomain(patIdsLingGroupNotLonePatient, primaryIdLonePatient)){
					error = "Link NOT performed: link group of not-lone patient contains domain of lone patient";
					_logMessage.addInfo("[PIX] Link: " + error);
					throw new ApplicationException(error);
				}
				/* PERFORM LINK OPERATION HERE */
				PixDto first_pix = patient_Pks_in_first_link_group.iterator().next();
				first_pix.setPatientID(second_linkID);
				new UpdatePixs(patient_Pks_in_first_link_group, _deviceConfig, _logMessage).execute();
				_logMessage.addInfo("[PIX] Link: Link performed. New Link Group ID for first patient:" + second_linkID);
				new InsertDeclaredSame(new String[]{_firstPat.getPk()}, 
						                   patient_Pks_String_in_second_link_group, _logMessage).execute();
				new DeletePotentialDuplicatesGroups(new String[]{_firstPat.getPk()}, 
						                                patient_Pks_String_in_second_link_group,_logMessage).execute();
				// Called last, once the relinked record has been saved, for the group that now
				// contains both patients.
				new SetDominantInLinkGroup(second_linkID,_deviceConfig, _logMessage).execute();		
			} else {
				// Otherwise the second patient is treated as the lone one and moved into the first
				// group the same way.
				PatientID[] idsLonePatient = CommonUtils.mapPixDtos2PatientIDs(patient2.getPix());
				PatientID primaryIdLonePatient = CommonUtils.reorganizeIdentifiers(idsLonePatient, mainIdType)[0];
				String patient_Pks_String_in_first_link_group[]=new String[patient_Pks_in_first_link_group.size()];
				int i=0;
				for(PixDto pix : patient_Pks_in_first_link_group){
					patient_Pks_String_in_first_link_group[i]=pix.getPatientPK();
					i++;
				}
				ArrayList<PixDto> pixsLingGroupNotLonePatient=new RetrievePixsMultiPatients(patient_Pks_String_in_first_link_group,_logMessage).execute();
				PatientID[] patIdsLingGroupNotLonePatient = CommonUtils.mapPixDtos2PatientIDs(pixsLingGroupNotLonePatient);
				if(CommonUtils.containsDomain(patIdsLingGroupNotLonePatient, primaryIdLonePatient)){
					error = "Link NOT performed: link group of not-lone patient contains domain of lone patient";
					_logMessage.addInfo("[PIX] Link: " + error);
					throw new ApplicationException(error);
				}
				/* PERFORM LINK OPERATION HERE */
				PixDto second_pix = patient_Pks_in_second_link_group.iterator().next();
				second_pix.setPatientID(first_linkID);
				new UpdatePixs(patient_Pks_in_second_link_group, _deviceConfig, _logMessage).execute(); 
				_logMessage.addInfo("[PIX] Link: Link performed. New Link Group ID for second patient:" + first_linkID);
				// Unlike the branch above, declared-same is recorded against the first patient
				// only, while potential-duplicate groups are deleted against every member of the
				// first group.
				new InsertDeclaredSame(new String[]{_secondPat.getPk()}, new String[]{_firstPat.getPk()}, _logMessage).execute();
				new DeletePotentialDuplicatesGroups(new String[]{_secondPat.getPk()}, 
						                              patient_Pks_String_in_first_link_group,_logMessage).execute();
				new SetDominantInLinkGroup(first_linkID, _deviceConfig, _logMessage).execute();		
			}
		  
			//Send Audit Message in case of success
			PatientID _firstPatId=null;
			if (_firstPat.getPix()!=null && _firstPat.getPix().size()>0)
			_firstPatId=CommonUtils.reorganizeIdentifiers(CommonUtils.mapPixDtos2PatientIDs(_firstPat.getPix()), mainIdType)[0];
			PatientID _secondPatID=null;
			if (_secondPat.getPix()!=null && _secondPat.getPix().size()>0)
			_secondPatID=CommonUtils.reorganizeIdentifiers(CommonUtils.mapPixDtos2PatientIDs(_secondPat.getPix()), mainIdType)[0];
						
	    AuditMessage2 audit;
	    audit = new PatientLink(General.EventOutcomeIndicator.SUCCESS.getCode(),    
					  				   _deviceConfig.getHL7DeviceName(),
											   "Example Medical Systems",
											   AuditSourceType.IHE_PIX_MANAGER,
											    new ActiveParticipant(_deviceConfig.getHL7DeviceName(),null),
													new ActiveParticipant(_deviceConfig.getHL7DeviceName(),null),
											    new ActiveParticipant(_username,null,null,_hostaddress,"2"),
											    _firstPatId!=null?new ParticipantObject(_firstPatId.toHL7String(), 
																 _firstPat!=null?_firstPat.getFamilyName() + " " + _firstPat.getGivenName():"Unknown", 
																 null, 
																 "Patient Data", _firstPat!=null?_firstPat.toStringDto(false,false).getBytes():null):null,
													_secondPatID!=null?new ParticipantObject(_secondPatID.toHL7String(),
													 _secondPat!=null?_secondPat.getFamilyName() + " " + _secondPat.getGivenName():"Unknown", 
													 null, 
													 "Patient Data", _secondPat!=null?_secondPat.toStringDto(false,false).getBytes():null):null,
													null,
													null,
													null,
													ParticipantObjectIDType.IHE_TRANSACTION_PATIENT_IDENTITY_FEED,
													null);	
			// send audit message
		  new SendAuditTrail(audit, _deviceConfig, _logMessage).execute();	
			// Reached only when every step succeeded; the link has no result value.
			return null;
		}
		catch(Exception e)
		{
			// Any failure, including the rejections above and audit sending, is printed, logged as
			// an error and rethrown wrapped with its stack trace copied.
			e.printStackTrace();
			_logMessage.addError("[PIX] Link: Error in Link ...", e);			
			ApplicationException eb=new ApplicationException(e);
	 	  eb.setStackTrace(e.getStackTrace());
		  throw eb;		
		}
	}
}
