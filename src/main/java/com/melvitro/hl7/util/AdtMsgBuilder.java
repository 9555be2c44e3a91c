/*
 * Builds HAPI HL7 v2 message objects (ADT events and an MDM T02) from patient and visit DTOs,
 * ready for pipe or XML encoding. Each public builder picks a message structure name and a trigger
 * event. It then either calls _build_Axx or calls _createMessage and _setMSH_EVN itself, adding
 * PV1, PID or MRG fields afterwards through a Terser. The order matters: the message must exist
 * before MSH and EVN are filled, and EVN-2 must be set before _build_Axx copies it into PID-33.
 * Composite values written with ^ and & separators are broken into components and subcomponents by
 * a shared splitting helper.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v25.message.MDM_T02;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.generalpurpose.utils.cfg.SSysCfgImpl;
import com.spirit.hl7.charset.CharsetMapper;
import com.spirit.hl7v3.util.Hl7V2MsgIDGenerator;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.dto.pv1.PV1Dto;
import com.melvitro.hl7.mapping.HL72DTO;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * <b>AdtMsgBuilder creates HL7 ADT and MDM messages</b>
 */
public class AdtMsgBuilder {
    /**
     * Version strings are compared with equals, so only the exact text "2.5" turns on the fields
     * reserved for that version: MSH-9-3 and PID-33/PID-34.
     */
    public static final String HL7_Version_2_5 = "2.5";
    public static final String HL7_Version_2_3_1 = "2.3.1";

    /**
     * Demo entry point that builds an A01 for a dummy patient, then prints the pipe-encoded and
     * XML-encoded forms of the same message object.
     */
    public static void main(String[] args) throws Exception { 
        // The account number "1234^^^NS^AN" later fills PID-18 and PV1-19 component by component,
        // which shows the splitting of composite values.
        PixPatientDto pidPat = _createDummyPat("PID_Patient", "1234^^^NS^AN");
        PV1Dto pv1 = new PV1Dto();
            pv1.setAdmittingDoc("admDoc");
            pv1.setAssignedPatLoc("assignedPatLoc");
            pv1.setAttendingDoc("3456^ATTEND_DOC^JEANETTE^G^^ ^  ^DR");
            pv1.setConsultingDoc("3456^CONSULT_DOC^JEANETTE^G^^ ^  ^DR");
            pv1.setAdmittingDoc("3456^ADMIT_DOC^JEANETTE^G^^ ^  ^DR");
            pv1.setReferingDoc("3456^REF_DOC^JEANETTE^G^^ ^  ^DR");
            pv1.setHospService("hospService");
            pv1.setPatientClass("I");
            pv1.setPriorPatLoc("priorPatLoc");
            pv1.setTmpLoc("tmpLoc");
            
        pidPat.setProtectionIndicator("Y");
        // Passing "2.3.1" means MSH-9-3, PID-33 and PID-34 are left unset in the printed output.
        Message msg = AdtMsgBuilder.build_A01(pidPat, "sndApp", "sndFac",
                "recApp", "recFac", "usr", null, 
                pv1, "2.3.1");
        
        /* Produce Text message */
        String msgStrg = new PipeParser().encode(msg);
        System.out.println("\nAdtMsgBuilder.main: msg (text)= \n\n" + msgStrg);
        
        /* Prodce XML message */
        DefaultXMLParser xmlparser = new DefaultXMLParser();
        System.out.println("\nAdtMsgBuilder.main: msg (xml)= \n\n" + xmlparser.encode(msg));
    } 

    /**
     * Shortest overload: no user, no reason code and version 2.5. The chain ends with
     * PID-33/PID-34 overwritten by the message time and sending facility.
     */
    public static Message buildMsg(PixPatientDto pixPat, boolean isInsert, 
                                String sndApp, String sndFac, String recApp, 
                                String recFac) throws Exception {
        return AdtMsgBuilder.buildMsg(pixPat, isInsert, 
                                sndApp, sndFac, recApp, recFac, null, null,
                                AdtMsgBuilder.HL7_Version_2_5);
    }
    
