/*
 * Answers a PIX query by turning the queried patient identifier into the list of identifiers known
 * for that patient and for every patient sharing its link group. processMessage reads header and
 * QPD fields through command objects, checks the queried and requested domains, then walks the
 * patient's own identifiers and those of linked patients, keeping only requested, non-link-domain
 * and non-duplicate ones. The outcome, either an ID list or an error code, is collected in one
 * PIXQueryResult and rendered by MakePixRSP. An audit record is built on success or failure, and a
 * finally block sends it and writes the archive log on every exit path.
 */
package com.melvitro.hl7.applications.pix;

import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.GetEVN5UserID;
import com.melvitro.hl7.command.GetMSH10MessageControlID;
import com.melvitro.hl7.command.GetMSHReceivingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHReceivingFacilityForPrinting;
import com.melvitro.hl7.command.GetMSHSendingApplicationForPrinting;
import com.melvitro.hl7.command.GetMSHSendingFacilityForPrinting;
import com.melvitro.hl7.command.GetQPD4DesiredDomains;
import com.melvitro.hl7.command.GetQPDForPrinting;
import com.melvitro.hl7.command.GetQPDPatientID;
import com.melvitro.hl7.command.MakePixRSP;
import com.melvitro.hl7.command.SendAuditTrail;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.datamodel.RetrieveIdentityDomain;
import com.melvitro.hl7.command.datamodel.RetrievePatient;
import com.melvitro.hl7.command.datamodel.RetrievePixs;
import com.melvitro.hl7.command.datamodel.RetrievePixsMultiDomain;
import com.melvitro.hl7.util.PatientID;
import com.melvitro.log.audittrail2.PatientQueryPIX;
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

/**
 * HAPI application answering PIX queries with the identifiers known for a
 * patient and its linked patients.
 */
public class PixQuery extends DefaultApplication {

    /**
     * HAPI Pipeparser
     */
    private PipeParser pipeparser = new PipeParser();
    /**
     * Audit logger
     */
    private AuditLogger logger;
    /**
     * Device configuration
     */
    private HL7Device device_config = null;

    /**
     * Constructor with configuration
     * @param deviceConfiguration device configuration
     */
    public PixQuery(HL7Device deviceConfiguration) {
        // The configuration is kept for every later lookup, such as the link domain, QPD parsing
        // and response building, so one instance serves a single device.
        device_config = deviceConfiguration;
        // The audit logger is chosen by device name once and shared by all messages this instance
        // processes.
        logger = LogFactory.getAuditLogger(deviceConfiguration.getHL7DeviceName());

    }

