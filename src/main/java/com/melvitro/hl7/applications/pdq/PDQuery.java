/*
 * Answers an HL7 v2 patient demographics query. processMessage reads header, QPD, RCP and DSC
 * fields and picks result flags from the QPD algorithm name. It finds matching patients and can
 * swap each for the dominant patient of its link group. Unless only a patient's own identifiers
 * are wanted, it replaces each patient's identifiers with those of its whole link group.
 * purgeLinkIDsAndNotDesiredDomains then trims each list in memory, and the result is paged and
 * turned into a response by MakePdqRSP. Any exception inside the main try becomes an error
 * response, and the finally block sends the audit record, if one was built, and then flushes the
 * log.
 */
package com.melvitro.hl7.applications.pdq;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Primitive;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.GetEVN5UserID;
import com.melvitro.hl7.command.GetMSH10MessageControlID;
import com.melvitro.hl7.command.GetMSHQPDSearchIDDomain;
import com.melvitro.hl7.command.GetMSHReceivingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHReceivingFacilityForPrinting;
import com.melvitro.hl7.command.GetMSHSendingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetQPD8DesiredDomains;
import com.melvitro.hl7.command.GetQPDAlgorithm;
import com.melvitro.hl7.command.GetQPDDemographicFields;
import com.melvitro.hl7.command.GetQPDForPrinting;
import com.melvitro.hl7.command.MakePdqRSP;
import com.melvitro.hl7.command.SendAuditTrail;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.RetrieveDominantInLinkGroup;
import com.melvitro.hl7.command.datamodel.RetrieveIdentityDomain;
import com.melvitro.hl7.command.datamodel.RetrievePatientPksFromPID;
import com.melvitro.hl7.command.datamodel.RetrievePixsInLinkGroups;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientQueryPDQ;
import com.melvitro.log.base.Action;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.base.ParticipantObject;
import com.melvitro.log.tables.AuditSourceType;
import com.melvitro.log.tables.General;
import com.melvitro.log.tables.ParticipantObjectIDType;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class PDQuery extends DefaultApplication {
	
	/**
	 * Upper bound on raw search matches, checked before duplicates are removed; exceeding it
	 * aborts the query with an error response. It is static and not final, so a change affects
	 * every instance.
	 */
	public static int QUERY_RESULT_LIMIT=500;
	/**
	 * Compared with equals against the name returned by GetQPDAlgorithm. A name matching none of
	 * these leaves all four flags false and no search domain, which behaves exactly like QARA.
	 */
	public static String PDQ_ALGORITHM_IHE = "IHE";
	public static String PDQ_ALGORITHM_QARD = "QARD";
	public static String PDQ_ALGORITHM_QARD_NOPIX = "QARD_NOPIX";
	public static String PDQ_ALGORITHM_QDRD = "QDRD";
	public static String PDQ_ALGORITHM_QARA = "QARA";
	public static String PDQ_ALGORITHM_NOPIX = "NOPIX";
	public static String PDQ_ALGORITHM_LINK = "LINK";		//LINK ENABLED FOR QUERY
	/**
	 * Supplies the link domain key, the device name used for the audit logger and audit records,
	 * and the configuration passed to GetQPDAlgorithm and SendAuditTrail.
	 */
	private HL7Device device_config = null;
	private AuditLogger logger = null;
	private String newline = System.getProperty("line.separator");
	/**
	 * Used only to encode the inbound message into the log.
	 */
	private PipeParser pipeparser = new PipeParser();
	
	/**
	 * The audit logger is looked up by device name, so deviceConfiguration must be non-null.
	 */
	public PDQuery(HL7Device deviceConfiguration) {
		this.device_config = deviceConfiguration;
		this.logger = LogFactory.getAuditLogger(deviceConfiguration.getHL7DeviceName());
	}
	
	/**
	 * Header values are read before the try block, so a failure there propagates to the caller
	 * instead of producing an error response.
	 */
	public Message processMessage(Message in) throws ApplicationException {
		ArchiveLogMessage log_message = new ArchiveLogMessage(new Action("PDQ QUERY"), null, this.logger);
		String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		log_message.setSubject("QUERY from "+sending_facility);
		
		PDQQueryResult results = new PDQQueryResult();
		
		// Start time for the DURATION value recorded in either audit record.
		long millis =System.currentTimeMillis();
		String sf = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
		String sa = new GetMSHSendingApplicationForPrinting(in, log_message).execute();
		String rf = new GetMSHReceivingFacilityForPrinting(in, log_message).execute();
		String ra = new GetMSHReceivingApplicationForPrinting(in, log_message).execute();
		String transactionID = new GetMSH10MessageControlID(in, log_message).execute();
		String userID = new GetEVN5UserID(in, log_message).execute();
		// only send an audit trail created for this message
		AuditMessage2 audit = null;
		
	
		try {
			
			// Key of the domain whose entry in a patient's identifier list carries the link group
			// id; extractLinkID and the purge both rely on it.
			String LINK_DOMAIN_PK = device_config.getPixExtension().getPixLinkDomainTranslated();
			log_message.addInfo("Processing PDQ Request.");
			log_message.addInfo(this.pipeparser.encode(in));
			String pdq_algorithm = new GetQPDAlgorithm(in, device_config, log_message).execute();
			String search_domain = null;
			boolean returnOnlyDominants = false;;
			boolean useParicipantIddomainIfDesiredDomainsIsNull = false;
			boolean returnOnlyIdsFromPatient = false;
			boolean returnLinkedPatients = false;
			// Only the IHE algorithm restricts the search to an id domain; every other algorithm
			// leaves search_domain null and searches all domains.
			if ( pdq_algorithm.equals(PDQ_ALGORITHM_IHE)) {
				returnOnlyDominants = false;
				useParicipantIddomainIfDesiredDomainsIsNull = true;
				returnOnlyIdsFromPatient = false;
				returnLinkedPatients = false;
				search_domain = new GetMSHQPDSearchIDDomain(in,log_message).execute();
				if (search_domain == null) {
					log_message.addInfo("Search Id Domain null. Search on all Domains");
				} else {
					log_message.addInfo("Search Domain found:"+search_domain);
					PatientID to_search = new PatientID();
					to_search.setDomainUniversalId(search_domain);
					IdentityDomainDto[] dtos = new RetrieveIdentityDomain(to_search, log_message).execute();
					// An unrecognised domain falls back to an unrestricted search instead of
					// failing the query.
					if ( dtos == null || dtos.length == 0 ) {
						log_message.addInfo(search_domain+" is not a recognized Domain. Search all Domains");
						search_domain = null;
					}
				}
			} else if (pdq_algorithm.equals(PDQ_ALGORITHM_QARA)) {
				returnOnlyDominants = false;
				useParicipantIddomainIfDesiredDomainsIsNull = false;
				returnOnlyIdsFromPatient = false;
				returnLinkedPatients = false;
			}
			else if ( pdq_algorithm.equals(PDQ_ALGORITHM_QARD)) {
				returnOnlyDominants = true;
				useParicipantIddomainIfDesiredDomainsIsNull = false;
				returnOnlyIdsFromPatient = false;
				returnLinkedPatients = false;
			} else if (pdq_algorithm.equals(PDQ_ALGORITHM_QARD_NOPIX)) {
				returnOnlyDominants = true;
				useParicipantIddomainIfDesiredDomainsIsNull = false;
				returnOnlyIdsFromPatient = true;
				returnLinkedPatients = false;
			} else if (pdq_algorithm.equals(PDQ_ALGORITHM_NOPIX)) {
				returnOnlyDominants = false;
				useParicipantIddomainIfDesiredDomainsIsNull = false;
				returnOnlyIdsFromPatient = true;
				returnLinkedPatients = false;
			}else if (pdq_algorithm.equals(PDQ_ALGORITHM_LINK)) {
				returnOnlyDominants = false;
				useParicipantIddomainIfDesiredDomainsIsNull = false;
				returnOnlyIdsFromPatient = true;
				returnLinkedPatients = true;
			}
			
			// Only the first occurrence of each segment is used; RCP and DSC may be absent.
			SegmentFinder finder = new SegmentFinder(in);
			Segment inboundQPD = (Segment) finder.findSegment("QPD", 0);
			Segment inboundRCP = (Segment) finder.findSegment("RCP", 0);
			Segment inboundDSC = (Segment) finder.findSegment("DSC", 0);
			// QPD-3 must have at least one repetition; the exception is caught below and returned
			// as an error response.
			if ( inboundQPD == null || inboundQPD.getField(3) == null || inboundQPD.getField(3).length == 0 )
				throw new ApplicationException("Missing QPD Segment or QPD-3 Field");
			String queryPriority = CommonUtils.tryToGet(inboundRCP, 1, 0, 1,1,"I");
			// -1 marks a missing value: quantity -1 means return everything, and continuation -1
			// means start from the first result.
			int quantityRequest = CommonUtils.tryToGetInt(inboundRCP, 2, 0, 1, 1, -1);
			int continuation = CommonUtils.tryToGetInt(inboundDSC, 1, 0, 1, 1, -1);
			log_message.addInfo("Query Priority:"+queryPriority);
			log_message.addInfo("Quantity Request:"+(quantityRequest == -1 ? "All":String.valueOf(quantityRequest)));
			log_message.addInfo("Continuation:"+(continuation==-1 ? "No" : String.valueOf(continuation)));
			log_message.addInfo("Query Name Identifier:"+Terser.get(inboundQPD, 1, 0, 1, 1));
			log_message.addInfo("Query Name text:"+Terser.get(inboundQPD, 1, 0, 2, 1));
			log_message.addInfo("Query Name Codesystem:"+Terser.get(inboundQPD, 1, 0, 3, 1));
			// The cast assumes the first repetition of QPD-2 is a primitive.
			if ( inboundQPD.getField(2,0) != null ) 
				log_message.addInfo("Query Tag:"+((Primitive)inboundQPD.getField(2,0)).getValue());
			
			
		
			
			log_message.addInfo("Using query Algorithm:"+pdq_algorithm);
			log_message.addInfo("Query Limit:"+QUERY_RESULT_LIMIT);
			log_message.addInfo("Return only Dominant patients:"+returnOnlyDominants);
			log_message.addInfo("Return only patient's IDs (no linked IDs):"+returnOnlyIdsFromPatient);
			log_message.addInfo("Return linked patients :"+returnLinkedPatients);
			
			IdentityDomainDto[] desiredDomains = new GetQPD8DesiredDomains(in,log_message).execute();
			// With no desired domains in QPD-8, the purge keeps identifiers of every domain.
			boolean return_all_domains = desiredDomains == null  || desiredDomains.length == 0;
			// Builds a message holding the demographic criteria from QPD, which drives the patient
			// search.
			Message searchMessage = new GetQPDDemographicFields(in, log_message).execute();
			
			ArrayList<PixPatientDto> patients =  new RetrievePatientPksFromPID(searchMessage,search_domain,returnLinkedPatients,log_message).execute();
			log_message.addInfo("Query Patients. Nr. Patients Found:"+patients.size());
			
			// The check runs before dominant substitution and de-duplication, so 501 matches fail
			// even if they would collapse into fewer patients.
			if ( patients.size() > QUERY_RESULT_LIMIT ) {
				throw new ApplicationException("Query Limit ("+QUERY_RESULT_LIMIT+") Exceeded.");
			}
			
			// Patient keys already returned, link ids to expand in the second step (each once),
			// and the de-duplicated patients in search order.
			Vector<String> already_found_patients = new Vector<String>();
			Vector<String> link_groups_to_retrieve = new Vector<String>();
			ArrayList<PixPatientDto> intermediate_patient_list = new ArrayList<PixPatientDto>();
			
			int nr_patients = 0;
			for ( Iterator iter = patients.iterator(); iter.hasNext(); ) {
				log_message.addFine(newline+"Examining Patient nr. "+nr_patients);
				
				PixPatientDto patient = (PixPatientDto)iter.next();
				
				// cerco linkID
				String linkID = CommonUtils.extractLinkID(patient.getPix(),LINK_DOMAIN_PK);
				log_message.addFine("Link ID: "+linkID);
				// Every matched patient must carry a link id; one missing id aborts the whole
				// query.
				if ( linkID == null || linkID.length() == 0 ) {
					throw new ApplicationException("Link Group ID is null");
				}

				PixPatientDto completePatient = null;
				// Example: two non-dominant matches in the same link group both resolve to the
				// same dominant patient, and the second is then skipped by the key check below.
				if ( returnOnlyDominants ) {
					if ( patient.isDominant() == false ) {
						completePatient = new RetrieveDominantInLinkGroup(linkID,log_message).execute();
					} else {
						completePatient = patient;
					}
				} else {
					completePatient = patient;
				}
				
				// Vector.contains is a linear scan over keys already returned; QUERY_RESULT_LIMIT
				// bounds how many are checked.
				if ( already_found_patients.contains(completePatient.getPk() ) ) {
					log_message.addFine("Patient "+completePatient.getPk()+" already found before, skipping");
					continue;
				} else {
					already_found_patients.add(completePatient.getPk());
					if ( !link_groups_to_retrieve.contains(linkID) ) 
						link_groups_to_retrieve.add(linkID);
					intermediate_patient_list.add(completePatient);
					nr_patients++;
				}
				
			
			}
				
			// 2° step
			if ( returnOnlyIdsFromPatient == false && link_groups_to_retrieve.size() > 0 ) {
				String[] link_groups_to_retrieve_array = new String[link_groups_to_retrieve.size()];
				link_groups_to_retrieve.copyInto(link_groups_to_retrieve_array);
				ArrayList<PixDto> allPixsFromAllLinkGroups = new RetrievePixsInLinkGroups(link_groups_to_retrieve_array,LINK_DOMAIN_PK,log_message).execute();
				for ( Iterator iter1 = intermediate_patient_list.iterator(); iter1.hasNext(); ) {
					// cloneArrayOfPixDtos is called once per patient, before extractPixsfLinkGroup
					// selects that patient's group. The purge below then nulls keys and removes
					// entries on the list it receives.
					ArrayList<PixDto> clonedallPixsFromAllLinkGroups = CommonUtils.cloneArrayOfPixDtos(allPixsFromAllLinkGroups);
					PixPatientDto patient = (PixPatientDto)iter1.next();
					// The link id is taken from the patient's current identifiers before setPix
					// replaces them.
					String linkID = CommonUtils.extractLinkID(patient.getPix(),LINK_DOMAIN_PK);
					ArrayList<PixDto> pixsFromLinkGroup = CommonUtils.extractPixsfLinkGroup(clonedallPixsFromAllLinkGroups, linkID);
					patient.setPix(pixsFromLinkGroup);
					
					purgeLinkIDsAndNotDesiredDomains(patient, desiredDomains, return_all_domains);
					
					results.addPatient(patient);
					
				}
			} else {
				// Patients keep the identifiers returned by the search, or by the dominant lookup,
				// trimmed only by the purge.
				for ( Iterator iter1 = intermediate_patient_list.iterator(); iter1.hasNext(); ) {
					PixPatientDto patient = (PixPatientDto)iter1.next();
					// PURGE LINK IDs
					purgeLinkIDsAndNotDesiredDomains(patient, desiredDomains,return_all_domains);
					
					results.addPatient(patient);
				}
			}
			
			// paginazione
			log_message.addFine(newline);
			// Example: 12 patients, quantity 5, continuation 5. cont is 5 and the limit is 10.
			// Items 0 to 4 are skipped and 5 to 9 are kept. nr_iteration ends at 10 with items
			// left, so the continuation is 10 and 2 remain. A request with continuation 10 returns
			// items 10 and 11, with continuation -1.
			if ( quantityRequest < 0 ) {
				// NO PAGINATION
				results.setContinuation(-1);
				results.setQuantity(-1);
				results.setMoreResults(false);
				results.setHits(results.getPatients().size());
				results.setPayload(results.getPatients().size());
			} else {
				
				int cont = continuation;
				// A missing continuation starts paging at the first patient.
				if ( continuation < 0 )
					cont = 0;
				int pagination_limit = cont+quantityRequest;
				
				ArrayList<PixPatientDto> pagedPatients = new ArrayList<PixPatientDto>();
				int nr_iteration = 0;
				Iterator i = results.getPatients().iterator();
				for ( ; nr_iteration < pagination_limit && i.hasNext(); nr_iteration++ ) {
					if ( nr_iteration >= cont ) {
						pagedPatients.add((PixPatientDto)i.next());
					} else {
						i.next();
					}
				}
				// When the iterator still has elements, the returned continuation is the index of
				// the next unreturned patient.
				if ( i.hasNext() ) {
					// more results
					results.setContinuation(nr_iteration);
					results.setQuantity(quantityRequest);
					results.setMoreResults(true);
					results.setRemaining(results.getPatients().size() - cont - quantityRequest);
				} else {
					results.setContinuation(-1);
					results.setQuantity(quantityRequest);
					results.setMoreResults(false);
				}
				// Hits counts the full result before paging; setPatients then replaces it with the
				// page, and payload is the page size.
				results.setHits(results.getPatients().size());
				results.setPatients(pagedPatients);
				results.setPayload(pagedPatients.size());
				
			}
			
			log_message.addInfo("Nr. Patients Returning:"+results.getPatients().size());
			log_message.addInfo("Continuation:"+results.getContinuation());
			log_message.addInfo("Quantity:"+results.getQuantity());
			Message out = new MakePdqRSP(in, results,log_message).execute();
			
			/* LOG  */
			if (continuation < 0) {
            audit = new PatientQueryPDQ(
            		General.EventOutcomeIndicator.SUCCESS.getCode(),
                    device_config.getHL7DeviceName(),
                    "Acme Health Systems",
                    AuditSourceType.IHE_PDQ_SUPPLIER, new ActiveParticipant(sf + "|" + sa,
                                    "Sending Facility|Sending Application", "unknown", "unknown", "2"),
                            new ActiveParticipant(rf + "|" + ra,
                                    "Receiving Facility|Receiving Application", InetAddress.getLocalHost().getHostName(), InetAddress.getLocalHost().getHostAddress(),"2"),
                            userID == null ? null : new ActiveParticipant(userID, "User ID"),
                           new  GetQPDForPrinting(in).execute().getBytes(),
                                    new GetMSH10MessageControlID(in,null).execute().getBytes(), ParticipantObjectIDType.IHE_TRANSACTION_PDQQUERY,
                                    new ParticipantObject(transactionID, ParticipantObjectIDType.IHE_TRANSACTION_PDQQUERY
                                            .getdisplayName().getValue(),
                                            null, "DURATION", String.valueOf(System.currentTimeMillis() -
                                                    millis).getBytes()));
	        }
		
			// The finally block still runs after this return, sending the audit and flushing the
			// log.
			return out;			
		} catch (Exception e1) {
			log_message.addError("Error in PDQ Query",e1);
			// Results may already hold patients when the error occurs; MakePdqRSP receives them
			// together with the error text.
			results.setGenericError(e1.getMessage());
			Message out = new MakePdqRSP(in, results,log_message).execute();
			// If building the failure audit throws, audit stays null, nothing is sent, and the
			// error response is still returned.
			try {
				audit = new PatientQueryPDQ(
						General.EventOutcomeIndicator.MAJORFAILURE.getCode(),
		                device_config.getHL7DeviceName(),
		                "Acme Health Systems",
		                AuditSourceType.IHE_PDQ_SUPPLIER, new ActiveParticipant(sf + "|" + sa,
		                                "Sending Facility|Sending Application", null, "unknown", "2"),
		                        new ActiveParticipant(rf + "|" + ra,
		                                "Receiving Facility|Receiving Application", InetAddress.getLocalHost().getHostName(), InetAddress.getLocalHost().getHostAddress(),"2"),
		                        userID == null ? null : new ActiveParticipant(userID, "User ID"),
		                       new  GetQPDForPrinting(in).execute().getBytes(),
		                                new GetMSH10MessageControlID(in,null).execute().getBytes(), ParticipantObjectIDType.IHE_TRANSACTION_PDQQUERY,
		                                new ParticipantObject(transactionID, ParticipantObjectIDType.IHE_TRANSACTION_PDQQUERY
		                                        .getdisplayName().getValue(),
		                                        null, "DURATION", String.valueOf(System.currentTimeMillis() -
		                                                millis).getBytes()));
				return out;
			}catch (Exception e) {
					
					e.printStackTrace();
				return out;
			}

	}finally {
		 // The audit is sent before log() so that entries SendAuditTrail adds to log_message are
		 // included in the flush.
		 if (audit != null) {
			 new SendAuditTrail(audit,this.device_config,log_message).execute();
     		
         }
		 log_message.log();
	}
	
	}
	
	/**
	 * Mutates the patient's identifier list in place. After each removal i is decremented, so the
	 * loop index lands on the element that shifted into the removed slot. Example with desired
	 * domains {A}: LINK:L1 is removed, the first A:123 is kept, a second A:123 is dropped if
	 * CommonUtils.contains reports it as already kept, and B:9 is dropped as not desired.
	 */
	private void purgeLinkIDsAndNotDesiredDomains(PixPatientDto patient, IdentityDomainDto[] desiredDomainsDtos, boolean return_all_domains) {
		String LINK_DOMAIN_PK = device_config.getPixExtension().getPixLinkDomainTranslated();
		ArrayList<PixDto> already_existing_pixs = new ArrayList<PixDto>();
		// Desired domains are mapped once per call and compared with each remaining candidate.
		PatientID[] desiredDomains = CommonUtils.mapIdentityDomainDtos2PatientIDs(desiredDomainsDtos);
		for ( int i = 0 ; i < patient.getPix().size(); i++ ) {
			PixDto candidate = (PixDto)patient.getPix().get(i);
			boolean removed = false;
			// The link domain test must come before the nulling below, which clears the
			// candidate's domain id.
			if ( candidate.getDomainID().equals(LINK_DOMAIN_PK) ) {
				patient.getPix().remove(i);
				i--;
				removed = true;
			} else {
				// PURGE NON DESIRED DOMAINS, in memory only
				candidate.setPk(null);
				candidate.setDomainID(null);
				candidate.setPatientPK(null);
				if ( candidate.getIdentityDom() != null ) 
					candidate.getIdentityDom().setPk(null);
				
				PatientID candidateDomain = CommonUtils.mapIdentityDomainDto2PatientID(candidate.getIdentityDom());
				if ( CommonUtils.contains(already_existing_pixs,candidate) ) {
					patient.getPix().remove(i);
					i--;
					removed = true;
				} else {
					// The domain filter applies only when QPD-8 named domains.
					if ( return_all_domains == false && CommonUtils.containsDomain(desiredDomains,candidateDomain, true) == false ) {
						patient.getPix().remove(i);
						i--;
						removed = true;
					}
				}
				
			}
			
			// Only retained entries are recorded, so each duplicate check compares against entries
			// that remain in the list.
			if ( removed == false )
				already_existing_pixs.add(candidate);
		}
	}
	
}
