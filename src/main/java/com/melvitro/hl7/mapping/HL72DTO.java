/*
 * Maps HL7 v2 patient segments to patient DTOs and back, and builds database Filter queries from
 * PID data or DTOs. Inbound PID, MRG and PD1 segments are read with the HAPI Terser, or from a raw
 * PID string by hand, into PatientDto or PixPatientDto. Outbound PID, MRG, PD1 and PV1 segments
 * are filled from the DTOs, and a PixPatientDto can also become a list of DemogField query paths.
 * The filter builders turn values into numbered field conditions, with wildcard support, on a
 * patient element joined to identifier and identity-domain elements. mapPID2PixPatient stores the
 * received date strings in a map on the DTO under DOB and DOD. If mapPixPatient2PID later finds
 * that map, it writes those strings back instead of formatting the Date values again.
 */
package com.melvitro.hl7.mapping;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.spirit.hl7.charset.CharsetMapper;
import com.spirit.hl7.datetime.CommonDT;
import com.spirit.hl7.datetime.CommonTS;
import com.spirit.hl7.datetime.DataTypeException;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.patient.LanguageDto;
import com.melvitro.dto.patient.PatientDmgDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.dto.pv1.PV1Dto;
import com.melvitro.hl7.util.DemogField;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

 /**
  * Holds only static members and constants; each method works on the segments and DTOs passed in
  * or created during that call.
  */
 public class HL72DTO {
        
   private static final Logger logger = Logger.getLogger(HL72DTO.class.getName());

   /**
    * Keys of the String map that mapPID2PixPatient attaches through setExtObj2. mapPixPatient2PID
    * reads the same keys to write back the received birth and death date strings instead of
    * rebuilding them from Date values.
    */
   public static final String DOB = "DOB";
   public static final String DOD = "DOD";
    
    /**
     * Builds a PatientDto with its PatientDmgDto from a PID segment. Identifiers come from
     * component 1 of PID-3, PID-2 and PID-4, the name from the first PID-5 repetition, and the
     * demographics from single components. Only repetition 0 of each field is read. HAPI's model
     * DataTypeException is wrapped in a new HL7Exception that carries the same stack trace; any
     * other HL7Exception passes through unchanged.
     */
    public static PatientDto mapPID2Patient (Segment msh, Segment pid) throws HL7Exception, DataTypeException {
        try {
            String charset = null;
            if (Terser.get (msh, 18, 0, 1, 1) != null) {
                charset = CharsetMapper.hl72java (Terser.get (msh, 18, 0, 1, 1));
            }

            PatientDto dto = new PatientDto();
            PatientDmgDto dem = new PatientDmgDto();
            
            // Only the ID component of the first PID-3 repetition becomes the patient ID. The
            // assigning authority of that same repetition, component 4, is stored separately as
            // the issuer further down.
            dto.setPatID (Terser.get (pid, 3, 0, 1, 1));
            dto.setPatOtherIDs1 (Terser.get (pid, 2, 0, 1, 1));
            dto.setPatOtherIDs2 (Terser.get (pid, 4, 0, 1, 1));
            
            // Components 1 to 5 of the first PID-5 repetition map to family, given, middle, suffix
            // and prefix in that order. Degree and name type are not carried into this DTO.
            dto.setFamilyName (Terser.get (pid, 5, 0, 1, 1));
            dto.setGivenName (Terser.get (pid, 5, 0, 2, 1));
            dto.setMiddleName (Terser.get (pid, 5, 0, 3, 1));
            dto.setNameSuffix (Terser.get (pid, 5, 0, 4, 1));
            dto.setNamePrefix (Terser.get (pid, 5, 0, 5, 1));
            // The raw PID-7 string goes through DateConverter into a Date. Unlike
            // mapPID2PixPatient, this method keeps neither the original string nor its DT or TS
            // type.
            dto.setBirthdate (DateConverter.hl7Date2Date (Terser.get (pid, 7, 0, 1, 1)));
            
            // toSex keeps only the single letters F, M, O or U; anything else, including lowercase
            // letters, becomes null.
            dto.setSex (toSex (Terser.get (pid, 8, 0, 1, 1)));
            
            dto.setOtherNames (Terser.get (pid, 9, 0, 5, 1));
            dem.setIssuerOfPatientID (Terser.get (pid, 3, 0, 4, 1));
            dem.setPatientsMothersBirthName (Terser.get (pid, 6, 0, 1, 1));
            dem.setPatientAddress (Terser.get (pid, 11, 0, 1, 1));
            dem.setHomePhone (Terser.get (pid, 13, 0, 1, 1));
            dem.setCompanyPhone (Terser.get (pid, 14, 0, 1, 1));
            
            // PID-15 is read as a coded element. Components 1 to 3 (code, meaning and coding
            // scheme) form the first LanguageDto. The alternate coding in components 4 to 6 forms
            // a second one. The second check sits inside this block, so an alternate code without
            // a primary code is ignored.
            if (Terser.get (pid, 15, 0, 1, 1) != null) {
            
                LanguageDto language = new LanguageDto();
                language.setCodeValue(Terser.get (pid, 15, 0, 1, 1));
                language.setCodeMeaning(Terser.get (pid, 15, 0, 2, 1));
                language.setCodingSchemeDesignator(Terser.get (pid, 15, 0, 3, 1));
                dem.addLanguage (language);
                
                if (Terser.get (pid, 15, 0, 4, 1) != null) {
                language = new LanguageDto();
                language.setCodeValue(Terser.get (pid, 15, 0, 4, 1));
                language.setCodeMeaning(Terser.get (pid, 15, 0, 5, 1));
                language.setCodingSchemeDesignator(Terser.get (pid, 15, 0, 6, 1));
                dem.addLanguage (language);
            }
           }
         
         
            dem.setPatientState (Terser.get (pid, 16, 0, 1, 1));
            dem.setPatientReligiousPreference (Terser.get (pid, 17, 0, 1, 1));
            dem.setEthnicGroup (Terser.get (pid, 22, 0, 1, 1));
            
            dto.setPatientDmgDto (dem);
            
            return dto;
        }
        catch (ca.uhn.hl7v2.model.DataTypeException e) {
            // The model DataTypeException is caught before the general HL7Exception clause so it
            // is rethrown as a plain HL7Exception. Copying the stack trace keeps the original
            // throw site visible to callers.
            HL7Exception eb = new HL7Exception(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
        catch (HL7Exception e) {
            throw e;
        }
    }
    
    /**
     * Builds a PatientDto from an MRG segment. MRG-1 supplies the patient ID and, from its
     * assigning-authority component, the issuer; MRG-7 components 1 to 5 supply the name. Only
     * repetition 0 is read. Exceptions are handled the same way as in mapPID2Patient.
     */
    public static PatientDto mapMRG2Patient (Segment msh, Segment mrg) throws HL7Exception {
        try {
            String charset = null;
            if (Terser.get (msh, 18, 0, 1, 1) != null) {
                charset = CharsetMapper.hl72java (Terser.get (msh, 18, 0, 1, 1));
            }

            PatientDto dto = new PatientDto();
            PatientDmgDto dem = new PatientDmgDto();
            
            dto.setPatID (Terser.get (mrg, 1, 0, 1, 1));
            dto.setFamilyName (Terser.get (mrg, 7, 0, 1, 1));
            dto.setGivenName (Terser.get (mrg, 7, 0, 2, 1));
            dto.setMiddleName (Terser.get (mrg, 7, 0, 3, 1));
            dto.setNameSuffix (Terser.get (mrg, 7, 0, 4, 1));
            dto.setNamePrefix (Terser.get (mrg, 7, 0, 5, 1));     
            dem.setIssuerOfPatientID (Terser.get (mrg, 1, 0, 4, 1));
            
         
            dto.setPatientDmgDto (dem);
            
            return dto;
        }
        catch (ca.uhn.hl7v2.model.DataTypeException e) {
            HL7Exception eb = new HL7Exception(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
        catch (HL7Exception e) {
            throw e;
        }
    }
    
    
    /**
     * Copies component 1 of PD1-12 into the DTO's protection indicator, trimmed. A null pd1 leaves
     * the DTO untouched, so callers can pass an absent optional segment directly.
     */
    public static void mapPD1 (Segment pd1, PixPatientDto dto) throws HL7Exception {
        if (pd1 != null) {
            dto.setProtectionIndicator(trim(Terser.get (pd1, 12, 0, 1, 1)));
        }
    }
    /**
     * Builds a PixPatientDto from a PID segment with the Terser. Each PID-3 repetition becomes one
     * PixDto with its IdentityDomainDto. The first two repetitions of PID-5 and PID-11 fill the
     * primary and second name and address slots. Most other fields take component 1 of the first
     * repetition, trimmed. The received PID-7 and PID-29 strings go into the extObj2 map, and
     * exceptions are rethrown as in mapPID2Patient.
     */
    public static PixPatientDto mapPID2PixPatient (Segment msh, Segment pid) throws HL7Exception, DataTypeException {
        try {
            PixPatientDto dto = new PixPatientDto();
            // The map is attached before any date is read. The puts further down go into this same
            // instance, so the DTO sees them without a second setExtObj2 call. The map stays empty
            // when neither date is present.
            HashMap<String, String> mapDates = new HashMap<String, String>();
            dto.setExtObj2(mapDates);
            
            ArrayList ids = new ArrayList();
            // getField(3) returns the repetitions of PID-3. With none, the loop is skipped and
            // setPix receives an empty list. Repetition i lands at list index i; for example,
            // 'A^^^X~B^^^Y' yields two PixDto entries, A with namespace X first and B with
            // namespace Y second.
            for (int i = 0; i < pid.getField(3).length; i++) {
                IdentityDomainDto domain = new IdentityDomainDto();
                PixDto pix = new PixDto ();
                pix.setPatientID(Terser.get (pid, 3, i, 1, 1));
                domain.setAuthNamespaceID(Terser.get (pid, 3, i, 4, 1));
                domain.setAuthUniversalID(Terser.get (pid, 3, i, 4, 2));
                domain.setAuthUniversalIDType(Terser.get (pid, 3, i, 4, 3));
                pix.setPatientIDType(Terser.get (pid, 3, i, 5, 1));
                pix.setIdentityDom(domain);
                ids.add(pix);
            }
            dto.setPix(ids);
            
            // Only repetitions 0 and 1 are used. A PID-5 with no repetitions leaves every name
            // field null, and a third or later repetition passes through the loop without effect.
            for (int i = 0; i < pid.getField(5).length; i++) {
                if (i == 0) {
                    dto.setFamilyName(trim(Terser.get (pid, 5, 0, 1, 1)));
                    dto.setGivenName(trim(Terser.get (pid, 5, 0, 2, 1)));
                    dto.setMiddleName(trim(Terser.get (pid, 5, 0, 3, 1)));
                    dto.setNameSuffix(trim(Terser.get (pid, 5, 0, 4, 1)));
                    dto.setNamePrefix(trim(Terser.get (pid, 5, 0, 5, 1)));
                    dto.setDegree(trim(Terser.get (pid, 5, 0, 6, 1)));
                    dto.setNameTypeCode(trim(Terser.get (pid, 5, 0, 7, 1)));
                } else if (i == 1) {
                    dto.setSecondFamilyName(trim(Terser.get (pid, 5, 1, 1, 1)));
                    dto.setSecondGivenName(trim(Terser.get (pid, 5, 1, 2, 1)));
                    dto.setSecondMiddleName(trim(Terser.get (pid, 5, 1, 3, 1)));
                    dto.setSecondNameSuffix(trim(Terser.get (pid, 5, 1, 4, 1)));
                    dto.setSecondNamePrefix(trim(Terser.get (pid, 5, 1, 5, 1)));
                    dto.setSecondDegree(trim(Terser.get (pid, 5, 1, 6, 1)));
                    dto.setSecondNameTypeCode(trim(Terser.get (pid, 5, 1, 7, 1)));
                }
            }
            
            // keep the original HL7 string of the birth date for later use
            String hl7StrgDOB = Terser.get (pid, 7, 0, 1, 1);
            // The Date and the DOB entry are set only for a non-null string. The raw text is
            // stored untrimmed so it can be written back verbatim.
            if (hl7StrgDOB != null) {
                dto.setBirthdate (DateConverter.hl7Date2Date (hl7StrgDOB));
                mapDates.put(DOB , hl7StrgDOB);
            }
            
            // toDateType classifies by length only: a 4-, 6- or 8-character value is DT, any other
            // non-empty length is TS, and null stays null. mapPixPatient2PID falls back on this
            // type when it has no original string.
            dto.setBirthdateType (toDateType(Terser.get (pid, 7, 0, 1, 1)));
            dto.setBirthPlace(trim(Terser.get (pid, 23, 0, 1, 1)));
            // PID-24 and PID-30 go through toBoolean. 'Y' in either case becomes true, any other
            // non-empty text false, and an empty or missing value null.
            dto.setMultipleBirth(toBoolean(Terser.get (pid, 24, 0, 1, 1)));
            // toInt returns null for missing or non-numeric text. For example, '2' becomes 2, but
            // ' 2' or '2a' becomes null because parseInt does not trim.
            dto.setBirthOrder(toInt(Terser.get (pid, 25, 0, 1, 1)));
            
            // keep the original HL7 string of the death date for later use
            String hl7StrgDOD = Terser.get (pid, 29, 0, 1, 1);
            if (hl7StrgDOD != null) {
                dto.setDeathdate (DateConverter.hl7Date2Date (hl7StrgDOD));
                mapDates.put(DOD, hl7StrgDOD);
            }
            
            // The same length rule as for PID-7 decides between DT and TS output when no DOD
            // string is available at write time.
            dto.setDeathdateType (toDateType(Terser.get (pid, 29, 0, 1, 1)));
            dto.setDeathIndicator(toBoolean(Terser.get (pid, 30, 0, 1, 1)));
            
            // The mother's maiden name comes from PID-6 components 1 to 5 and 7; component 6 is
            // not read.
            dto.setMotherFamilyName(trim(Terser.get (pid, 6, 0, 1, 1)));
            dto.setMotherGivenName(trim(Terser.get (pid, 6, 0, 2, 1)));
            dto.setMotherMiddleName(trim(Terser.get (pid, 6, 0, 3, 1)));
            dto.setMotherNameSuffix(trim(Terser.get (pid, 6, 0, 4, 1)));
            dto.setMotherNamePrefix(trim(Terser.get (pid, 6, 0, 5, 1)));
            dto.setMotherNameType(trim(Terser.get (pid, 6, 0, 7, 1)));
            dto.setMotherID(trim(Terser.get (pid, 21, 0, 1, 1)));
            
            // PID-11 components 1, 3, 4, 5 and 6 go to street, city, state, zip and country, and
            // component 2 is skipped. As with the names, only the first two repetitions count.
            for (int i = 0; i < pid.getField(11).length; i++) {
                if (i == 0) {
                    dto.setStreetAddress(trim(Terser.get (pid, 11, 0, 1, 1)));
                    dto.setCity(trim(Terser.get (pid, 11, 0, 3, 1)));
                    dto.setState(trim(Terser.get (pid, 11, 0, 4, 1)));
                    dto.setZip(trim(Terser.get (pid, 11, 0, 5, 1)));
                    dto.setCountry(trim(Terser.get (pid, 11, 0, 6, 1)));
                } else if (i == 1) {
                    dto.setSecondStreetAddress(trim(Terser.get (pid, 11, 1, 1, 1)));
                    dto.setSecondCity(trim(Terser.get (pid, 11, 1, 3, 1)));
                    dto.setSecondState(trim(Terser.get (pid, 11, 1, 4, 1)));
                    dto.setSecondZip(trim(Terser.get (pid, 11, 1, 5, 1)));
                    dto.setSecondCountry(trim(Terser.get (pid, 11, 1, 6, 1)));
                }
            }
            
            // In PID-13 and PID-14, component 1 is the number and component 4 the e-mail address,
            // each taken from the first repetition only.
            dto.setHomePhone(trim(Terser.get (pid, 13, 0, 1, 1)));
            dto.setEmailHome(trim(Terser.get (pid, 13, 0, 4, 1)));
            dto.setBusinessPhone(trim(Terser.get (pid, 14, 0, 1, 1)));
            dto.setEmailBusiness(trim(Terser.get (pid, 14, 0, 4, 1)));
            
            dto.setSex(toSex(Terser.get (pid, 8, 0, 1, 1)));
            // Only component 5 of the first PID-9 repetition becomes the alias.
            dto.setAlias(trim(Terser.get (pid, 9, 0, 5, 1)));
            dto.setLanguage(trim(Terser.get (pid, 15, 0, 1, 1)));
            dto.setMaritalStatus(trim(Terser.get (pid, 16, 0, 1, 1)));
            dto.setReligion(trim(Terser.get (pid, 17, 0, 1, 1)));
            
            // account number including assigning authority, if present
            dto.setAccountNumber(trim( _parseAccountNrAsStrg(pid)));
            
            dto.setSsnNumber(trim(Terser.get (pid, 19, 0, 1, 1)));
            dto.setDrivingLicense(trim(Terser.get (pid, 20, 0, 1, 1)));
            
            dto.setEthnicGroup(trim(Terser.get (pid, 22, 0, 1, 1)));
            dto.setCitizenship(trim(Terser.get (pid, 26, 0, 1, 1)));
            dto.setNationality(trim(Terser.get (pid, 28, 0, 1, 1)));
            dto.setRace(trim(Terser.get (pid, 10, 0, 1, 1)));
            
            dto.setLastUpdtateTime(DateConverter.hl7Date2Date (Terser.get(pid, 33, 0, 1, 1)));
            return dto;
        }
        catch (ca.uhn.hl7v2.model.DataTypeException e) {
            HL7Exception eb = new HL7Exception(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
        catch (HL7Exception e) {
            throw e;
        }
    }
    
    // parses a raw PID segment line without an HL7 parser
    public static PixPatientDto mapStringPID2PixPatient (String pidline) {
        // Splits on literal delimiters instead of using the Terser. separate keeps positions, so
        // fields[n] is PID-n and fields[0] holds the segment name; an empty field leaves a null
        // entry that is skipped. The loop visits every index, and the chain of ifs acts only on
        // the indexes it knows. Several fields keep their whole text with any components, for
        // example PID-18 '123^^^H' is stored as is.
        PixPatientDto dto = new PixPatientDto();
        String[] fields = separate (pidline, "|");
        for (int i = 0; i < fields.length; i++) {
            // PID-3 repetitions are split on '~', components on '^', and the assigning authority
            // (component 4, index 3) on '&'. Example: '123^^^H&1.2.3&ISO^MR' gives ID 123,
            // namespace H, universal ID 1.2.3, type ISO and ID type MR. Each non-null repetition
            // adds one PixDto. setPix is called only when PID-3 is non-empty.
            if (i == 3) {
                if (fields[i] != null) {
                    ArrayList ids = new ArrayList();
                    String[] reps = separate (fields[i], "~");
                    for (int j = 0; j < reps.length; j++) {
                        if (reps[j] != null) {
                            IdentityDomainDto domain = new IdentityDomainDto();
                            PixDto pix = new PixDto ();
                            String[] value = separate (reps[j], "^");
                            for (int k = 0; k < value.length; k++) {
                                if (k == 0) {
                                    if (value[k] != null) {
                                        pix.setPatientID(value[k]);
                                    }
                                }
                                if (k == 3) {
                                    if (value[k] != null) {
                                        String[] identity_dom_values = separate (value[k], "&");
                                        for (int l = 0; l < identity_dom_values.length; l++) {
                                            if (l==0) {
                                                if (identity_dom_values[l] != null) {
                                                    domain.setAuthNamespaceID(identity_dom_values[l]);
                                                }
                                            }
                                            if (l==1) {
                                                if (identity_dom_values[l] != null) {
                                                    domain.setAuthUniversalID(identity_dom_values[l]);
                                                }
                                            }
                                            if (l==2) {
                                                if (identity_dom_values[l] != null) {
                                                    domain.setAuthUniversalIDType(identity_dom_values[l]);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (k == 4) {
                                    if (value[k] != null) {
                                        pix.setPatientIDType(value[k]);
                                    }
                                }
                            }
                            pix.setIdentityDom(domain);
                            ids.add(pix);
                        }
                    }
                   dto.setPix(ids);
                }
            }
            // Repetition 0 fills primary name components 1 to 7, and repetition 1 fills second
            // name components 1 to 6. Later repetitions are ignored. Positions stay fixed, so in
            // 'A~~B' the second slot is empty and B, at position 2, is dropped.
            if (i == 5) {
                if (fields[i] != null) {
                    String[] reps = separate (fields[i], "~");
                    for (int j = 0; j < reps.length; j++) {
                        if (reps[j] != null) {
                            String[] value = separate (reps[j], "^");
                            if (j==0) {
                                for (int k = 0; k < value.length; k++) {
                                    if (k == 0) {
                                        if (value[k] != null) {
                                            dto.setFamilyName(trim(value[k]));
                                        }
                                    }
                                    if (k == 1) {
                                        if (value[k] != null) {
                                            dto.setGivenName(trim(value[k]));
                                        }
                                    }
                                    if (k == 2) {
                                        if (value[k] != null) {
                                            dto.setMiddleName(trim(value[k]));
                                        }
                                    }
                                    if (k == 3) {
                                        if (value[k] != null) {
                                            dto.setNameSuffix(trim(value[k]));
                                        }
                                    }
                                    if (k == 4) {
                                        if (value[k] != null) {
                                            dto.setNamePrefix(trim(value[k]));
                                        }
                                    }
                                    if (k == 5) {
                                        if (value[k] != null) {
                                            dto.setDegree(trim(value[k]));
                                        }
                                    }
                                    if (k == 6) {
                                        if (value[k] != null) {
                                            dto.setNameTypeCode(trim(value[k]));
                                        }
                                    }
                                }
                            } else if (j==1) {
                                for (int k = 0; k < value.length; k++) {
                                    if (k == 0) {
                                        if (value[k] != null) {
                                            dto.setSecondFamilyName(trim(value[k]));
                                        }
                                    }
                                    if (k == 1) {
                                        if (value[k] != null) {
                                            dto.setSecondGivenName(trim(value[k]));
                                        }
                                    }
                                    if (k == 2) {
                                        if (value[k] != null) {
                                            dto.setSecondMiddleName(trim(value[k]));
                                        }
                                    }
                                    if (k == 3) {
                                        if (value[k] != null) {
                                            dto.setSecondNameSuffix(trim(value[k]));
                                        }
                                    }
                                    if (k == 4) {
                                        if (value[k] != null) {
                                            dto.setSecondNamePrefix(trim(value[k]));
                                        }
                                    }
                                    if (k == 5) {
                                        if (value[k] != null) {
                                            dto.setSecondDegree(trim(value[k]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Each date conversion sits in its own try block with an empty catch. A value that
            // fails to convert in PID-7, PID-29 or PID-33 leaves only that date null, and parsing
            // continues with the next index.
            try {
                if (i == 7) {
                    if (fields[i] != null) {
                        dto.setBirthdate(DateConverter.hl7Date2Date(fields[i]));
                    }
                }
            } catch (Exception e) {}
            if (i == 23) {
                if (fields[i] != null) {
                    dto.setBirthPlace(trim(fields[i]));
                }
            }
            if (i == 24) {
                if (fields[i] != null) {
                    dto.setMultipleBirth(toBoolean(fields[i]));
                }
            }
            if (i == 25) {
                if (fields[i] != null) {
                    dto.setBirthOrder(toInt(fields[i]));
                }
            }
            if (i == 30) {
                if (fields[i] != null) {
                    dto.setDeathIndicator(toBoolean(fields[i]));
                }
            }
            try {
                if (i == 29) {
                    if (fields[i] != null) {
                        dto.setDeathdate(DateConverter.hl7Date2Date(fields[i]));
                    }
                }
            } catch (Exception e) {}
            // Only repetition 0 of PID-6, components 1 to 5, is read. Unlike the Terser-based
            // mapper, no mother's name type is taken.
            if (i == 6) {
                if (fields[i] != null) {
                    String[] reps = separate (fields[i], "~");
                    for (int j = 0; j < reps.length; j++) {
                        if (reps[j] != null) {
                            String[] value = separate (reps[j], "^");
                            if (j==0) {
                                for (int k = 0; k < value.length; k++) {
                                    if (k == 0) {
                                        if (value[k] != null) {
                                            dto.setMotherFamilyName(trim(value[k]));
                                        }
                                    }
                                    if (k == 1) {
                                        if (value[k] != null) {
                                            dto.setMotherGivenName(trim(value[k]));
                                        }
                                    }
                                    if (k == 2) {
                                        if (value[k] != null) {
                                            dto.setMotherMiddleName(trim(value[k]));
                                        }
                                    }
                                    if (k == 3) {
                                        if (value[k] != null) {
                                            dto.setMotherNameSuffix(trim(value[k]));
                                        }
                                    }
                                    if (k == 4) {
                                        if (value[k] != null) {
                                            dto.setMotherNamePrefix(trim(value[k]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // PID-11 uses the same positions as in mapPID2PixPatient for the first two
            // repetitions: index 0 street, 2 city, 3 state, 4 zip and 5 country.
            if (i == 11) {
                if (fields[i] != null) {
                    String[] reps = separate (fields[i], "~");
                    for (int j = 0; j < reps.length; j++) {
                        if (reps[j] != null) {
                            String[] value = separate (reps[j], "^");
                            if (j==0) {
                                for (int k = 0; k < value.length; k++) {
                                    if (k == 0) {
                                        if (value[k] != null) {
                                            dto.setStreetAddress(trim(value[k]));
                                        }
                                    }
                                    if (k == 2) {
                                        if (value[k] != null) {
                                            dto.setCity(trim(value[k]));
                                        }
                                    }
                                    if (k == 3) {
                                        if (value[k] != null) {
                                            dto.setState(trim(value[k]));
                                        }
                                    }
                                    if (k == 4) {
                                        if (value[k] != null) {
                                            dto.setZip(trim(value[k]));
                                        }
                                    }
                                    if (k == 5) {
                                        if (value[k] != null) {
                                            dto.setCountry(trim(value[k]));
                                        }
                                    }
                                }
                            } else if (j==1) {
                                for (int k = 0; k < value.length; k++) {
                                    if (k == 0) {
                                        if (value[k] != null) {
                                            dto.setSecondStreetAddress(trim(value[k]));
                                        }
                                    }
                                    if (k == 2) {
                                        if (value[k] != null) {
                                            dto.setSecondCity(trim(value[k]));
                                        }
                                    }
                                    if (k == 3) {
                                        if (value[k] != null) {
                                            dto.setSecondState(trim(value[k]));
                                        }
                                    }
                                    if (k == 4) {
                                        if (value[k] != null) {
                                            dto.setSecondZip(trim(value[k]));
                                        }
                                    }
                                    if (k == 5) {
                                        if (value[k] != null) {
                                            dto.setSecondCountry(trim(value[k]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // For PID-13 here and PID-14 below, index 0 is the number and index 3 the e-mail
            // address; only the first repetition is read.
            if (i == 13) {
                if (fields[i] != null) {
                    String[] reps = separate (fields[i], "~");
                    for (int j = 0; j < reps.length; j++) {
                        if (reps[j] != null) {
                            String[] value = separate (reps[j], "^");
                            if (j==0) {
                                for (int k = 0; k < value.length; k++) {
                                    if (k == 0) {
                                        if (value[k] != null) {
                                            dto.setHomePhone(trim(value[k]));
                                        }
                                    }
                                    if (k == 3) {
                                        if (value[k] != null) {
                                            dto.setEmailHome(trim(value[k]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (i == 14) {
                if (fields[i] != null) {
                    String[] reps = separate (fields[i], "~");
                    for (int j = 0; j < reps.length; j++) {
                        if (reps[j] != null) {
                            String[] value = separate (reps[j], "^");
                            if (j==0) {
                                for (int k = 0; k < value.length; k++) {
                                    if (k == 0) {
                                        if (value[k] != null) {
                                            dto.setBusinessPhone(trim(value[k]));
                                        }
                                    }
                                    if (k == 3) {
                                        if (value[k] != null) {
                                            dto.setEmailBusiness(trim(value[k]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (i == 8) {
                if (fields[i] != null) {
                    dto.setSex(toSex(fields[i]));
                }
            }
            // The whole trimmed PID-9 text is kept, not only component 5 as in mapPID2PixPatient.
            if (i == 9) {
                if (fields[i] != null) {
                    dto.setAlias(trim(fields[i]));
                }
            }
            if (i == 15) {
                if (fields[i] != null) {
                    dto.setLanguage(trim(fields[i]));
                }
            }
            if (i == 16) {
                if (fields[i] != null) {
                    dto.setMaritalStatus(trim(fields[i]));
                }
            }
            if (i == 17) {
                if (fields[i] != null) {
                    dto.setReligion(trim(fields[i]));
                }
            }
            // The whole PID-18 text is stored, assigning-authority components included. For
            // example, '123^^^H' stays '123^^^H', the same text _parseAccountNrAsStrg builds from
            // those components.
            if (i == 18) {
                if (fields[i] != null) {
                    dto.setAccountNumber(trim(fields[i]));
                }
            }
            if (i == 19) {
                if (fields[i] != null) {
                    dto.setSsnNumber(trim(fields[i]));
                }
            }
            if (i == 20) {
                if (fields[i] != null) {
                    dto.setDrivingLicense(trim(fields[i]));
                }
            }
            if (i == 22) {
                if (fields[i] != null) {
                    dto.setEthnicGroup(trim(fields[i]));
                }
            }
            if (i == 26) {
                if (fields[i] != null) {
                    dto.setCitizenship(trim(fields[i]));
                }
            }
            if (i == 28) {
                if (fields[i] != null) {
                    dto.setNationality(trim(fields[i]));
                }
            }
            if (i == 10) {
                if (fields[i] != null) {
                    dto.setRace(trim(fields[i]));
                }
            }
            try {
                if (i == 33) {
                    if (fields[i] != null) {
                        dto.setLastUpdtateTime(DateConverter.hl7Date2Date(fields[i]));
                    }
                }
            } catch (Exception e) {}
        }
        return dto;
    }
    
    /**
     * Splits in at each occurrence of separator while keeping positions. The array is sized by the
     * token count, delimiters included, which is large enough for every index that gets written. A
     * separator only advances the index, so empty fields and unused trailing slots stay null.
     * Example: 'PID|1||123' has six tokens, giving length 6 with [0]='PID', [1]='1', [2]=null,
     * [3]='123', and [4] and [5] null.
     */
    private static String[] separate (String in, String separator) {
        StringTokenizer tkn = new StringTokenizer(in, separator, true);
        String[] res = new String[tkn.countTokens()];
        int i = 0;
        while (tkn.hasMoreElements()) {
            String token = tkn.nextToken();
            // equals works here because every caller passes a single-character separator. With
            // returnDelims set to true, StringTokenizer returns that character as a token of its
            // own.
            if (token.equals(separator)) {
                i++;
                continue;
            }
            res[i] = token;
        }
        return res;
    }
    
    /**
     * Builds a Filter that matches stored patients against the values of a PID segment. Most
     * conditions go on the patient element el. Identifiers from every PID-3 repetition go to the
     * pix element el1 and the identity-domain element el2. The first PID-5 name and first PID-11
     * address are each matched against two stored sets, as an OR of two AND groups. Empty values
     * and a lone '*' or '%' add nothing. Any exception is rethrown as HL7Exception.
     */
    public static Filter mapPID2PixPatientFilter (Segment pid, String searchIdDomain, boolean isInnerSQL)
    throws HL7Exception {
        try {
            // The data source configuration is used only to construct the FilterGroup objects
            // below.
            DataSourceCfgs.DataSourceCfg dsCfg =  DataSourceCfgs.instance().getDsCfgForDtoGroup(2);
            
            Filter f = new Filter();
            PixPatientDtoHandle patient_handle = new PixPatientDtoHandle();
            patient_handle.addWithoutPKToTmpReturnFields(0);
            FilterElement el = f.createFetchResultAndRelation(patient_handle);
                   
            PixDtoHandle pix_handle = new PixDtoHandle();
            FilterElement el1 = f.createOnlyRelationWithoutFetchResult(pix_handle);
            IdentityDomainDtoHandle domain_handle = new IdentityDomainDtoHandle();
            FilterElement el2 = f.createOnlyRelationWithoutFetchResult(domain_handle);
            // A non-null searchIdDomain adds a 'like' condition on domain field 2, the same field
            // that PID-3.4.2 values are compared with below.
            if (searchIdDomain != null) {
                el2.createANDFilterGroup(new FilterValue(2,"like",searchIdDomain, isInnerSQL));
            }
            
            // Identification
            for (int i = 0; i < pid.getField(3).length; i++) {
                // Conditions from all PID-3 repetitions are ANDed on el1 and el2, with identifier
                // components compared exactly (like=false). A PID with two identifiers therefore
                // adds both sets of conditions.
                addStringToFilterIfNotNull(f, Terser.get (pid, 3, i, 1, 1), el1, 3, false, isInnerSQL);
                addStringToFilterIfNotNull(f, Terser.get (pid, 3, i, 4, 1), el2, 1, false, isInnerSQL);
                addStringToFilterIfNotNull(f, Terser.get (pid, 3, i, 4, 2), el2, 2, false, isInnerSQL);
                addStringToFilterIfNotNull(f, Terser.get (pid, 3, i, 4, 3), el2, 3, false, isInnerSQL);
                addStringToFilterIfNotNull(f, Terser.get (pid, 3, i, 5, 1), el1, 4, false, isInnerSQL);
            }
            
            // Name(s): the first PID-5 name is matched against the first or the second stored name
            FilterGroup name1 = new FilterGroup(dsCfg);
            // modified starts false, so the first non-empty component is passed first=true and
            // becomes the group's base value. After that, !modified is false and the remaining
            // components are ANDed. Example: with an empty family name and the given name 'Ann',
            // 'Ann' becomes the base value and a present middle name is ANDed to it.
            boolean modified = false;
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 1, 1), name1, 2, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 2, 1), name1, 3, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 3, 1), name1, 4, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 4, 1), name1, 6, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 5, 1), name1, 5, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 7, 1), name1, 8, true, !modified, isInnerSQL);

            // name2 reads the same PID-5 components as name1 but targets the field numbers of the
            // second stored name. Both groups get identical values under identical checks, so
            // modified ends the same after either block, and testing it once after name2 covers
            // both.
            FilterGroup name2 = new FilterGroup(dsCfg);
            modified = false;
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 1, 1), name2, 9, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 2, 1), name2, 10, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 3, 1), name2, 11, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 4, 1), name2, 13, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 5, 1), name2, 12, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 5, 0, 7, 1), name2, 15, true, !modified, isInnerSQL);

            // The two groups are combined as name1 OR name2 in one group, which is ANDed onto el.
            // With no name component present nothing is added, and names do not restrict the
            // result.
            if (modified) {
                FilterGroup names = new FilterGroup(dsCfg);
                names.setGroup(name1);
                names.setORGroup(name2);
                el.createANDFilterGroup(names);
            }

            // Birthdate
            addStringDateToFilterIfNotNull(f, Terser.get (pid, 7, 0, 1, 1), el, 21, false, isInnerSQL);

            // Birth place
            addStringToFilterIfNotNull(f, Terser.get (pid, 23, 0, 1, 1), el, 39, true, isInnerSQL);

            // Multiple birth
            addBooleanToFilterIfNotNull(f, toBoolean(Terser.get (pid, 24, 0, 1, 1)), el, 40, false, isInnerSQL);

            // Birth order
            addIntToFilterIfNotNull(f, toInt(Terser.get (pid, 25, 0, 1, 1)), el, 41, false, isInnerSQL);

            // Death
            addBooleanToFilterIfNotNull(f, toBoolean(Terser.get (pid, 30, 0, 1, 1)), el, 46, false, isInnerSQL);

            // Death date
            addStringDateToFilterIfNotNull(f, Terser.get (pid, 29, 0, 1, 1), el, 45, false, isInnerSQL);

            // Mother names
            addStringToFilterIfNotNull(f, Terser.get (pid, 6, 0, 1, 1), el, 16, true, isInnerSQL);
            // The mother's name components are matched one by one with wildcard support, using the
            // same field numbers that mapPixPatient2PixPatientFilter uses for these DTO fields.
            addStringToFilterIfNotNull(f, Terser.get (pid, 6, 0, 2, 1), el, 17, true, isInnerSQL);
            addStringToFilterIfNotNull(f, Terser.get (pid, 6, 0, 3, 1), el, 18, true, isInnerSQL);
            addStringToFilterIfNotNull(f, Terser.get (pid, 6, 0, 4, 1), el, 20, true, isInnerSQL);
            addStringToFilterIfNotNull(f, Terser.get (pid, 6, 0, 5, 1), el, 19, true, isInnerSQL);

            // Mother ID
            addStringToFilterIfNotNull(f, Terser.get (pid, 21, 0, 1, 1), el, 1, true, isInnerSQL);

            // Address 1
            FilterGroup address1 = new FilterGroup(dsCfg);
            modified = false;
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 11, 0, 1, 1), address1, 25, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 11, 0, 3, 1), address1, 26, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 11, 0, 4, 1), address1, 27, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 11, 0, 5, 1), address1, 28, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 11, 0, 6, 1), address1, 29, true, !modified, isInnerSQL);

            // Address 2
            FilterGroup address2 = new FilterGroup(dsCfg);
            modified = false;
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 11, 0, 1, 1), address2, 51, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 11, 0, 3, 1), address2, 52, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 11, 0, 4, 1), address2, 53, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 11, 0, 5, 1), address2, 54, true, !modified, isInnerSQL);
            modified |= addStringToFilterIfNotNull(f, Terser.get (pid, 11, 0, 6, 1), address2, 55, true, !modified, isInnerSQL);

            // This is the same OR construction as for names: the first PID-11 address must match
            // the first stored address (fields 25 to 29) or the second (fields 51 to 55).
            if (modified) {
                FilterGroup addresses = new FilterGroup(dsCfg);
                addresses.setGroup(address1);
                addresses.setORGroup(address2);
                el.createANDFilterGroup(addresses);
            }

            // Phones
            addStringToFilterIfNotNull(f, Terser.get (pid, 13, 0, 1, 1), el, 30, true, isInnerSQL);
            // The home and business e-mail addresses (component 4) are matched with wildcards,
            // like the phone numbers.
            addStringToFilterIfNotNull(f, Terser.get (pid, 13, 0, 4, 1), el, 49, true, isInnerSQL);
            addStringToFilterIfNotNull(f, Terser.get (pid, 14, 0, 1, 1), el, 31, true, isInnerSQL);
            addStringToFilterIfNotNull(f, Terser.get (pid, 14, 0, 4, 1), el, 50, true, isInnerSQL);

            // Sex
            addStringToFilterIfNotNull(f, toSex(Terser.get (pid, 8, 0, 1, 1)), el, 22, false, isInnerSQL);

            // Alias
            addStringToFilterIfNotNull(f, Terser.get (pid, 9, 0, 5, 1), el, 23, true, isInnerSQL);

            // Language
            addStringToFilterIfNotNull(f, Terser.get (pid, 15, 0, 1, 1), el, 32, true, isInnerSQL);

            // Marital status
            addStringToFilterIfNotNull(f, Terser.get (pid, 16, 0, 1, 1), el, 33, true, isInnerSQL);

            // Religion
            addStringToFilterIfNotNull(f, Terser.get (pid, 17, 0, 1, 1), el, 34, true, isInnerSQL);

            // Account number
            addStringToFilterIfNotNull(f, Terser.get (pid, 18, 0, 1, 1), el, 35, false, isInnerSQL);

            // SSN number
            addStringToFilterIfNotNull(f, Terser.get (pid, 19, 0, 1, 1), el, 36, false, isInnerSQL);

            // Driving license
            addStringToFilterIfNotNull(f, Terser.get (pid, 20, 0, 1, 1), el, 37, false, isInnerSQL);

            // Ethnic group
            addStringToFilterIfNotNull(f, Terser.get (pid, 22, 0, 1, 1), el, 38, true, isInnerSQL);

            // Citizenship
            addStringToFilterIfNotNull(f, Terser.get (pid, 26, 0, 1, 1), el, 42, true, isInnerSQL);

            // Nationality
            addStringToFilterIfNotNull(f, Terser.get (pid, 28, 0, 1, 1), el, 44, true, isInnerSQL);

            return f;
        }
        catch (ca.uhn.hl7v2.model.DataTypeException e) {
            HL7Exception eb = new HL7Exception(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
        catch (Exception e) {
            // Any other exception, such as one from DataSourceCfgs or the filter classes, is
            // wrapped the same way, so callers only ever see HL7Exception.
            HL7Exception eb = new HL7Exception(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }

    /**
     * Builds a Filter from an existing PixPatientDto. The patient element is joined to the pix
     * element, and the pix element to the identity-domain element. Each non-null DTO field adds
     * one ANDed condition on the patient element, using the same field numbers as
     * mapPID2PixPatientFilter. Second names, second addresses, race and the pix list add no
     * conditions here.
     */
    public static Filter mapPixPatient2PixPatientFilter (PixPatientDto patient, boolean isInnerSQL) {

        Filter f = new Filter();
        FilterElement el = f.createFetchResultAndRelation(new PixPatientDtoHandle());
        FilterElement el1 = f.createFetchResultAndRelationJoin(el, new PixDtoHandle());
        f.createFetchResultAndRelationJoin(el1, new IdentityDomainDtoHandle());

        // PatientDto fields
        addStringToFilterIfNotNull(f, patient.getPk(), el, 0, true, isInnerSQL);
        // String fields use like=true, so a '*' or '%' at either end becomes like, likeS or likeE.
        // Sex, account number, SSN and driving licence are compared exactly.
        addStringToFilterIfNotNull(f, patient.getFamilyName(), el, 2, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getGivenName(), el, 3, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getMiddleName(), el, 4, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getNameSuffix(), el, 6, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getNamePrefix(), el, 5, true, isInnerSQL);
        // Birth and death dates use addDateToFilterIfNotNull, which compares the full Date with
        // '=' instead of the day range built from an 8-character PID-7 string.
        addDateToFilterIfNotNull(f, patient.getBirthdate(), el, 21,false,isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getBirthPlace(), el, 39, true, isInnerSQL);
        // The Boolean and Integer getters return wrappers, so a null value means unknown and adds
        // no condition.
        addBooleanToFilterIfNotNull(f,patient.isMultipleBirth(),el, 40,false,isInnerSQL);
        addIntToFilterIfNotNull(f,patient.getBirthOrder(),el, 41,false,isInnerSQL);
        addBooleanToFilterIfNotNull(f,patient.isDeathIndicator(),el, 46,false,isInnerSQL);
        addDateToFilterIfNotNull(f, patient.getDeathdate(), el, 45,false,isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getMotherFamilyName(), el, 16, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getMotherGivenName(), el, 17, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getMotherMiddleName(), el, 18, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getMotherNameSuffix(), el, 20, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getMotherNamePrefix(), el, 19, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getMotherID(), el, 1, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getStreetAddress(), el, 25, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getCity(), el, 26, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getState(), el, 27, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getZip(), el, 28, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getCountry(), el, 29, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getHomePhone(), el, 30, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getEmailHome(), el, 49, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getBusinessPhone(), el, 31, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getEmailBusiness(), el, 50, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getSex(), el, 22, false, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getAlias(), el, 23, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getLanguage(), el, 32, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getMaritalStatus(), el, 33, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getReligion(), el, 34, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getAccountNumber(), el, 35, false, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getSsnNumber(), el, 36, false, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getDrivingLicense(), el, 37, false, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getEthnicGroup(), el, 38, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getCitizenship(), el, 42, true, isInnerSQL);
        addStringToFilterIfNotNull(f, patient.getNationality(), el, 44, true, isInnerSQL);
        // The last update time goes to field 47; the PID-based filter never sets that field.
        addDateToFilterIfNotNull(f, patient.getLastUpdtateTime(), el, 47,false,isInnerSQL);
        return f;
    }
    
    /**
     * Builds a Filter on the pix element with the identity-domain element joined to it. Patient
     * PK, ID and ID type are matched with wildcard support. The domain's namespace, universal ID
     * and type are compared exactly. A null identity domain still joins the domain element but
     * adds no condition to it.
     */
    public static Filter mapPix2PixFilter (PixDto pix, boolean isInnerSQL) {
        
        Filter f = new Filter();
        PixDtoHandle pix_handle = new PixDtoHandle();
        FilterElement el = f.createFetchResultAndRelation(pix_handle);
        
        addStringToFilterIfNotNull(f, pix.getPatientPK(), el, 2, true, isInnerSQL);
        addStringToFilterIfNotNull(f, pix.getPatientID(), el, 3, true, isInnerSQL);
        addStringToFilterIfNotNull(f, pix.getPatientIDType(), el, 4, true, isInnerSQL);
        FilterElement el2 = f.createFetchResultAndRelationJoin(el, new IdentityDomainDtoHandle());
        if (pix.getIdentityDom()!=null){
            addStringToFilterIfNotNull(f, pix.getIdentityDom().getAuthNamespaceID(), el2, 1, false, isInnerSQL);
            addStringToFilterIfNotNull(f, pix.getIdentityDom().getAuthUniversalID(), el2, 2, false, isInnerSQL);
            addStringToFilterIfNotNull(f, pix.getIdentityDom().getAuthUniversalIDType(), el2, 3, false, isInnerSQL);
        }
        return f;
    
    }
    
    /**
     * Writes a PixPatientDto into outPID through Terser.set, and only for non-null values, so
     * components already present in outPID stay as they are. Identifiers fill the PID-3
     * repetitions in list order, and names and addresses fill repetitions 0 and 1. Birth and death
     * dates prefer the original strings kept in extObj2, and hl7Version only decides whether
     * PID-33 is written. The imported datetime DataTypeException is wrapped as HL7Exception.
     */
    public static void mapPixPatient2PID (Segment outPID, PixPatientDto patient, String hl7Version) throws HL7Exception {
        try {
            // extObj2 is cast to the String map that mapPID2PixPatient fills. It is null for DTOs
            // built elsewhere, and the date branches check for that.
            HashMap<String,String> mapDates = (HashMap<String,String>)patient.getExtObj2();
            
            if (patient.getPix() != null) {

            int nr_ids = patient.getPix().size();
            int id_number = 0;
            // id_number grows with each list entry, so repetition n of PID-3 always comes from
            // list entry n, even when an earlier entry had nothing to write.
            for (int i=0; i< nr_ids; i++) {
                PixDto temp = (PixDto) patient.getPix().get(i);
                if (temp.getPatientID() != null) {
                    Terser.set (outPID, 3, id_number, 1, 1, temp.getPatientID());
                } 
                
                if (temp.getIdentityDom()!=null) {
                    if (temp.getIdentityDom().getAuthNamespaceID() != null) {
                        Terser.set (outPID, 3, id_number, 4, 1, temp.getIdentityDom().getAuthNamespaceID());
                    }
                    if (temp.getIdentityDom().getAuthUniversalID() != null) {
                        Terser.set (outPID, 3, id_number, 4, 2, temp.getIdentityDom().getAuthUniversalID());
                    }
                    if (temp.getIdentityDom().getAuthUniversalIDType() != null) {
                        Terser.set (outPID, 3, id_number, 4, 3, temp.getIdentityDom().getAuthUniversalIDType());
                    }
                }
                if (temp.getPatientIDType() != null) {
                    Terser.set (outPID, 3, id_number, 5, 1, temp.getPatientIDType());

                }
                id_number++;
            }
            }
        
            if (patient.getFamilyName() != null) {
                Terser.set (outPID, 5, 0, 1, 1, patient.getFamilyName());
            }
            if (patient.getGivenName() != null) {
                Terser.set (outPID, 5, 0, 2, 1, patient.getGivenName());
            }
            if (patient.getMiddleName() != null) {
                Terser.set (outPID, 5, 0, 3, 1, patient.getMiddleName());
            }
            if (patient.getNameSuffix() != null) {
                Terser.set (outPID, 5, 0, 4, 1, patient.getNameSuffix());
            }
            if (patient.getNamePrefix() != null) {
                Terser.set (outPID, 5, 0, 5, 1, patient.getNamePrefix());
            }
            if (patient.getDegree() != null) {
                Terser.set (outPID, 5, 0, 6, 1, patient.getDegree());
            }
            if (patient.getNameTypeCode() != null) {
                Terser.set (outPID, 5, 0, 7, 1, patient.getNameTypeCode());
            }
            
            // The second name goes to repetition 1 of PID-5, using the same component layout as
            // the first name.
            if (patient.getSecondFamilyName() != null) {
                Terser.set (outPID, 5, 1, 1, 1, patient.getSecondFamilyName());
            }
            if (patient.getSecondGivenName() != null) {
                Terser.set (outPID, 5, 1, 2, 1, patient.getSecondGivenName());
            }
            if (patient.getSecondMiddleName() != null) {
                Terser.set (outPID, 5, 1, 3, 1, patient.getSecondMiddleName());
            }
            if (patient.getSecondNameSuffix() != null) {
                Terser.set (outPID, 5, 1, 4, 1, patient.getSecondNameSuffix());
            }
            if (patient.getSecondNamePrefix() != null) {
                Terser.set (outPID, 5, 1, 5, 1, patient.getSecondNamePrefix());
            }
            if (patient.getSecondDegree() != null) {
                Terser.set (outPID, 5, 1, 6, 1, patient.getSecondDegree());
            }
            if (patient.getSecondNameTypeCode() != null) {
                Terser.set (outPID, 5, 1, 7, 1, patient.getSecondNameTypeCode());
            }
            if (patient.getBirthdate() != null) {
                // When the original PID-7 string was kept under DOB, it is passed through CommonTS
                // and written. The output therefore follows the received string rather than the
                // Date; only without it is the Date formatted anew.
                if ((mapDates != null) && (mapDates.get(DOB) != null)) {
                    String hl7Strg = new CommonTS(mapDates.get(DOB)).getDateTimeValueNoOffset();
                    Terser.set (outPID, 7, 0, 1, 1, hl7Strg);
                } else {
                    GregorianCalendar gc = new GregorianCalendar();
                    gc.setTime (patient.getBirthdate());
                    
                    // Without an original string, the type set by toDateType picks the format.
                    // 'DT' writes a date-only value via CommonDT. Any other type, or null, writes
                    // a CommonTS value set with minute precision.
                    if (patient.getBirthdateType() != null && patient.getBirthdateType().equals("DT")) {
                        Terser.set (outPID, 7, 0, 1, 1, CommonDT.toHl7DTFormat (gc));
                    } else {
                        CommonTS ts = new CommonTS();
                        ts.setDateMinutePrecision(gc);
                        Terser.set (outPID, 7, 0, 1, 1, ts.getDateTimeValueNoOffset());
                    }
                }
            }

            if (patient.getBirthPlace() != null) {
                Terser.set (outPID, 23, 0, 1, 1, patient.getBirthPlace());
            }
            // The Boolean wrappers are written as 'Y' or 'N' through toHL7Boolean; null skips the
            // field.
            if (patient.isMultipleBirth() != null) {
                Terser.set (outPID, 24, 0, 1, 1, toHL7Boolean (patient.isMultipleBirth()));
            }
            if (patient.getBirthOrder() != null) {
                // The birth order is written as its decimal text, so 2 becomes '2'.
                Terser.set (outPID, 25, 0, 1, 1, "" + patient.getBirthOrder());
            }
            if (patient.isDeathIndicator() != null) {
                Terser.set (outPID, 30, 0, 1, 1, toHL7Boolean (patient.isDeathIndicator()));
            }
            // The death date makes the same choice as the birth date, using the DOD key and the
            // death date type.
            if (patient.getDeathdate() != null) {
                if (mapDates != null && mapDates.get(DOD) != null) {
                    String hl7Strg = new CommonTS(mapDates.get(DOD)).getDateTimeValueNoOffset();
                    Terser.set (outPID, 29, 0, 1, 1, hl7Strg);
                } else {
                    GregorianCalendar gc = new GregorianCalendar();
                    gc.setTime (patient.getDeathdate());
                    
                    if (patient.getDeathdateType() != null && patient.getDeathdateType().equals("DT")) {
                        Terser.set (outPID, 29, 0, 1, 1, CommonDT.toHl7DTFormat (gc));
                    } else {
                        CommonTS ts = new CommonTS();
                        ts.setDateMinutePrecision(gc);
                        Terser.set (outPID, 29, 0, 1, 1, ts.getDateTimeValueNoOffset());
                    }
                }
            }

            // The mother's name goes to PID-6 components 1 to 5 and 7, the same components
            // mapPID2PixPatient reads.
            if (patient.getMotherFamilyName() != null) {
                Terser.set (outPID, 6, 0, 1, 1, patient.getMotherFamilyName());
            }
            if (patient.getMotherGivenName() != null) {
                Terser.set (outPID, 6, 0, 2, 1, patient.getMotherGivenName());
            }
            if (patient.getMotherMiddleName() != null) {
                Terser.set (outPID, 6, 0, 3, 1, patient.getMotherMiddleName());
            }
            if (patient.getMotherNameSuffix() != null) {
                Terser.set (outPID, 6, 0, 4, 1, patient.getMotherNameSuffix());
            }
            if (patient.getMotherNamePrefix() != null) {
                Terser.set (outPID, 6, 0, 5, 1, patient.getMotherNamePrefix());
            }
            if (patient.getMotherNameType() != null) {
                Terser.set (outPID, 6, 0, 7, 1, patient.getMotherNameType());
            }
            if (patient.getMotherID() != null) {
                Terser.set (outPID, 21, 0, 1, 1, patient.getMotherID());
            }
            // The primary address fills repetition 0 of PID-11, components 1 and 3 to 6. The
            // second address fills repetition 1 with the same components.
            if (patient.getStreetAddress() != null) {
                Terser.set (outPID, 11, 0, 1, 1, patient.getStreetAddress());
            }
            if (patient.getCity() != null) {
                Terser.set (outPID, 11, 0, 3, 1, patient.getCity());
            }
            if (patient.getState() != null) {
                Terser.set (outPID, 11, 0, 4, 1, patient.getState());
            }
            if (patient.getZip() != null) {
                Terser.set (outPID, 11, 0, 5, 1, patient.getZip());
            }
            if (patient.getCountry() != null) {
                Terser.set (outPID, 11, 0, 6, 1, patient.getCountry());
            }
            if (patient.getSecondStreetAddress() != null) {
                Terser.set (outPID, 11, 1, 1, 1, patient.getSecondStreetAddress());
            }
            if (patient.getSecondCity() != null) {
                Terser.set (outPID, 11, 1, 3, 1, patient.getSecondCity());
            }
            if (patient.getSecondState() != null) {
                Terser.set (outPID, 11, 1, 4, 1, patient.getSecondState());
            }
            if (patient.getSecondZip() != null) {
                Terser.set (outPID, 11, 1, 5, 1, patient.getSecondZip());
            }
            if (patient.getSecondCountry() != null) {
                Terser.set (outPID, 11, 1, 6, 1, patient.getSecondCountry());
            }
            // Phones and e-mail addresses go to components 1 and 4 of the first repetition of
            // PID-13 and PID-14.
            if (patient.getHomePhone() != null) {
                Terser.set (outPID, 13, 0, 1, 1, patient.getHomePhone());
            }
            if (patient.getEmailHome() != null) {
                Terser.set (outPID, 13, 0, 4, 1, patient.getEmailHome());
            }
            if (patient.getBusinessPhone() != null) {
                Terser.set (outPID, 14, 0, 1, 1, patient.getBusinessPhone());
            }
            if (patient.getEmailBusiness() != null) {
                Terser.set (outPID, 14, 0, 4, 1, patient.getEmailBusiness());
            }
            // Sex is written as stored; toSex is not applied on output.
            if (patient.getSex() != null) {
                Terser.set (outPID, 8, 0, 1, 1, patient.getSex());
            }
            if (patient.getAlias() != null) {
                Terser.set (outPID, 9, 0, 5, 1, patient.getAlias());
            }
            if (patient.getLanguage() != null) {
                Terser.set (outPID, 15, 0, 1, 1, patient.getLanguage());
            }
            if (patient.getMaritalStatus() != null) {
                Terser.set (outPID, 16, 0, 1, 1, patient.getMaritalStatus());
            }
             if (patient.getReligion() != null) {
                Terser.set (outPID, 17, 0, 1, 1, patient.getReligion());
            }
            if (patient.getAccountNumber() != null) {
                Terser.set (outPID, 18, 0, 1, 1, patient.getAccountNumber());
            }
            if (patient.getSsnNumber() != null) {
                Terser.set (outPID, 19, 0, 1, 1, patient.getSsnNumber());
            }
            if (patient.getDrivingLicense() != null) {
                Terser.set (outPID, 20, 0, 1, 1, patient.getDrivingLicense());
            }
            if (patient.getEthnicGroup() != null) {
                Terser.set (outPID, 22, 0, 1, 1, patient.getEthnicGroup());
            }
            if (patient.getCitizenship() != null) {
                Terser.set (outPID, 26, 0, 1, 1, patient.getCitizenship());
            }
            if (patient.getNationality() != null) {
                Terser.set (outPID, 28, 0, 1, 1, patient.getNationality());
            }
            if (patient.getRace() != null) {
                Terser.set (outPID, 10, 0, 1, 1, patient.getRace());
            }
            // last update time is only written for HL7 versions 2.4 and 2.5
            if ((patient.getLastUpdtateTime()!=null) && (hl7Version!=null) && (hl7Version.equals("2.4")||hl7Version.equals("2.5"))){
                // PID-33 is formatted from the Date with CommonTS.toHl7TSFormat, because no
                // original string is kept for it. Any version other than exactly '2.4' or '2.5',
                // such as '2.3' or null, skips it.
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime (patient.getLastUpdtateTime());
                Terser.set (outPID, 33, 0, 1, 1, CommonTS.toHl7TSFormat (gc));
            }
        } catch (DataTypeException e) {
            HL7Exception eb = new HL7Exception(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } catch (HL7Exception e) {
            throw e;
        }
    }
    
    /**
     * Writes the DTO's identifiers to the MRG-1 repetitions in list order. The family name, given
     * name and name type code go to MRG-7 components 1, 2 and 7, and no other DTO fields are
     * written. Null values are skipped, so existing content of outMRG stays, and exceptions are
     * wrapped as in the PID mappers.
     */
    public static void mapPixPatient2MRG (Segment outMRG, PixPatientDto patient) throws HL7Exception {
        try {
            
            if (patient.getPix() != null) {

            int nr_ids = patient.getPix().size();
            int id_number = 0;
            for (int i=0; i< nr_ids; i++) {
                PixDto temp = (PixDto) patient.getPix().get(i);
                if (temp.getPatientID() != null) {
                    Terser.set (outMRG, 1, id_number, 1, 1, temp.getPatientID());
                } 
                
                if (temp.getIdentityDom()!=null) {
                    if (temp.getIdentityDom().getAuthNamespaceID() != null) {
                        Terser.set (outMRG, 1, id_number, 4, 1, temp.getIdentityDom().getAuthNamespaceID());
                    }
                    if (temp.getIdentityDom().getAuthUniversalID() != null) {
                        Terser.set (outMRG, 1, id_number, 4, 2, temp.getIdentityDom().getAuthUniversalID());
                    }
                    if (temp.getIdentityDom().getAuthUniversalIDType() != null) {
                        Terser.set (outMRG, 1, id_number, 4, 3, temp.getIdentityDom().getAuthUniversalIDType());
                    }
                }
                if (temp.getPatientIDType() != null) {
                    Terser.set (outMRG, 1, id_number, 5, 1, temp.getPatientIDType());

                }
                id_number++;
            }
            }
        
            if (patient.getFamilyName() != null) {
                Terser.set (outMRG, 7, 0, 1, 1, patient.getFamilyName());
            }
            if (patient.getGivenName() != null) {
                Terser.set (outMRG, 7, 0, 2, 1, patient.getGivenName());
            }
            if (patient.getNameTypeCode() != null) {
                 Terser.set (outMRG, 7, 0, 7, 1, patient.getNameTypeCode());
            }            
                      
           
        } catch (ca.uhn.hl7v2.model.DataTypeException e) {
            HL7Exception eb = new HL7Exception(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        } catch (HL7Exception e) {
            throw e;
        }
    }  
    
    
   /**
    * Turns a PixPatientDto into DemogField entries, each pairing an '@'-prefixed segment path with
    * a value. Only non-null DTO values produce an entry, and the entries come in a fixed order.
    * Identifiers come from the first pix entry only. Second names and second addresses are not
    * included.
    */
   public static DemogField[] mapPixPatient2PDQQueryFields (PixPatientDto patient) throws HL7Exception {

        try {
            Vector<DemogField> result = new Vector<DemogField>();

            if (patient.getPix() != null && patient.getPix().size() > 0) {

                // Only index 0 is used; the size check above keeps get(0) from failing on an empty
                // list.
                PixDto temp = (PixDto) patient.getPix().get(0);
                if (temp.getPatientID() != null) {
                    result.add (new DemogField ("@PID.3.1", temp.getPatientID()));
                }
                if (temp.getIdentityDom()!=null) {
                    if (temp.getIdentityDom().getAuthNamespaceID() != null) {
                        result.add (new DemogField ("@PID.3.4.1", temp.getIdentityDom().getAuthNamespaceID()));
                    }
                    if (temp.getIdentityDom().getAuthUniversalID() != null) {
                        result.add (new DemogField ("@PID.3.4.2", temp.getIdentityDom().getAuthUniversalID()));
                    }
                    if (temp.getIdentityDom().getAuthUniversalIDType() != null) {
                        result.add (new DemogField ("@PID.3.4.3", temp.getIdentityDom().getAuthUniversalIDType()));
                    }
                }
                if (temp.getPatientIDType() != null) {
                    result.add (new DemogField ("@PID.3.5", temp.getPatientIDType()));
                }
            }
                        

            // Some paths carry a subcomponent number and some do not, for example '@PID.5.1.1' for
            // the family name but '@PID.5.2' for the given name. The strings are passed on as they
            // stand.
            if (patient.getFamilyName() != null) {
                result.add (new DemogField ("@PID.5.1.1", patient.getFamilyName()));
            }
            if (patient.getGivenName() != null) {
                result.add (new DemogField ("@PID.5.2", patient.getGivenName()));
            }
            if (patient.getMiddleName() != null) {
                result.add (new DemogField ("@PID.5.3", patient.getMiddleName()));
            }
            if (patient.getNameSuffix() != null) {
                result.add (new DemogField ("@PID.5.4", patient.getNameSuffix()));
            }
            if (patient.getNamePrefix() != null) {
                result.add (new DemogField ("@PID.5.5", patient.getNamePrefix()));
            }
            if (patient.getNameTypeCode() != null) {
                result.add (new DemogField ("@PID.5.7", patient.getNameTypeCode()));
            }
            // The birth date is always sent in DT form and the death date below in TS form,
            // whatever the stored date types or the extObj2 strings.
            if (patient.getBirthdate() != null) {
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime (patient.getBirthdate());
                result.add (new DemogField ("@PID.7.1", CommonDT.toHl7DTFormat (gc)));
            }
            if (patient.getBirthPlace() != null) {
                result.add (new DemogField ("@PID.23.1", patient.getBirthPlace()));
            }
            if (patient.isMultipleBirth() != null) {
                result.add (new DemogField ("@PID.24.1", toHL7Boolean (patient.isMultipleBirth())));
            }
            if (patient.getBirthOrder() != null) {
                result.add (new DemogField ("@PID.25.1", "" + patient.getBirthOrder()));
            }
            if (patient.isDeathIndicator() != null) {
                result.add (new DemogField ("@PID.30.1", toHL7Boolean (patient.isDeathIndicator())));
            }
            if (patient.getDeathdate() != null) {
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime (patient.getDeathdate());
                result.add (new DemogField ("@PID.29.1", CommonTS.toHl7TSFormat (gc)));
            }
            if (patient.getMotherFamilyName() != null) {
                result.add (new DemogField ("@PID.6.1", patient.getMotherFamilyName()));
            }
            if (patient.getMotherGivenName() != null) {
                result.add (new DemogField ("@PID.6.2", patient.getMotherGivenName()));
            }
            if (patient.getMotherMiddleName() != null) {
                result.add (new DemogField ("@PID.6.3", patient.getMotherMiddleName()));
            }
            if (patient.getMotherNameSuffix() != null) {
                result.add (new DemogField ("@PID.6.4", patient.getMotherNameSuffix()));
            }
            if (patient.getMotherNamePrefix() != null) {
                result.add (new DemogField ("@PID.6.5", patient.getMotherNamePrefix()));
            }
            if (patient.getMotherID() != null) {
                result.add (new DemogField ("@PID.21.1", patient.getMotherID()));
            }
            if (patient.getStreetAddress() != null) {
                result.add (new DemogField ("@PID.11.1.1", patient.getStreetAddress()));
            }
            if (patient.getCity() != null) {
                result.add (new DemogField ("@PID.11.3", patient.getCity()));
            }
            if (patient.getState() != null) {
                result.add (new DemogField ("@PID.11.4", patient.getState()));
            }
            if (patient.getZip() != null) {
                result.add (new DemogField ("@PID.11.5", patient.getZip()));
            }
            if (patient.getCountry() != null) {
                result.add (new DemogField ("@PID.11.6", patient.getCountry()));
            }
            if (patient.getHomePhone() != null) {
                result.add (new DemogField ("@PID.13.1", patient.getHomePhone()));
            }
            if (patient.getEmailHome() != null) {
                result.add (new DemogField ("@PID.13.4", patient.getEmailHome()));
            }
            if (patient.getBusinessPhone() != null) {
                result.add (new DemogField ("@PID.14.1", patient.getBusinessPhone()));
            }
            if (patient.getEmailBusiness() != null) {
                result.add (new DemogField ("@PID.14.4", patient.getEmailBusiness()));
            }
            if (patient.getSex() != null) {
                result.add (new DemogField ("@PID.8", patient.getSex()));
            }
            if (patient.getAlias() != null) {
                result.add (new DemogField ("@PID.9.5", patient.getAlias()));
            }
            if (patient.getLanguage() != null) {
                result.add (new DemogField ("@PID.15.1", patient.getLanguage()));
            }
            if (patient.getMaritalStatus() != null) {
                result.add (new DemogField ("@PID.16.1", patient.getMaritalStatus()));
            }
            if (patient.getReligion() != null) {
                result.add (new DemogField ("@PID.17.1", patient.getReligion()));
            }
            
            if (patient.getAccountNumber() != null) {
                result.add (new DemogField ("@PID.18.1", patient.getAccountNumber()));
            }
            if (patient.getSsnNumber() != null) {
                result.add (new DemogField ("@PID.19.1", patient.getSsnNumber()));
            }

            if (patient.getDrivingLicense() != null) {
                result.add (new DemogField ("@PID.20.1", patient.getDrivingLicense()));
            }

            if (patient.getEthnicGroup() != null) {
                result.add (new DemogField ("@PID.22.1", patient.getEthnicGroup()));
            }
            
            if (patient.getCitizenship() != null) {
                result.add (new DemogField ("@PID.26.1", patient.getCitizenship()));
            }
            if (patient.getNationality() != null) {
                result.add (new DemogField ("@PID.28.1", patient.getNationality()));
            }
            // The protection indicator is sent under a PD1 path, not a PID path, and as stored,
            // without the VIP and NOVIP translation of map2PD1.
            if (patient.getProtectionIndicator() != null) {
                result.add (new DemogField ("@PD1.12.1", patient.getProtectionIndicator()));
            }

            // copyInto needs an array at least as long as the Vector, so the array is sized to
            // result.size().
            DemogField resultS[] = new DemogField[result.size()];
            result.copyInto(resultS);
            return resultS;
        } catch (DataTypeException e) {
            HL7Exception eb = new HL7Exception(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }    
    
    /**
     * Translates the protection indicator into PD1-12: 'VIP' writes 'Y' and 'NOVIP' writes 'N'.
     * The comparison is case-sensitive, and any other value, null included, writes nothing.
     */
    public static void map2PD1 (Segment outPD1, PixPatientDto patient) throws HL7Exception {
        String protInd = patient.getProtectionIndicator();
        if (protInd!= null) {
            if ("VIP".equals(protInd)) {
                Terser.set (outPD1, 12, 0, 1, 1, "Y");
            }
            if ("NOVIP".equals(protInd)) {
                Terser.set (outPD1, 12, 0, 1, 1, "N");
            }
        }
    }
    /**
     * Copies each non-null PV1Dto value into component 1 of the first repetition of its PV1 field.
     * Null values leave outPV1 unchanged.
     */
    public static void mapPV1Dto2PV1 (Segment outPV1, PV1Dto pv1) throws HL7Exception {
        if (pv1.getPatientClass()!=null){
            Terser.set (outPV1, 2, 0, 1, 1, pv1.getPatientClass());
        }
        if (pv1.getAssignedPatLoc()!=null){
            Terser.set (outPV1, 3, 0, 1, 1, pv1.getAssignedPatLoc());
        }
        if (pv1.getPriorPatLoc()!=null){
            Terser.set (outPV1, 6, 0, 1, 1, pv1.getPriorPatLoc());
        }
        if (pv1.getAttendingDoc()!=null){
            Terser.set (outPV1, 7, 0, 1, 1, pv1.getAttendingDoc());
        }
        if (pv1.getReferingDoc()!=null){
            Terser.set (outPV1, 8, 0, 1, 1, pv1.getReferingDoc());
        }
        if (pv1.getConsultingDoc()!=null){
            Terser.set (outPV1, 9, 0, 1, 1, pv1.getConsultingDoc());
        }
        if (pv1.getHospService()!=null){
            Terser.set (outPV1, 10, 0, 1, 1, pv1.getHospService());
        }
        if (pv1.getTmpLoc()!=null){
            Terser.set (outPV1, 11, 0, 1, 1, pv1.getTmpLoc());
        }
        if (pv1.getAdmittingDoc()!=null){
            Terser.set (outPV1, 17, 0, 1, 1, pv1.getAdmittingDoc());
        }
        if (pv1.getVisitNr()!=null){
            Terser.set (outPV1, 19, 0, 1, 1, pv1.getVisitNr());
        }        
    }  
    
    
    /**
     * A null-safe trim applied to most strings read from a segment, so leading and trailing blanks
     * do not reach the DTO.
     */
    private static String trim (String s) {
        if (s == null) {
            return null;
        } else {
            return s.trim();
        }
    }

    /**
     * Classifies an HL7 date string by length. 4, 6 or 8 characters (year, year and month, or full
     * date) gives 'DT'; any other non-empty length, such as 12 characters for a date with hours
     * and minutes, gives 'TS'; null or empty gives null. The contents are not checked, so any
     * 8-character text counts as DT.
     */
    private static String toDateType (String s) throws ca.uhn.hl7v2.model.DataTypeException {
        String dt = null;
        if (s == null || s.length() == 0) {
            return null;
        } else {
            if (s.length() == 4 || s.length() == 6 || s.length() == 8) {
                dt = "DT";
            } else {
                dt = "TS";
            }
            return dt;
        }
    }

    /**
     * Accepts only a one-character value found in 'FMOU', and null passes through as null. The
     * check is case-sensitive, so 'f' or 'Female' yields null.
     */
    private static String toSex (String s) {
        if (s == null) {
            return null;
        }
        if (s.length() == 1 && "FMOU".indexOf(s.charAt(0)) != -1) {
            return s;
        }
        return null;
    }

    /**
     * After trimming and upper-casing, 'Y' gives TRUE and any other text FALSE: ' y' is TRUE,
     * while 'N' or 'X' is FALSE. Null or empty gives null. A single space gives FALSE, because the
     * length check runs before trimming.
     */
    private static Boolean toBoolean (String s) {
        if (s == null || s.length() == 0) {
            return null;
        } else {
            return new Boolean(s.trim().toUpperCase().equals("Y"));
        }
    }

    /**
     * The inverse of toBoolean for output: TRUE becomes 'Y', FALSE 'N', and null stays null.
     */
    private static String toHL7Boolean (Boolean b) {
        if (b == null) {
            return null;
        } else {
            if (b != null && b.booleanValue() == true) {
                return "Y";
            } else {
                return "N";
            }
        }
    }

    /**
     * Parses a decimal integer and returns null for null, empty or unparsable text. The
     * NumberFormatException is caught, so ' 3' or '3.0' gives null instead of an error.
     */
    private static Integer toInt (String s) {
        try {
            if (s == null || s.length() == 0) {
                return null;
            } else {
                return new Integer(Integer.parseInt(s));
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Adds one ANDed condition to el unless value is null, empty, or a lone '*' or '%'. With
     * like=false the value is compared with '='. With like=true a wildcard at either end picks the
     * operator and is stripped: '*ab*' or '%ab%' gives like 'ab', '*ab' or '%ab' likeS 'ab', 'ab*'
     * or 'ab%' likeE 'ab', and no wildcard '='. The star checks run first, so '*ab%' gives likeS
     * 'ab%' with the percent kept.
     */
    private static void addStringToFilterIfNotNull (
            Filter to_be_added, String value, FilterElement el, int field, boolean like, boolean isInnerSQL) {
        if (value != null && value.length() > 0 && !value.equals("*") && !value.equals("%")) {
            if (like) {
                if (value.startsWith("*") && value.endsWith("*")) {
                    el.createANDFilterGroup(new FilterValue(field, "like", value.substring(1, value.length() - 1), isInnerSQL));
                } else if (value.startsWith("*")) {
                    el.createANDFilterGroup(new FilterValue(field, "likeS", value.substring(1), isInnerSQL));
                } else if (value.endsWith("*")) {
                    el.createANDFilterGroup(new FilterValue(field, "likeE", value.substring(0, value.length() - 1), isInnerSQL));
                } else if (value.startsWith("%") && value.endsWith("%")) {
                    el.createANDFilterGroup(new FilterValue(field, "like", value.substring(1, value.length() - 1), isInnerSQL));
                } else if (value.startsWith("%")) {
                    el.createANDFilterGroup(new FilterValue(field, "likeS", value.substring(1), isInnerSQL));
                } else if (value.endsWith("%")) {
                    el.createANDFilterGroup(new FilterValue(field, "likeE", value.substring(0, value.length() - 1), isInnerSQL));
                } else {
                    el.createANDFilterGroup(new FilterValue(field, "=", value, isInnerSQL));
                }
            } else {
                el.createANDFilterGroup(new FilterValue(field, "=", value, isInnerSQL));
            }
        }
    }

    /**
     * The group form of the string helper, with the same skip and wildcard rules. It sets the
     * group's base value when first is true and ANDs the value to the group otherwise. It returns
     * whether a value was added; callers OR the result into their modified flag and pass !modified
     * as first.
     */
    private static boolean addStringToFilterIfNotNull (
            Filter to_be_added, String value, FilterGroup group, int field, boolean like, boolean first, boolean isInnerSQL) {
        boolean value_added = false;
        if (value != null && value.length() > 0 && !value.equals("*") && !value.equals("%")) {
            value_added = true;
            FilterValue to_add = null;
            if (like) {
                if (value.startsWith("*") && value.endsWith("*")) {
                    to_add = new FilterValue(field, "like", value.substring(1, value.length() - 1), isInnerSQL);
                } else if (value.startsWith("*")) {
                    to_add = new FilterValue(field, "likeS", value.substring(1), isInnerSQL);
                } else if (value.endsWith("*")) {
                    to_add = new FilterValue(field, "likeE", value.substring(0, value.length() - 1), isInnerSQL);
                } else if (value.startsWith("%") && value.endsWith("%")) {
                    to_add = new FilterValue(field, "like", value.substring(1, value.length() - 1), isInnerSQL);
                } else if (value.startsWith("%")) {
                    to_add = new FilterValue(field, "likeS", value.substring(1), isInnerSQL);
                } else if (value.endsWith("%")) {
                    to_add = new FilterValue(field, "likeE", value.substring(0, value.length() - 1), isInnerSQL);
                } else {
                    to_add = new FilterValue(field, "=", value, isInnerSQL);
                }
            } else {
                to_add = new FilterValue(field, "=", value, isInnerSQL);
            }
            if (first) {
                group.setValue(to_add);
            } else {
                group.setANDValue(to_add);
            }
        }
        return value_added;
    }

     /**
      * Adds date conditions from an HL7 date string; null adds nothing. An 8-character value
      * counts as a whole day and adds two ANDed conditions: at or after the start of the day, and
      * before the start plus 24 hours. Any other length is converted by DateConverter and compared
      * with '='. Conversion errors propagate to the caller.
      */
     private static void addStringDateToFilterIfNotNull (
            Filter to_be_added, String value, FilterElement el, int field, boolean like, boolean isInnerSQL)
                throws ca.uhn.hl7v2.model.DataTypeException, DataTypeException {
        if (value != null) {
            if (value.length() == 8) {
                // This is exact date -> create two conditions
                Date d = DateConverter.hl7Date2Date(value);
                GregorianCalendar gc = new GregorianCalendar(); gc.setTime(d);
                // The time fields are cleared so that from marks the start of the parsed day. to
                // adds 86,400,000 ms (24*60*60*1000); that product fits in an int, so it does not
                // overflow before being added to the long time value.
                gc.set(GregorianCalendar.HOUR, 0);
                gc.set(GregorianCalendar.MINUTE, 0);
                gc.set(GregorianCalendar.SECOND, 0);
                gc.set(GregorianCalendar.MILLISECOND, 0);
                Date from = gc.getTime();
                Date to = new Date (from.getTime() + (24 * 60 * 60 * 1000));
                el.createANDFilterGroup(new FilterValue(field, ">=", from, isInnerSQL));
                el.createANDFilterGroup(new FilterValue(field, "<", to, isInnerSQL));
            } else {
                el.createANDFilterGroup(new FilterValue(field, "=", DateConverter.hl7Date2Date(value), isInnerSQL));
            }
        }
    }

    /**
     * Adds one exact '=' condition for a non-null Date; a null Date adds nothing.
     */
    private static void addDateToFilterIfNotNull (
            Filter to_be_added, Date value, FilterElement el, int field, boolean like, boolean isInnerSQL) {
        if (value != null) {
            el.createANDFilterGroup(new FilterValue(field, "=", value, isInnerSQL));
        }
    }

    /**
     * Adds one exact '=' condition for a non-null Integer; null adds nothing.
     */
    private static void addIntToFilterIfNotNull (
            Filter to_be_added, Integer value, FilterElement el, int field, boolean like, boolean isInnerSQL) {
        if (value != null) {
            el.createANDFilterGroup(new FilterValue(field, "=", value, isInnerSQL));
        }
    }

    /**
     * Adds one exact '=' condition for a non-null Boolean; null adds nothing, so an unknown flag
     * does not restrict the result.
     */
    private static void addBooleanToFilterIfNotNull (
            Filter to_be_added, Boolean value, FilterElement el, int field, boolean like, boolean isInnerSQL) {
        if (value != null) {
            el.createANDFilterGroup(new FilterValue(field, "=", value, isInnerSQL));
        }
    }


    /**
     * A small console check that prints what CommonTS returns for a date-time string and for a
     * date-only string.
     */
    public static void main(String[] args) throws DataTypeException {
        String strgDateAndTime = "20111014111659";
        String strgHl7DateAndTime = new CommonTS(strgDateAndTime).getValue();
        
        String strgDate = "20111014";
        String strgHl7Date = new CommonTS(strgDate).getValue();
        
        System.out.println("#AY# HL72DTO.main: strgDateAndTime= " + strgDateAndTime + " -> strgHl7DateAndTime= " + strgHl7DateAndTime);
        System.out.println("#AY# HL72DTO.main: strgDate= " + strgDate + " -> strgHl7Date= " + strgHl7Date);
    }

    /**
     * Builds the account number text from PID-18 in the layout of a PID-3 identifier: the ID,
     * three '^' to reach component 4, then the namespace and the '&'-separated universal ID and
     * type. ID 'A1' alone gives 'A1', and with namespace 'H' it gives 'A1^^^H'. Adding universal
     * ID '1.2.3' and type 'ISO' gives 'A1^^^H&1.2.3&ISO', or 'A1^^^&1.2.3&ISO' without the
     * namespace. A null ID gives null, and the type is appended only when a universal ID is
     * present.
     */
    private static String _parseAccountNrAsStrg(Segment seg) throws HL7Exception {
        // if we have assigning id and id type -> lets add them into strg
        // formatting follows same rules as for patient ids in pid(3)
        String id = Terser.get(seg, 18, 0, 1, 1);
        String ns = Terser.get(seg, 18, 0, 4, 1);
        String domId = Terser.get(seg, 18, 0, 4, 2);
        String idType = Terser.get(seg, 18, 0, 4, 3);

        String resultSrtg = null;

        if ( id == null) {
            resultSrtg = null;
        } else if ( (ns == null) && (domId == null) ) {
            resultSrtg = id;
        } else if ( (ns != null) && (domId == null) ) {
            resultSrtg = id + "^^^" + ns;
        } else if ( (ns == null) && (domId != null) ) {
            resultSrtg  = id + "^^^" + "&" + domId + "&" + idType;
        } else if ( (ns != null) && (domId != null) ) {
            resultSrtg  = id + "^^^" + ns + "&" + domId + "&" + idType;
        }

        return resultSrtg;
    }

}