    /**
     * Passes overwriteLastUpdDateTime as true, so callers on version 2.5 get PID-33 and PID-34
     * filled.
     */
    public static Message buildMsg(PixPatientDto pixPat, boolean isInsert, 
                                String sndApp, String sndFac, String recApp, 
                                String recFac, String usr, String reasonCode,
                                String hl7Version) throws Exception {
            return AdtMsgBuilder.buildMsg(pixPat, isInsert, 
                                   sndApp, sndFac, recApp, 
                                   recFac, usr, reasonCode, true, hl7Version);
    }
    /**
     * Both events share the ADT_A05 structure: isInsert true gives A28 and false gives A31. With
     * overwriteLastUpdDateTime false, PID-33/PID-34 keep whatever the PID mapper wrote, and no PV1
     * mapping is passed.
     */
    public static Message buildMsg(PixPatientDto pixPat, boolean isInsert, 
                                   String sndApp, String sndFac, String recApp, 
                                   String recFac, String usr, String reasonCode, 
                                   boolean overwriteLastUpdDateTime,
                                   String hl7Version) throws Exception {

        String msg_Struct = "ADT_A05";
        String msg_Event = isInsert ? "A28" : "A31";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, overwriteLastUpdDateTime, null, hl7Version);
        return out;
    }
    
    
    /**
     * Builds an MDM message fixed at version 2.5, with message type "MDM" in MSH-9-1 and the
     * caller's event in MSH-9-2. Only MSH, EVN and PID are filled: no user, reason, account
     * number, PV1 or PD1.
     */
    public static Message buildMdmMsg(PixPatientDto pixPat, String msgEvent,
                                    String sndApp, String sndFac, String recApp,
                                    String recFac) 
                    throws Exception {
        
             String msg_Struct = "MDM_T02";
              // The cast relies on _createMessage resolving "MDM_T02" for version 2.5 to the
              // imported v25 MDM_T02 class. Any other class would raise a ClassCastException here.
              MDM_T02 out = (MDM_T02)_createMessage(msg_Struct, HL7_Version_2_5);
              _setMSH_EVN(out, "MDM", msgEvent, msg_Struct, sndApp, sndFac, recApp, recFac, null, null, HL7_Version_2_5);

              /* Copy fields to PID segment of output MDM Message */
              Segment outPID = (Segment) out.get("PID");
              // PID is a top-level segment in this structure, so out.get("PID") reaches it
              // directly without a SegmentFinder.
              HL72DTO.mapPixPatient2PID(outPID, pixPat, HL7_Version_2_5);  
              return out;
    }
    
    /**
     * Admission builder on the ADT_A01 structure. The pv1 argument is not handed to _build_Axx.
     * Instead, only the PV1 fields listed below are copied after the base message is built, so
     * they sit alongside the PV1-19/PV1-51 values set from the account number.
     */
    public static Message build_A01(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {
        String msg_Struct = "ADT_A01";
        String msg_Event = "A01";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);

        // A new Terser on the same message object. Its sets modify the message that is returned.
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        // Location and doctor values may hold ^ and & separators. Going through the splitter
        // writes each part to its own component instead of leaving the raw separators in one
        // component.
        _splitToComponents(terserOUT, "/PV1-3", pv1.getAssignedPatLoc());
        _splitToComponents(terserOUT, "/PV1-7", pv1.getAttendingDoc());
        _splitToComponents(terserOUT, "/PV1-8", pv1.getReferingDoc());
        terserOUT.set("/PV1-10", pv1.getHospService());
        terserOUT.set("/PV1-15", pv1.getAmbulatoryStatus());
        _splitToComponents(terserOUT, "/PV1-17", pv1.getAdmittingDoc());

        return out;
    }
    
    /**
     * Transfer builder on ADT_A02. It copies patient class, the current and prior locations, the
     * hospital service and the temporary location.
     */
    public static Message build_A02(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {
        
        String msg_Struct = "ADT_A02";
        String msg_Event = "A02";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);
        
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        _splitToComponents(terserOUT, "/PV1-3", pv1.getAssignedPatLoc());
        _splitToComponents(terserOUT, "/PV1-6", pv1.getPriorPatLoc());
        terserOUT.set("/PV1-10", pv1.getHospService());
        _splitToComponents(terserOUT, "/PV1-11", pv1.getTmpLoc());
        return out;
    }

        
    /**
     * Discharge builder on ADT_A03. It copies only patient class, assigned location and attending
     * doctor.
     */
    public static Message build_A03(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {
        
        String msg_Struct = "ADT_A03";
        String msg_Event = "A03";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);
        
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        _splitToComponents(terserOUT, "/PV1-3", pv1.getAssignedPatLoc());
        _splitToComponents(terserOUT, "/PV1-7", pv1.getAttendingDoc());
        return out;
    }

        
    /**
     * A04 reuses the ADT_A01 structure with its own event code. It copies patient class, referring
     * doctor and ambulatory status, and no location.
     */
    public static Message build_A04(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {
        
        String msg_Struct = "ADT_A01";
        String msg_Event = "A04";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);
        
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        _splitToComponents(terserOUT, "/PV1-8", pv1.getReferingDoc());
        terserOUT.set("/PV1-15", pv1.getAmbulatoryStatus());
        return out;
    }
    
    /**
     * A05 on the ADT_A05 structure copies the same three PV1 fields as A04.
     */
    public static Message build_A05(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {
        
        String msg_Struct = "ADT_A05";
        String msg_Event = "A05";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);
        
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        _splitToComponents(terserOUT, "/PV1-8", pv1.getReferingDoc());
        terserOUT.set("/PV1-15", pv1.getAmbulatoryStatus());
        return out;
    }
    
    /**
     * ADT_A06 builder that copies patient class, both locations and the attending, referring and
     * consulting doctors.
     */
    public static Message build_A06(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {
        
        String msg_Struct = "ADT_A06";
        String msg_Event = "A06";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);
        
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        _splitToComponents(terserOUT, "/PV1-3", pv1.getAssignedPatLoc());
        _splitToComponents(terserOUT, "/PV1-6", pv1.getPriorPatLoc());
        _splitToComponents(terserOUT, "/PV1-7", pv1.getAttendingDoc());
        _splitToComponents(terserOUT, "/PV1-8", pv1.getReferingDoc());
        _splitToComponents(terserOUT, "/PV1-9", pv1.getConsultingDoc());
        return out;
    }

    /**
     * A07 reuses the ADT_A06 structure and copies the same PV1 fields as A06. Only the event code
     * differs.
     */
    public static Message build_A07(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {

        String msg_Struct = "ADT_A06";
        String msg_Event = "A07";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);
        
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        _splitToComponents(terserOUT, "/PV1-3", pv1.getAssignedPatLoc());
        _splitToComponents(terserOUT, "/PV1-6", pv1.getPriorPatLoc());
        _splitToComponents(terserOUT, "/PV1-7", pv1.getAttendingDoc());
        _splitToComponents(terserOUT, "/PV1-8", pv1.getReferingDoc());
        _splitToComponents(terserOUT, "/PV1-9", pv1.getConsultingDoc());
        return out;
    }

    /**
     * A08 reuses the ADT_A01 structure and copies only patient class and referring doctor into
     * PV1.
     */
    public static Message build_A08(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {
        
        String msg_Struct = "ADT_A01";
        String msg_Event = "A08";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);
        
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        _splitToComponents(terserOUT, "/PV1-8", pv1.getReferingDoc());
        return out;
    }
    
    /**
     * ADT_A12 builder that copies patient class and assigned location.
     */
    public static Message build_A12(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {

        String msg_Struct = "ADT_A12";
        String msg_Event = "A12";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);
        
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        _splitToComponents(terserOUT, "/PV1-3", pv1.getAssignedPatLoc());
        return out;
    }

    /**
     * A13 on the ADT_A01 structure sets only patient class beyond what _build_Axx writes.
     */
    public static Message build_A13(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {

        String msg_Struct = "ADT_A01";
        String msg_Event = "A13";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);
        
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        return out;
    }
    
    
    /**
     * A23 and A29 both use the ADT_A21 structure. Each sets only patient class beyond the shared
     * base message.
     */
    public static Message build_A23(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {
 
        String msg_Struct = "ADT_A21";
        String msg_Event = "A23";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);
        
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        return out;
    }

    public static Message build_A29(PixPatientDto pixPat, String sndApp, String sndFac,
                            String recApp, String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {
        String msg_Struct = "ADT_A21";
        String msg_Event = "A29";
        Message out = _build_Axx(msg_Struct, msg_Event, pixPat,
                                sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);
        
        Terser terserOUT = new Terser(out);
        /* Set HL7 PV1 fields */
        terserOUT.set("/PV1-2", pv1.getPatientClass());
        return out;
    }


    /**
     * Merge builder on ADT_A39. The surviving patient goes to PID and the merged patient to MRG.
     * It does not go through _build_Axx, so PD1 and PV1-19/PV1-51 are not filled, and the pv1
     * argument is not read.
     */
    public static Message build_A40(PixPatientDto remainingPixPat, PixPatientDto mergePixPat, 
                            String sndApp, String sndFac, String recApp, 
                            String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {
        String msg_Event = "A40";
        String msg_Struct = "ADT_A39";
        
        Message out = _createMessage(msg_Struct, hl7Version);
        Terser terserOUT = _setMSH_EVN(out, null, msg_Event, msg_Struct, 
                                       sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);

        /* Copy fields to PID & MRG segments of output ADT Message */
        SegmentFinder finder = new SegmentFinder(out);
        Segment pid = finder.findSegment("PID", 0);
        Segment mrg = finder.findSegment("MRG", 0);
        HL72DTO.mapPixPatient2PID(pid, remainingPixPat, hl7Version);
        // A path like "/PID-18" would not reach the grouped PID. Prefixing the parent group's name
        // makes the Terser address the same PID that was just mapped.
        _splitToComponents(terserOUT, "/" + pid.getParent().getName() + "/PID-18", remainingPixPat.getAccountNumber());
        
        HL72DTO.mapPixPatient2MRG(mrg, mergePixPat);
        return out;       
    }
    
    /**
     * Same flow as build_A40 on the ADT_A43 structure, but PID-18 is not set from the account
     * number. The Terser returned by _setMSH_EVN is not needed, because no path-based fields
     * follow.
     */
    public static Message build_A43(PixPatientDto remainingPixPat, PixPatientDto mergePixPat, 
                            String sndApp, String sndFac, String recApp, 
                            String recFac, String usr, String reasonCode, 
                            PV1Dto pv1, String hl7Version) throws HL7Exception, IOException {
        String msg_Event = "A43";
        String msg_Struct = "ADT_A43";
        
        Message out = _createMessage(msg_Struct, hl7Version);
        _setMSH_EVN(out, null, msg_Event, msg_Struct, 
                                       sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);

        /* Copy fields to PID & MRG segments of output ADT Message */
        SegmentFinder finder = new SegmentFinder(out);
        Segment pid = finder.findSegment("PID", 0);
        Segment mrg = finder.findSegment("MRG", 0);
        HL72DTO.mapPixPatient2PID(pid, remainingPixPat, hl7Version);
        HL72DTO.mapPixPatient2MRG(mrg, mergePixPat);
        return out;
    }
    
    /**
     * Convenience overload used by the build_Axx methods: it always overwrites PID-33/PID-34 when
     * on version 2.5 and passes no PV1 DTO.
     */
    private static Message _build_Axx(String msg_Struct, String msg_Event, PixPatientDto pixPat,
                                String sndApp, String sndFac, String recApp, String recFac, 
                                String usr, String reasonCode, String hl7Version)
             throws HL7Exception, IOException {
        return _build_Axx(msg_Struct, msg_Event, pixPat,
                           sndApp, sndFac, recApp, recFac, usr, reasonCode, 
                            true,/*overwriteLastUpdDateTime*/ null, hl7Version);
    }    
    
    /**
     * Common ADT body. It creates the message, fills MSH and EVN, maps the patient into PID, then
     * writes the account number into PID-18 and PV1-19, optional PV1 mapping and PD1. It requires
     * a structure with top-level PID, PV1 and PD1 segments, because they are fetched with out.get.
     */
    private static Message _build_Axx(String msg_Struct, String msg_Event, PixPatientDto pixPat,
                                        String sndApp, String sndFac, String recApp, 
                                        String recFac, String usr, String reasonCode, 
                                        boolean overwriteLastUpdDateTime, 
                                        PV1Dto pv1, String hl7Version) 
                            throws HL7Exception, IOException {

        Message out = _createMessage(msg_Struct, hl7Version);
        Terser terserOUT = _setMSH_EVN(out, null, msg_Event, msg_Struct, 
                                       sndApp, sndFac, recApp, recFac, usr, reasonCode, hl7Version);

        /* Copy fields to PID segment of output ADT Message */
        Segment outPID = (Segment) out.get("PID");
        HL72DTO.mapPixPatient2PID(outPID, pixPat, hl7Version);
        // This runs after the PID mapper, so the account number's components win over anything the
        // mapper wrote to the same PID-18 components. A null account number leaves PID-18
        // untouched.
        _splitToComponents(terserOUT, "/PID-18", pixPat.getAccountNumber());
        // EVN-2 was already written by _setMSH_EVN, so PID-33 receives the same 14-digit timestamp
        // as MSH-7. PID-34 receives the sending facility, split like MSH-4.
        if (overwriteLastUpdDateTime && (HL7_Version_2_5.equals(hl7Version))) {
            /* last updated date time and facility */
            terserOUT.set("/PID-33", terserOUT.get("/EVN-2"));
            _splitToComponents(terserOUT, "/PID-34", sndFac);
        
        }
        /* Set PV1 fields */
        if (pixPat.getAccountNumber() != null) {
            _splitToComponents(terserOUT, "/PV1-19", pixPat.getAccountNumber());
            terserOUT.set("/PV1-51", "V");
        }
        // Full PV1 mapping happens only when a DTO is supplied. Builders that set PV1 fields
        // themselves do so after this method returns, so their values override the mapper's.
        if (pv1 != null) {
            Segment outPV1 = (Segment) out.get("PV1");
            HL72DTO.mapPV1Dto2PV1(outPV1, pv1);
        }
        
        /* Set PD1 fields */
        Segment outPD1 = (Segment) out.get("PD1");
        // PD1 is filled from the patient on every path through this method, whatever the event.
        HL72DTO.map2PD1(outPD1, pixPat);
        return out;
    }

    
    /**
     * Fills MSH and EVN and returns the Terser so callers can keep writing fields. It reads the
     * configuration singleton on every call. If the configured encoding name is invalid or
     * unsupported, Charset.forName throws an unchecked exception before any field is written.
     */
    private static Terser _setMSH_EVN(Message out, String msgType, String msg_Event, String msg_Struct, 
                        String sndApp, String sndFac, String recApp, String recFac, 
                        String usr, String reasonCode, String hl7Version) throws HL7Exception, IOException {
        /* Define character set and charset handling scheme */
        Charset charset = 
            Charset.forName(SSysCfgImpl.instance().getHL7Encoding());
        String alternateCharset = SSysCfgImpl.instance().getHL7AlternateEncoding(); 
        String handlingScheme = SSysCfgImpl.instance().getAlternateCharacterSetHandlingScheme();
        
        Terser terserOUT = new Terser(out);

        /* Copy fields to MSH & EVN segments of output ADT Message */
        String dateTimeMsg = _createDateTimeStrg();
    
        // MSH-1 and MSH-2 carry the field separator and the encoding characters. The splitter
        // below assumes these same ^ and & characters.
        terserOUT.set("/MSH-1-1", "|");
        terserOUT.set("/MSH-2-1", "^~\\&");
        /* Sending App */
        _splitToComponents(terserOUT, "/MSH-3", sndApp);
        /* Sending Facility */
        _splitToComponents(terserOUT, "/MSH-4", sndFac);
        /* Receiving App */
        _splitToComponents(terserOUT, "/MSH-5", recApp);
        /* Receiving Facility */
        _splitToComponents(terserOUT, "/MSH-6", recFac);
        /* Date and time of message YYYYMMDDHHMMSS */
        terserOUT.set("/MSH-7-1", dateTimeMsg);
        /* Message Type */
        if (msgType == null) {
            msgType = "ADT";
        }
        terserOUT.set("/MSH-9-1", msgType);
        terserOUT.set("/MSH-9-2", msg_Event);
        // The message structure component exists only in the 2.5 layout of MSH-9, so for 2.3.1 it
        // is omitted.
        if (AdtMsgBuilder.HL7_Version_2_5.equals(hl7Version)) {
            terserOUT.set("/MSH-9-3", msg_Struct);
        }
        /*  Message ID */
        try {
        terserOUT.set("/MSH-10", Hl7V2MsgIDGenerator.instance().createNewMsgID());
        } catch (Exception e) {
            throw new HL7Exception(e);
        }
        /* Processing ID - Production */
        terserOUT.set("/MSH-11", "P");
        /* Version ID */
        terserOUT.set("/MSH-12-1", out.getVersion());
        /* Country Code */
        terserOUT.set("/MSH-17", "AUT");
        /* Character Set */
        terserOUT.set("/MSH-18", CharsetMapper.java2hl7(charset.displayName()));
        /* Alternate Character Set */
        if (alternateCharset != null) {
            // Repetition index 1 is the second MSH-18 occurrence, so the alternate charset follows
            // the primary one written just above.
            terserOUT.set("/MSH-18(1)", CharsetMapper.java2hl7(
                    Charset.forName(alternateCharset).displayName()));
        }
        /* Character Set Handling Scheme */
        if (handlingScheme != null) {
            terserOUT.set("/MSH-20", handlingScheme); 
        }
        /* EVN-1 - Event Type Code   */
        terserOUT.set("/EVN-1", msg_Event);
        /* Recorded date/time */
        terserOUT.set("/EVN-2", dateTimeMsg);
        /* Event reason code */
        if (reasonCode != null) {
            terserOUT.set("/EVN-4", reasonCode);
        }
        /*--- User that updated the data. */
        if (usr != null) {
            terserOUT.set("/EVN-5", usr);
        }
        return terserOUT;
    }
    
    /**
     * Resolves the structure name to a HAPI message class by reflection, defaulting a null version
     * to 2.5. For example, "2.5" and "ADT_A01" give the version's model package plus
     * "message.ADT_A01". An unknown structure or version therefore surfaces as an HL7Exception,
     * not a compile error.
     */
    private static Message _createMessage(String msgStruct, 
                                          String hl7Version) throws HL7Exception {        
        if (hl7Version == null) {
            hl7Version = HL7_Version_2_5;
        }
        String qbpClassName = DefaultModelClassFactory.getVersionPackageName(hl7Version) + "message." + msgStruct;
        System.out.println("#AY# AdtMsgBuilder._createMessage: " + qbpClassName);
        try {
            Class rspClass = Class.forName(qbpClassName);
            return (Message) rspClass.newInstance();
        } catch (Exception e) {
            HL7Exception eb = new HL7Exception("Can't instantiate " + msgStruct + " of class " + qbpClassName + ": " + e.getClass().getName(), e);
            // Copying the cause's stack trace makes the reported trace point at the failing
            // reflective call rather than at this rethrow.
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
}


    
    /**
     * Formats the current time as 14 digits, year down to second, in the JVM default time zone. A
     * new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
     */
    private static String _createDateTimeStrg() {
        Date d = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateTimeMsg = df.format(d);
        return dateTimeMsg;
    }

    /**
     * Splits a value on ^ and writes each non-blank part to its component. For example, "/PID-18"
     * with "1234^^^NS^AN" sets PID-18-1=1234, PID-18-4=NS and PID-18-5=AN. Empty parts are
     * skipped, so those components keep any earlier value instead of being cleared. A null value
     * writes nothing.
     */
    private static void _splitToComponents(Terser t, String seqfield, String val)
            throws HL7Exception {
        if (val == null) {
            return;
        }
        // String.split drops trailing empty strings, so "A^^" yields one part and takes the
        // single-value branch, while "^B" yields two parts and sets only component 2.
        String[] sa = val.split("\\^");
        int amount = sa.length;
        if (amount == 1) {
            // A value without ^ still goes through the & split, so "x&y" on a bare field path
            // becomes "/PV1-3-1" and "/PV1-3-2". Here the appended indices address components of
            // the field.
            _splitCompToSubComp(t, seqfield, sa[0]);
            return;
        }

        /* loop through components */
        for (int i = 0; i < amount; i++) {
            String token = sa[i];
            if ((token != null) && (token.trim().length() > 0)) {
                _splitCompToSubComp(t, seqfield + "-" + (i + 1), token);
            }
        }
    }

    /**
     * Second level of splitting on &. Given "/PID-18-4" and "A&B", it sets PID-18-4-1=A and
     * PID-18-4-2=B. A value without & is written whole to the given path.
     */
    private static void _splitCompToSubComp(Terser t, String seqAndCompField,
                                            String val) throws HL7Exception {

        if (val == null) {
            return;
        }

        String[] sa = val.split("\\&");
        int amount = sa.length;
        if (amount == 1) {
            t.set(seqAndCompField, sa[0]);
            return;
        }

        /* loop through subcomponents */
        for (int i = 0; i < amount; i++) {
            String token = sa[i];
            // Blank subcomponents are skipped in the same way as blank components, leaving earlier
            // content in place.
            if ((token != null) && (token.trim().length() > 0)) {
                t.set(seqAndCompField + "-" + (i + 1), token);
            }
        }
    }
    
    /**
     * Builds a demo patient whose every DTO field holds its own field name as a string. It then
     * overrides dates, birth order and the optional name and account number with typed values. It
     * attaches one PixDto carrying an identity domain filled the same way.
     */
    private static PixPatientDto _createDummyPat(String customFamilyName, String accountNr) throws Exception {
        PixPatientDtoHandle patHandle = new PixPatientDtoHandle();
        PixDtoHandle pixHandle = new PixDtoHandle();
        IdentityDomainDtoHandle domHandle = new IdentityDomainDtoHandle();
        PixPatientDto pat = new PixPatientDto();
        Object[] patArry = pat.getValues();
        // Loops over the value array's length and asks the handle for the field definition at each
        // index, so it assumes the handle defines exactly one field per value slot.
        for (int i = 0; i < patArry.length; i++) {
            DTOFieldDef fielddef = patHandle.getFieldDef(i);
            pat.setDtoValueFast(i, fielddef.getName());
        }
        // The three dates are set to the current moment after the name-filling loop, replacing the
        // strings that loop put into those fields.
        pat.setBirthdate(new Date(System.currentTimeMillis()));
        pat.setDeathdate(new Date(System.currentTimeMillis()));
        pat.setLastUpdtateTime(new Date(System.currentTimeMillis()));
        pat.setBirthOrder(1);
        if (customFamilyName != null) {
            pat.setFamilyName(customFamilyName);
        }
        if (accountNr != null) {
            pat.setAccountNumber(accountNr);
        }
        
        PixDto pix = new PixDto();
        Object[] pixArry = pix.getValues();
        for (int i = 0; i < pixArry.length; i++) {
            DTOFieldDef fielddef = pixHandle.getFieldDef(i);
            pix.setDtoValueFast(i, fielddef.getName());
        }
        ArrayList pixe = new ArrayList();
        pixe.add(pix);
        // The list holds a reference to pix, so the identity domain attached below still shows up
        // through the patient.
        pat.setPix(pixe);
        
        IdentityDomainDto dom = new IdentityDomainDto();
        Object[] domArry = dom.getValues();
        for (int i = 0; i < domArry.length; i++) {
            DTOFieldDef fielddef = domHandle.getFieldDef(i);
            dom.setDtoValueFast(i, fielddef.getName());
        }
        pix.setIdentityDom(dom);
        return pat;
    }

 // ----------------  Testcases ---------------
    @SuppressWarnings("unused")
    private static Message _test_A40(PV1Dto pv1) throws Exception {
        PixPatientDto pidPat = _createDummyPat("PID_Patient", null);
        PixPatientDto mrgPat = _createDummyPat("MRG_Patient", null);
        
        return build_A40(pidPat, mrgPat,                                 
                              "sndApp", "sndFac", "recApp", 
                              "recFac", "usr", null, /*reasonCode*/
                              pv1, "2.3.1");
    }
}