    /**
     * Process a HL7 message for this service synchronously
     * @param in input HL7 message
     * @return HL7 response message
     * @throws ca.uhn.hl7v2.app.ApplicationException
     */
    public Message processMessage(Message in) throws ApplicationException {

        // Start time for the DURATION value that both audit records report in milliseconds.
        long millis = System.currentTimeMillis();
        // Collects info and errors for the whole call and is written out only once, in the finally
        // block.
        ArchiveLogMessage log_message = new ArchiveLogMessage(new Action("PIX QUERY"), null, logger);
        String sending_facility = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        // The subject reuses the printable sending facility; sf below reads the same field again
        // for the audit participant.
        log_message.setSubject("QUERY from " + sending_facility);

        //Reading relevant fields from header
        String sf = new GetMSHSendingFacilityForPrinting(in, log_message).execute();
        // Sending and receiving facility/application are joined with "|" to form the two active
        // participants of the audit record.
        String sa = new GetMSHSendingApplicationForPrinting(in, log_message).execute();
        
        String rf = new GetMSHReceivingFacilityForPrinting(in, log_message).execute();
        String ra = new GetMSHReceivingApplicationForPrinting(in, log_message).execute();
        // The control ID becomes the transaction participant object of the audit, paired with the
        // duration.
        String transactionID = new GetMSH10MessageControlID(in, log_message).execute();

        // May be null; the audit then omits the user participant instead of building one.
        String userID = new GetEVN5UserID(in, log_message).execute();

        // Single result holder filled by every branch below: error code and text, patient,
        // unrecognized domain positions and IDs; both the normal and the error response are built
        // from it.
        PIXQueryResult resp = new PIXQueryResult();
        // Stays null until an audit is fully built, so the finally block sends nothing if building
        // it failed.
        AuditMessage2 audit = null;

        try {
            //Retrieving domain identifying the patient link group
            String LINK_DOMAIN_PK = device_config.getPixExtension().getPixLinkDomainTranslated();

            //Printing incoming message
            log_message.addInfo(pipeparser.encode(in));

            //Retrieving the queried patient id from QPD
            PatientID patId = new GetQPDPatientID(in, device_config, log_message).execute();

            //Retrieving list of desired domains in response message
            PatientID[] desired_domains = new GetQPD4DesiredDomains(in, device_config, log_message).execute();

            // True when QPD-4 lists no domains; the filters below then accept identifiers from
            // every domain.
            boolean return_all_domains = desired_domains == null || desired_domains.length == 0;
            boolean return_also_participant_domain = return_all_domains || CommonUtils.containsDomain(desired_domains, patId, true);

            //Querying for identity domain
            IdentityDomainDto[] requestDomains = new RetrieveIdentityDomain(patId, log_message).execute();

            //Check that desired domains are recognized as know domains
            boolean atLeastOneDesiredDomainUnknown = false;
            // Holds 1-based positions of unknown desired domains; for desired domains [A, X] with
            // X unknown it ends as [2].
            Vector<Integer> domainUnknown = new Vector<Integer>();

            for (int i = 0; i < desired_domains.length; i++) {
                // Each desired domain must resolve to at least one known identity domain; a null
                // or empty lookup marks it unknown.
                IdentityDomainDto[] desiredDomain = new RetrieveIdentityDomain(desired_domains[i], log_message).execute();
                if (desiredDomain == null || desiredDomain.length == 0) {
                    //Desired domain unknown
                    atLeastOneDesiredDomainUnknown = true;
                    domainUnknown.add(i + 1);
                }
            }

            //Searching for id's of patient 

            Vector<PatientID> respV = new Vector<PatientID>();

            // An empty lookup for the queried identifier's own domain skips to error 2 and returns
            // no IDs.
            if (requestDomains != null && requestDomains.length != 0) {
                // Unknown desired domains take precedence over the patient search: error 3 is set
                // and no identifiers are collected.
                if (atLeastOneDesiredDomainUnknown) {
                    //Desired domain unknown
                    log_message.addInfo("REQUESTED_DOMAINS_NOT_RECOGNIZED");
                    resp.setError(3);
                    resp.setErrorMessage("One or More Requested Domains Not Recognized");

                    Integer[] notknownpos = new Integer[domainUnknown.size()];
                    domainUnknown.copyInto(notknownpos);
                    resp.setDomainsNotRecognized(notknownpos);
                } else {
                    // The primary keys of every matching identity domain are passed so the
                    // identifier is searched in all of them at once.
                    String[] domainPKs = new String[requestDomains.length];
                    for (int i = 0; i < requestDomains.length; i++) {
                        domainPKs[i] = requestDomains[i].getPk();
                    }
                    //Retrieving PIX's representing the patient
                    ArrayList<PixDto> pixs = new RetrievePixsMultiDomain(patId.getId(), domainPKs, log_message).execute();

                    // No PIX row for the identifier means error 1, with an empty ID list still
                    // returned.
                    if (pixs == null || pixs.size() == 0) {
                        //Patient not found

                        log_message.addInfo("PAT_ID_NOT_RECOGNIZED");
                        resp.setError(1);
                        resp.setErrorMessage("PatID Not Recognized");

                    } else {
                        //Patient found
                        //Retrieve patient
                        String patientPK = pixs.get(0).getPatientPK();
                        // The first returned PIX decides which patient is loaded; its PIX
                        // collection drives the loop below.
                        PixPatientDto patient = new RetrievePatient(patientPK, true, log_message).execute();
                        //Set patient
                        resp.setPatient(patient);
                        //Find the id of the link group
                        String link_group_id = null;
                        Iterator iter = patient.getPix().iterator();
                        while (iter.hasNext()) {
                            PixDto element = (PixDto) iter.next();
                            // The link-domain entry is not returned to the caller; its patient ID
                            // names the link group, and if several exist the last one seen wins.
                            if (((String) element.getDomainID()).equals(LINK_DOMAIN_PK)) {
                                link_group_id = ((String) element.getPatientID());
                            } else {

                                //Adding the element to the returned ids
                                PatientID patient_id = CommonUtils.mapPixDto2PatientID(element);

                                // Other identifiers are kept only if all domains were requested or
                                // their domain is among the desired ones.
                                if (return_all_domains || CommonUtils.containsDomain(desired_domains, patient_id, true)) {
                                    //The id is in the query parameter, add to return
                                    //Check if there is already an element inside

                                    PatientID[] tempArray = new PatientID[respV.size()];
                                    respV.copyInto(tempArray);
                                    // The current list is copied to an array for containsID so
                                    // identical identifiers are added once.
                                    if (!CommonUtils.containsID(tempArray, patient_id)) {
                                        respV.add(patient_id);
                                    }
                                }
                            }
                        }
                        //Link id retrieved
                        if (link_group_id == null || link_group_id.length() == 0) {
                            // Caught by the catch below, which turns it into an error-0 response
                            // with this message.
                            throw new ApplicationException("Link Group ID is null");
                        }
                        //retrieve pix's belonging to the link group
                        ArrayList<PixDto> linked_pixs = new RetrievePixs(null, link_group_id, LINK_DOMAIN_PK, log_message).execute();
                        log_message.addInfo("Linked Patients:" + linked_pixs.size());
                        for (Iterator<PixDto> iter1 = linked_pixs.iterator(); iter1.hasNext();) {
                            String linked_patient_PK = ((PixDto) iter1.next()).getPatientPK(); //The patient belonging to the link group
                            // The queried patient's identifiers were already handled above.
                            if (linked_patient_PK.equals(patientPK)) {
                                //Patient concerned in the query. Pass to the next
                                continue;
                            }
                            //retrieving all pix's for the linked patient
                            ArrayList<PixDto> idsforlinkedpatient = new RetrievePixs(linked_patient_PK, null, null, log_message).execute();
                            for (Iterator<PixDto> iter2 = idsforlinkedpatient.iterator(); iter2.hasNext();) {
                                PatientID linked_patient_id = CommonUtils.mapPixDto2PatientID(iter2.next()); //patient id of linked patient
                                // Link-domain identifiers and, when domains were requested,
                                // identifiers outside them are dropped for linked patients too.
                                if (linked_patient_id.getDomainPk().equals(LINK_DOMAIN_PK) || (!return_all_domains && !CommonUtils.containsDomain(desired_domains, linked_patient_id, true))) {
                                    //Only return ids selected in the query
                                    continue;
                                }
                                //Add element if not already present
                                PatientID[] tempArray = new PatientID[respV.size()];
                                respV.copyInto(tempArray);
                                // Same duplicate check as above, so an identifier shared by two
                                // linked patients appears once.
                                if (!CommonUtils.containsID(tempArray, linked_patient_id)) {
                                    respV.add(linked_patient_id);
                                }

                            }
                        }

                        // Example: querying A|123 for a patient with A|123 and B|9, linked to a
                        // patient with C|5, with no domain filter, collects A|123, B|9, C|5 and
                        // then drops A|123 here.
                        PatientID to_remove = null;
                        for (Iterator<PatientID> iterator = respV.iterator(); iterator.hasNext();) {
                            PatientID testid = iterator.next();
                            //Remove requested patient id if already present
                            if (patId.getId().equals(testid.getId()) && CommonUtils.sameDomain(patId, testid)) {
                                to_remove = testid;
                            }
                        }
                        if (to_remove != null) {
                            // Removal happens after iteration so the Vector isn't modified while
                            // its iterator is in use.
                            respV.remove(to_remove);
                        }
                    }
                }
            } else {
                //IDENTIFICATION_DOMAIN_NOT_RECOGNIZED
                log_message.addInfo("IDENTIFICATION_DOMAIN_NOT_RECOGNIZED");
                resp.setError(2);
                resp.setErrorMessage("Identification Domain Not Recognized");
            }

            //sets the patient ids of the response message
            PatientID[] respP = new PatientID[respV.size()];
            respV.copyInto(respP);
            resp.setIDs(respP);
            log_message.addInfo("Returning Ids:" + respP.length);
            for (int i = 0; i < respP.length; i++) {
                PatientID patientID = respP[i];
                // Each returned identifier is logged in HL7 form for the archive.
                log_message.addInfo(patientID.toHL7String());

            }

            //give the response to the HAPI framework

            Message rsp = new MakePixRSP(in, resp, device_config, log_message).execute();
            //Making audit trail for successful message processing

            audit = new PatientQueryPIX(
                    General.EventOutcomeIndicator.SUCCESS.getCode(),
                    device_config.getHL7DeviceName(),
                    "Example Health Systems",
                    AuditSourceType.IHE_PIX_MANAGER,
                    new ActiveParticipant(sf + "|" + sa, "Sending Facility|Sending Application", "unknown", "unknown","2"),
                    new ActiveParticipant(rf + "|" + ra, "Receiving Facility|Receiving Application", InetAddress.getLocalHost().getHostName(), InetAddress.getLocalHost().getHostAddress(),"2"),
                    userID==null? null:new ActiveParticipant(userID, "User ID"),
                    new GetQPDForPrinting(in).execute().getBytes(),
                    new GetMSH10MessageControlID(in, null).execute().getBytes(),
                    new ParticipantObject(patId.toHL7String(), resp.getPatient() != null ? (resp.getPatient().getFamilyName() + " " + resp.getPatient().getGivenName()) : null, null, "Patient Data",
                    resp.getPatient() != null ? resp.getPatient().toStringDto(false, false).getBytes() : null
                    ),
                    ParticipantObjectIDType.IHE_TRANSACTION_PIXQUERY,
                    new ParticipantObject(
                    transactionID,
                    ParticipantObjectIDType.IHE_TRANSACTION_PIXQUERY.getdisplayName().getValue(),
                    null,
                    "DURATION",
                    String.valueOf(System.currentTimeMillis() - millis).getBytes()));

            // The finally block still runs before the response leaves, sending the success audit
            // and writing the log.
            return rsp;
        } catch (Exception e1) {

            //Error while processing
            log_message.addError("Error in Pix Query", e1);
            // Code 0 marks an unexpected failure, distinct from codes 1 to 3 set above, and the
            // exception text becomes the error message.
            resp.setError(0);
            resp.setErrorMessage(e1.getMessage());
            // The response is built before the audit so a failure while auditing still leaves a
            // reply to return.
            Message rsp = new MakePixRSP(in, resp, device_config, log_message).execute();

            //Sending basic audit trail
            try {
                // The failure audit carries no patient participant object, since the patient may
                // not have been resolved.
                audit = new PatientQueryPIX(
                        General.EventOutcomeIndicator.SERIOUSFAILURE.getCode(),
                        device_config.getHL7DeviceName(),
                        "Example Health Systems",
                        AuditSourceType.IHE_PIX_MANAGER,
                        new ActiveParticipant(sf + "|" + sa, "Sending Facility|Sending Application", "unknown", "unknown","2"),
                        new ActiveParticipant(rf + "|" + ra, "Receiving Facility|Receiving Application", InetAddress.getLocalHost().getHostName(), InetAddress.getLocalHost().getHostAddress(),"2"),
                        userID==null? null:new ActiveParticipant(userID, "User ID"),
                        new GetQPDForPrinting(in).execute().getBytes(),
                        new GetMSH10MessageControlID(in, null).execute().getBytes(),
                        null,
                        ParticipantObjectIDType.IHE_TRANSACTION_PIXQUERY,
                        new ParticipantObject(
                        transactionID,
                        ParticipantObjectIDType.IHE_TRANSACTION_PIXQUERY.getdisplayName().getValue(),
                        null, "DURATION",
                        String.valueOf(System.currentTimeMillis() - millis).getBytes()));

                return rsp;
            } catch (Exception e) {
                // Building the failure audit failed; audit keeps its earlier value, so the finally
                // block sends only an audit built before the exception, if any.
                e.printStackTrace();
                return rsp;
            }

        } finally {
            //Always send the audit trail if non null
            if (audit != null) {
                // Sending happens here so exactly one audit, success or failure, goes out per
                // message once it was built.
                new SendAuditTrail(audit, device_config, log_message).execute();

            }
            // Writes the collected log on every exit path, including after exceptions.
            log_message.log();
        }

    }
}
