/*
 * Matches one incoming PIX patient against the stored dominant patients, then places it in a link
 * group, and returns the matching patient, the similar candidates and the link group IDs before
 * and after. execute reads the thresholds and the weight tables from the device configuration and
 * asks retrievePreMatchFields for one narrow ID or attribute combination. It then calls
 * searchPatients once for each non-null pre-match field and merges the results of those queries
 * until one of them finds a match. searchPatients scores every fetched patient with
 * TMedPatientMatching1, where a smaller distance means a closer patient: at or below the identity
 * threshold is a match, and at or below the similar threshold is a similar. execute then moves,
 * creates or keeps the link entry through the datamodel commands and recalculates the group
 * dominant.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.spirit.configuration.hl7.dataobjects.PixMatching;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.command.base.MatchSearchResult;
import com.melvitro.hl7.command.base.Pair;
import com.melvitro.hl7.command.base.PreMatchFields;
import com.melvitro.hl7.command.datamodel.CheckDeclaredDifferent;
import com.melvitro.hl7.command.datamodel.CheckDeclaredSame;
import com.melvitro.hl7.command.datamodel.InsertPixs;
import com.melvitro.hl7.command.datamodel.RetrieveDelaredSame;
import com.melvitro.hl7.command.datamodel.RetrievePatient;
import com.melvitro.hl7.command.datamodel.RetrievePatients;
import com.melvitro.hl7.command.datamodel.RetrievePixs;
import com.melvitro.hl7.command.datamodel.RetrievePixsInLinkGroup;
import com.melvitro.hl7.command.datamodel.SetDominantInLinkGroup;
import com.melvitro.hl7.command.datamodel.UpdatePixs;
import com.melvitro.hl7.matching.MatchingPatients;
import com.melvitro.hl7.matching.PatientMatching;
import com.melvitro.hl7.matching.TMedPatientMatching1;
import com.melvitro.hl7.tables.IdentifierType_0203;
import com.melvitro.hl7.util.PatientID;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class MatchAndLink implements HL7CommandInterface {

  /**
   * Incoming patient. Its PK and pix list drive every link group lookup, and searchPatients passes
   * it to the matcher as the second patient.
   */
  private PixPatientDto _newPatient = null;
  private PatientID _newPatientID = null;
  private HL7Device _deviceConfig = null;
  private ArchiveLogMessage _logMessage = null;

  /**
   * is_update selects the branches that move an existing link entry instead of inserting a new
   * one. no_match skips all searching, and execute also sets it when a threshold is negative.
   */
  private boolean is_update = false;
  private boolean no_match = false;
  
  /**
   * PK of the link domain, resolved once in the constructor. Every link ID lookup, every insert
   * and every group query uses it as the domain.
   */
  private String LINK_DOMAIN_PK = null;

  /**
   * Attribute names that retrievePreMatchFields may use for pre-matching; it skips any other
   * matching attribute. searchPatients filters these by equality, or by a whole-day range for
   * dates.
   */
  public static Vector<String> PixPatientNonDinsanceableFields = new Vector<String>();

  static {
    PixPatientNonDinsanceableFields.add("AccountNumber");
    PixPatientNonDinsanceableFields.add("Birthdate");
    PixPatientNonDinsanceableFields.add("BirthOrder");
    PixPatientNonDinsanceableFields.add("Deathdate");
    PixPatientNonDinsanceableFields.add("DeathIndicator");
    PixPatientNonDinsanceableFields.add("MultipleBirth");
    PixPatientNonDinsanceableFields.add("Sex");
    PixPatientNonDinsanceableFields.add("SsnNumber");
  }

  /**
   * Stores the inputs and resolves the link domain at once, so this dereferences the device's pix
   * extension during construction.
   */
  public MatchAndLink(PixPatientDto newPatient, PatientID newPatientID, HL7Device deviceConfig, ArchiveLogMessage logMessage, boolean isUpdate, boolean noMatch) {
    super();
    _newPatient = newPatient;
    _newPatientID = newPatientID;
    _deviceConfig = deviceConfig;
    _logMessage = logMessage;
    is_update = isUpdate;
    no_match = noMatch;
    LINK_DOMAIN_PK = _deviceConfig.getPixExtension().getPixLinkDomainTranslated();

  }

  @Override
  public MatchingPatients execute() throws ApplicationException {

    try {

      // Both thresholds are configuration strings, and a non-numeric value throws
      // NumberFormatException, which the final catch wraps in an ApplicationException. The lower
      // one is the identity threshold and the upper one the similar threshold, because a smaller
      // distance means a closer patient.
      double identityThreshold = Double.parseDouble(_deviceConfig.getPixExtension().getPixLowerTreshold());
      double similarThreshold = Double.parseDouble(_deviceConfig.getPixExtension().getPixUpperTreshold());

      _logMessage.addInfo("[PIX] MatchAndLink: **MATCH and LINK process");
      
      // A negative threshold turns matching off for this call. The flow then takes the no-search
      // branch and the link steps for an unmatched patient.
      if( identityThreshold < 0 || similarThreshold < 0){
        _logMessage.addInfo("[PIX] MatchAndLink: identityThreshold or similarThreshold negative, NO MATCH.");
        no_match = true;
      }
      
      // Maps each matching ID name to its weight string. When two entries share a name, the later
      // entry wins.
      Properties matchingIDsProperties = new Properties();
      PixMatching matchingIDs[] = _deviceConfig.getPixExtension().getPixMatchingListIDs();

      for (int i = 0; i < matchingIDs.length; i++) {
        matchingIDsProperties.setProperty(matchingIDs[i].getCN(), matchingIDs[i].getPixMatchingValue());
      }

      Properties matchingAttributesProperties = new Properties();
      PixMatching matchingAttributes[] = _deviceConfig.getPixExtension().getPixMatchingListAttributes();

      for (int i = 0; i < matchingAttributes.length; i++) {
        matchingAttributesProperties.setProperty(matchingAttributes[i].getCN(), matchingAttributes[i].getPixMatchingValue());
      }

      // Returns null when neither a single field nor a pair of fields has weights reaching the
      // similar threshold. That case forces the unfiltered search below.
      PreMatchFields prematch = retrievePreMatchFields(_newPatient, matchingIDsProperties, matchingAttributesProperties, similarThreshold);

      MatchSearchResult matchresult = null;
      
      String linkgroupIDbeforeMatching = null;
      String linkgroupIDafterMatching = null;
      boolean linkgroupChanged = false;

      PixPatientDto[] similars = null;
      Double[] scores = null;

      // Without pre-match fields, one unfiltered search runs over all dominant patients. With
      // them, one filtered query runs per field, attributes first and then IDs.
      if (prematch == null && ! no_match) {
        _logMessage.addInfo("[PIX] MatchAndLink: **MATCH and LINK process: Pre-matching not possible. Match-And-Link could be slow.");
        matchresult = searchPatients(_newPatient, _newPatientID, 
                                     null, null, null, null, null,
                                     matchingIDsProperties, 
                                     matchingAttributesProperties, 
                                     identityThreshold, similarThreshold);
      }else if (! no_match){

        _logMessage.addInfo("[PIX] MatchAndLink: **MATCH and LINK process: Pre-matching with properties:");

        Iterator<Pair> i = prematch.getAttributes().iterator();

        while (i.hasNext()) {
          Pair att = i.next();
          // A null value cannot filter the query, so that field is logged and skipped.
          if (att.getTwo() == null) {
            _logMessage.addInfo(((String) att.getOne()) + " (value:null, no search performed)");
            continue;
          } else {
            _logMessage.addInfo(((String) att.getOne()) + " (value:" + att.getTwo() + ")");
          }

          // Passing the similars collected so far lets searchPatients skip patients already
          // listed, so the merged similar vector holds each PK only once across queries.
          MatchSearchResult temp = searchPatients(_newPatient, _newPatientID, 
                                                  (matchresult != null ? matchresult.getSimilarVector() : null), 
                                                  null, null, (String) att.getOne(),
                                                  att.getTwo(), matchingIDsProperties, 
                                                  matchingAttributesProperties, 
                                                  identityThreshold, similarThreshold);
          // Timings, iteration counts and distances are summed over the queries, while found and
          // the matching patient come from the latest query. The loop stops at the first query
          // that finds a match.
          if (matchresult == null) {
            matchresult = temp;
          } else {
            matchresult.setExecuteQueryMillis(matchresult.getExecuteQueryMillis() + temp.getExecuteQueryMillis());
            matchresult.setFetchMillis(matchresult.getFetchMillis() + temp.getFetchMillis());
            matchresult.setFound(temp.isFound());
            matchresult.setMatchingPatient(temp.getMatchingPatient());
            matchresult.setMatchingPatientID(temp.getMatchingPatientID());
            matchresult.setMatchMillis(matchresult.getMatchMillis() + temp.getMatchMillis());
            matchresult.setNrIterations(matchresult.getNrIterations() + temp.getNrIterations());
            matchresult.setTotalDistance(matchresult.getTotalDistance() + temp.getTotalDistance());
            matchresult.getSimilarVector().addAll(temp.getSimilarVector());
          }
          if (matchresult.isFound()) {
            break;
          }
        }

        if (matchresult == null || (!matchresult.isFound())) {
          //No match by attributes, search by ID, executing a separate query per single ID
          Iterator<Pair> i1 = prematch.getIDs().iterator();
          // Results are merged as in the attribute loop: times are summed, found and the matching
          // patient are replaced by the latest query, and the loop stops early on a match.
          while (i1.hasNext()) {
            Pair id = i1.next();
            if (id.getTwo() != null) {
              _logMessage.addInfo(((String) id.getOne()) + " (value:" + id.getTwo() + ")");            
              MatchSearchResult temp = searchPatients(_newPatient, _newPatientID, 
                                                      (matchresult != null ? matchresult.getSimilarVector(): null), 
                                                      (String) id.getOne(),
                                                      id.getTwo(), null, null, matchingIDsProperties, 
                                                      matchingAttributesProperties, 
                                                      identityThreshold, similarThreshold);
              if (matchresult == null) {
                matchresult = temp;
              } else {
                matchresult.setExecuteQueryMillis(matchresult.getExecuteQueryMillis() + temp.getExecuteQueryMillis());
                matchresult.setFetchMillis(matchresult.getFetchMillis() + temp.getFetchMillis());
                matchresult.setFound(temp.isFound());
                matchresult.setMatchingPatient(temp.getMatchingPatient());
                matchresult.setMatchingPatientID(temp.getMatchingPatientID());
                matchresult.setMatchMillis(matchresult.getMatchMillis() + temp.getMatchMillis());
                matchresult.setNrIterations(matchresult.getNrIterations() + temp.getNrIterations());
                matchresult.setTotalDistance(matchresult.getTotalDistance() + temp.getTotalDistance());
                matchresult.getSimilarVector().addAll(temp.getSimilarVector());
              }
              if (matchresult.isFound()) {
                break;
              }
            }else{
              _logMessage.addInfo(((String) id.getOne()) + " (value:null, no search performed)");     
            }
          }
        }
        
        //All pre-matching fields are null, no search was performed.
        if(matchresult == null) {
          _logMessage.addInfo("Fields used for pre-matching are both null. Patient cannot be identical or similar to anyone.");
          // Builds a not-found result with zero counts and timings, so the statistics and link
          // steps below still have a result object to read.
          matchresult = new MatchSearchResult();
          matchresult.setFound(false);
          matchresult.setExecuteQueryMillis(0);
          matchresult.setNrIterations(0);
          matchresult.setFetchMillis(0);
          matchresult.setMatchMillis(0);
          matchresult.setTotalDistance(0);
        }

        StringBuffer b = new StringBuffer();

        b.append("\n[PIX] MatchAndLink: IDs used for matching:\n");

        Enumeration e = matchingIDsProperties.keys();
        while (e.hasMoreElements()) {
          String idName = ((String) e.nextElement());
          String idWeight = (String) matchingIDsProperties.getProperty(idName);

          // Only the exact string "0" is left out of the log, so a weight written as "0.0" is
          // still listed.
          if (!idWeight.equals("0")) {
            b.append("[PIX] MatchAndLink: " + idName + ":" + idWeight + "\n");
          }
        }

        b.append("\n[PIX] MatchAndLink: Patient Parameters used for matching:\n");

        Enumeration e1 = matchingAttributesProperties.keys();

        while (e1.hasMoreElements()) {
          String pName = (String) e1.nextElement();
          String pWeight = (String) matchingAttributesProperties.getProperty(pName);

          if (!pWeight.equals("0")) {
            b.append(pName + ":" + pWeight + "\n");
          }
        }
        _logMessage.addInfo(b.toString());
      }else{
        _logMessage.addInfo("NoMarching Performed (noMatch is true).");
        // Builds the same empty not-found result as above, so the link steps treat the patient as
        // unmatched.
        matchresult = new MatchSearchResult();
        matchresult.setFound(false);
        matchresult.setExecuteQueryMillis(0);
        matchresult.setNrIterations(0);
        matchresult.setFetchMillis(0);
        matchresult.setMatchMillis(0);
        matchresult.setTotalDistance(0);
      }

      // Statistics are logged only when searches could have run.
      if( ! no_match){
        StringBuffer b = new StringBuffer();

        b.append("\n[PIX] MatchAndLink: Matching Process Statistics:");
        b.append("\n[PIX] MatchAndLink: Identity Threshold:" + identityThreshold);
        b.append("\n[PIX] MatchAndLink: Possible Duplicate Threshold:" + similarThreshold);    
        b.append("\n[PIX] MatchAndLink: Found a matching patient:" + matchresult.isFound());
        b.append("\n[PIX] MatchAndLink: # similar patients found:" + matchresult.getSimilarVector().size());
        b.append("\n[PIX] MatchAndLink: # iterations matching algorithm:" + matchresult.getNrIterations());
        b.append("\n[PIX] MatchAndLink: time for executing the query (ms):" + matchresult.getExecuteQueryMillis());
        b.append("\n[PIX] MatchAndLink: total time for fetching the next element (ms):" + matchresult.getFetchMillis());
        b.append("\n[PIX] MatchAndLink: total time spent by matcher.match (ms):" + matchresult.getMatchMillis());
        b.append("\n[PIX] MatchAndLink: average distance:" + ((double) matchresult.getTotalDistance() / (double) matchresult.getNrIterations()));
        _logMessage.addInfo(b.toString());
      }

      //No matching patient found
      if (matchresult.getMatchingPatient() == null) {

        //if update
        if (is_update && ! no_match) {
          
          //update with matching enabled, but no matching patient found
          _logMessage.addInfo("[PIX] MatchAndLink: **MATCH and LINK process:No Matching Patients Found.");
          
          // Check if the updated patient was already alone
          
          //retrieving all pks form the pix table with the same linkID  
          String old_linkID = CommonUtils.extractLinkID(_newPatient.getPix(), LINK_DOMAIN_PK);
          // Lists every pix entry in the updated patient's current link group, found through its
          // link ID in the link domain.
          ArrayList patient_IDs_in_link_group = new RetrievePixs(null, old_linkID, LINK_DOMAIN_PK, _logMessage).execute();
          int nr_patient_in_link_group = patient_IDs_in_link_group.size();
          
          // A group of one means the patient was alone. Nothing changes then: both returned link
          // IDs stay null and linkgroupChanged stays false.
          if(nr_patient_in_link_group > 1){
            _logMessage.addInfo("[PIX] MatchAndLink: Updated patient was already inside a link group with more than one person. Check if update broke the link");

            //retrieving all the pks from the link group, except the updated patient.
            String[] patient_pks_of_link_group = new String[nr_patient_in_link_group - 1];
            // Fills one slot for each group member whose patient PK differs from the updated
            // patient. The array was sized as the group count minus the updated patient's own
            // entry.
            int i = 0;
            Iterator iter = patient_IDs_in_link_group.iterator();
            while (iter.hasNext()) {
              PixDto element = (PixDto) iter.next();
              if (!element.getPatientPK().equals(_newPatient.getPk())) {
                patient_pks_of_link_group[i] = element.getPatientPK();
                i++;
              }
            }

            //retrieving patient objects from the pks            
            ArrayList<PixPatientDto> patients_from_link_group = new RetrievePatients(patient_pks_of_link_group, true, _logMessage).execute();

            // Uses the same weights and similar threshold as searchPatients, so these distances
            // compare directly against the identity threshold.
            PatientMatching matcher = new TMedPatientMatching1(matchingIDsProperties, matchingAttributesProperties, similarThreshold);
            boolean found_matched_in_link_group = false;

            //checking the found patients. If one or more is a match, deduct that the updated didn't broke the link.

            iter = patients_from_link_group.iterator();
            while (iter.hasNext()) {
              PixPatientDto element = (PixPatientDto) iter.next();
              double distance = matcher.match(_newPatient, element, null);
              _logMessage.addFine("[PIX] MatchAndLink: Checking:" + element.getPk() + " dist:" + distance);
              // The link holds if at least one other member is still within the identity
              // threshold. For example, with identity 0.2, distances 0.35 and 0.15 set found,
              // while 0.35 alone does not.
              if (distance <= identityThreshold && !_newPatient.getPk().equals(element.getPk())) {
                found_matched_in_link_group = true;
              }
            }
            if ( ! found_matched_in_link_group){
              
              _logMessage.addInfo("[PIX] MatchAndLink: Update broke the link. Remove the patient from the link group.");
              
              // The patient's own link entry moves to a fresh GUID, so the patient starts a new
              // group.
              PixDto to_update = CommonUtils.extractPixLinkID(_newPatient, LINK_DOMAIN_PK);
              if(to_update == null){
                throw new Exception("[PIX] MatchAndLink: Link Group ID null.");
              }
              
              ArrayList<PixDto> to_update_list = new ArrayList<PixDto>();
              
              String newLinkId = Utilities.generateGUID(new Object());
              to_update.setPatientID(newLinkId);
              to_update_list.add(to_update);
              
              //Search for is_same patients
              String[] samesPKs = new RetrieveDelaredSame(_newPatient.getPk(), _logMessage).execute();
              ArrayList<PixPatientDto> sames = new RetrievePatients(samesPKs, true, _logMessage).execute();
              
              iter = sames.iterator();
              while(iter.hasNext()){
                PixPatientDto same = (PixPatientDto) iter.next();
                PixDto same_to_update = CommonUtils.extractPixLinkID(same, LINK_DOMAIN_PK);

                if(same_to_update != null){
                    same_to_update.setPatientID(newLinkId);
                    to_update_list.add(same_to_update);
                }
              }  
              
              // Writes all moved entries in one call, then recalculates the dominant of the new
              // group.
              new UpdatePixs(to_update_list, _deviceConfig, _logMessage).execute();
              new SetDominantInLinkGroup(newLinkId, _deviceConfig, _logMessage).execute();
              
             //recalculate the dominant of the old link list.
              linkgroupIDbeforeMatching = old_linkID;
              // The old group lost a member, so its dominant is recalculated. The PK returned is
              // then looked up among the remaining members loaded above; if it is not among them,
              // no similar is added.
              String dominantPk = new SetDominantInLinkGroup(old_linkID, _deviceConfig, _logMessage).execute();
              PixPatientDto dominant = null;
              
              iter = patients_from_link_group.iterator();
              while (iter.hasNext()) {
                PixPatientDto element = (PixPatientDto) iter.next();
                if(element.getPk().equals(dominantPk)){
                  dominant = element;
                  break;
                }
              }
              
              if(dominant != null){

                double distance = matcher.match(_newPatient, dominant, null);

                boolean already_declared_different = new CheckDeclaredDifferent(_newPatient.getPk(), dominant.getPk(), _logMessage).execute();
                boolean already_declared_same = new CheckDeclaredSame(_newPatient.getPk(), dominant.getPk(), _logMessage).execute();

                // The old dominant is reported as a similar only inside the band from the identity
                // threshold (inclusive) to the similar threshold (exclusive), and only when no
                // declaration exists. For example, with identity 0.2 and similar 0.5, a distance
                // of 0.3 adds it and 0.5 does not.
                if (distance >= identityThreshold && distance < similarThreshold && !already_declared_different && !already_declared_same) {
                  matchresult.getSimilarVector().add(new Pair(dominant, new Double(distance)));
                  _logMessage.addInfo("[PIX] MatchAndLink: added Similar:" + dominant.getPk() + " distance:" + distance);
                } 
              }
              
              // Reports the move from the old group to the new one.
              linkgroupIDafterMatching = newLinkId;
              linkgroupChanged = true;

            }else{
              // At least one member still matches, so the group stays and only its dominant may
              // change. The before ID stays null and the after ID is the unchanged group.
              _logMessage.addInfo("[PIX] MatchAndLink: Update didn't break the link. Just recalculate the dominant in the group.");
              new SetDominantInLinkGroup(old_linkID, _deviceConfig, _logMessage).execute();
              linkgroupIDbeforeMatching = null;
              linkgroupIDafterMatching = old_linkID;
              
              linkgroupChanged = false;
            }
          }

        }else if(is_update && no_match){
          
          _logMessage.addInfo("[PIX] MatchAndLink: **MATCH and LINK process: Do Nothing on Update (just recalculate dominant). (noMatch)");
          
          // Only the current group's dominant is recalculated. Link entries stay as they are, and
          // both returned link IDs stay null.
          String old_linkID = CommonUtils.extractLinkID(_newPatient.getPix(), LINK_DOMAIN_PK);
          new SetDominantInLinkGroup(old_linkID, _deviceConfig, _logMessage).execute();
          linkgroupChanged = false;
          
        }else {
          
          _logMessage.addInfo("[PIX] MatchAndLink: **MATCH and LINK process:No Matching Patients Found. Create a new Link Group.");

          //if NOT update, we don't have to check if he was previously alone
          //create a pix record for this LINKAPP only
          
          //generating a new PatientID
          PatientID to_insert = new PatientID();
          
          // The new link entry lives in the link domain. The domain PK is also used as its
          // universal ID of type ISO, and a fresh GUID becomes the group ID.
          to_insert.setDomainPk(LINK_DOMAIN_PK);
          to_insert.setDomainUniversalId(LINK_DOMAIN_PK);
          to_insert.setDomainUniversalIdType("ISO");
          to_insert.setId(Utilities.generateGUID(new Object()));
          to_insert.setIdType(IdentifierType_0203.TEMPORARY_LIVING_SUBJECT_NUMBER);
          
          // Inserting this entry for the patient creates a group of one. Only the after ID is
          // reported.
          new InsertPixs(_newPatient.getPk(), new PatientID[]{to_insert}, _deviceConfig, _logMessage).execute();
          linkgroupIDbeforeMatching = null;
          linkgroupIDafterMatching = to_insert.getId();
          
          linkgroupChanged = true;
          
        }

      } else {

        _logMessage.addInfo("[PIX] MatchAndLink: **MATCH and LINK process:Matching Patient Found.");
        _logMessage.addFine(matchresult.getMatchingPatient().toStringDto(true, true));
        
        // The matched patient's link ID in the link domain names the group the incoming patient
        // joins.
        String linkID = CommonUtils.extractLinkID(matchresult.getMatchingPatient().getPix(), LINK_DOMAIN_PK);

        //update link group
        if (is_update) {
          
          // An update must already carry a link entry in the link domain. Without one, the process
          // aborts through the catch with an ApplicationException.
          PixDto to_update = CommonUtils.extractPixLinkID(_newPatient, LINK_DOMAIN_PK);
          
          if(to_update == null){
            throw new Exception("[PIX] MatchAndLink: Link Group ID null.");
          }
          
          String old_linkID = to_update.getPatientID();

          //if the current linkID and the new linkID are different, move the current patient
          //to the new link group of the mathching patient.
          if (!old_linkID.equals(linkID)) {
            
            // Moves the patient's link entry, and those of its declared-same patients, into the
            // matched group. This mirrors the broken-link case but uses the existing group ID
            // instead of a new GUID.
            ArrayList<PixDto> to_update_list = new ArrayList<PixDto>();
            to_update.setPatientID(linkID);
            to_update_list.add(to_update);
            
            String[] samesPKs = new RetrieveDelaredSame(_newPatient.getPk(), _logMessage).execute();
            ArrayList<PixPatientDto> sames = new RetrievePatients(samesPKs, true, _logMessage).execute();
            
            Iterator iterator = sames.iterator();
            while(iterator.hasNext()){

              PixPatientDto same = (PixPatientDto) iterator.next(); 
              PixDto same_to_update = CommonUtils.extractPixLinkID(same, LINK_DOMAIN_PK);
            
              if(same_to_update != null){
                same_to_update.setPatientID(linkID);
                to_update_list.add(same_to_update);
              }
            }
            
            new UpdatePixs(to_update_list, _deviceConfig, _logMessage).execute();
            
            linkgroupIDbeforeMatching = old_linkID;
            //recalculate the dominant of the old link list.
            new SetDominantInLinkGroup(old_linkID, _deviceConfig, _logMessage).execute();

          }

          //recalculating the dominant of the link list
          //it is executed even if there is no change in the link list
          //since the dominant could have changed
          new SetDominantInLinkGroup(linkID, _deviceConfig, _logMessage).execute();

          // The before ID is null when the patient was already in the matched group.
          // linkgroupChanged is true in either case.
          linkgroupIDbeforeMatching = (old_linkID.equals(linkID) ? null : old_linkID);
          linkgroupIDafterMatching = linkID;
          
          linkgroupChanged = true;
          
        } else {

          // A new patient gets a link entry carrying the matched group's ID. It is built like the
          // new-group entry, but without a GUID.
          PatientID to_insert = new PatientID();
          to_insert.setDomainPk(LINK_DOMAIN_PK);
          to_insert.setDomainUniversalId(LINK_DOMAIN_PK);
          to_insert.setDomainUniversalIdType("ISO");
          to_insert.setId(linkID);
          to_insert.setIdType(IdentifierType_0203.TEMPORARY_LIVING_SUBJECT_NUMBER);
          
          new InsertPixs(_newPatient.getPk(), new PatientID[]{to_insert}, _deviceConfig, _logMessage).execute();
          
          //recalculating the dominant of the link list
          new SetDominantInLinkGroup(linkID, _deviceConfig, _logMessage).execute();

          linkgroupIDbeforeMatching = null;
          linkgroupIDafterMatching = linkID;
          
          linkgroupChanged = true;
          
        }
      }
      
      // Unpacks the similar pairs into parallel arrays, so similars[k] is the patient and
      // scores[k] its distance.
      similars = new PixPatientDto[matchresult.getSimilarVector().size()];
      scores = new Double[matchresult.getSimilarVector().size()];

      int j = 0;
      Iterator<Pair> iter = matchresult.getSimilarVector().iterator();
      while (iter.hasNext()) {
        Pair similar = iter.next();
        similars[j] = (PixPatientDto) similar.getOne();
        scores[j] = (Double) similar.getTwo();
        j++;
      }

      // When no matching patient score was set, -1 is returned as the score.
      double score = (matchresult.getMatchingPatientScore() != null ? matchresult.getMatchingPatientScore().doubleValue() : -1);

      return new MatchingPatients(matchresult.getMatchingPatient(), matchresult.getMatchingPatientID(), linkgroupIDbeforeMatching, linkgroupIDafterMatching, LINK_DOMAIN_PK, linkgroupChanged, score, similars, scores, identityThreshold, similarThreshold);

    } catch (Exception e) {
      // Every failure, including the link ID checks above, is printed, logged and rethrown as an
      // ApplicationException that keeps the original stack trace.
      e.printStackTrace();
      _logMessage.addError("[PIX] MatchAndLink: Error in MatchAndLink ...", e);
      ApplicationException eb = new ApplicationException(e);
      eb.setStackTrace(e.getStackTrace());
      throw eb;
    }
  }
 
  /**
   * Runs one query over dominant patients and scores each row against the incoming patient until a
   * row qualifies as a match. The query can be narrowed by one attribute or by one identifier. The
   * ID filter applies only when both id_to_match and its value are non-null. The attribute filter
   * applies only when property_to_match is set and the incoming patient has a value in that field.
   * The result holds the match with its primary ID and score, the new similars and this query's
   * counts and timings.
   */
  private MatchSearchResult searchPatients(PixPatientDto incoming, PatientID incomingID, 
                                           Vector<Pair> similarsAlreadyFound,
                                           String id_to_match, Object id_to_match_value, 
                                           String property_to_match, Object property_to_match_value,
                                           Properties matchingIds, Properties matchingProperties, 
                                           double identicalThrsld, double similarThrsld) throws Exception {

    DtoConnect conn = new DtoConnect();

    PixPatientDto matching = null;
    PatientID matchingPrimaryID = null;

    MatchSearchResult matchresult = new MatchSearchResult();

    conn.create(2);

    Filter result = new Filter();
    result.setStopJdbcRow(10000000);
    result.setFetchDTORows(10000);

    PixPatientDtoHandle handle = new PixPatientDtoHandle();
    // Only the dominant flag and the fields used for matching are returned
    setTmpReturnFields(handle, matchingProperties);

    FilterElement el = result.createFetchResultAndRelation(handle);

    //only dominant patients are searched
    el.createANDFilterGroup(new FilterValue(48, "=", new Boolean(true)));

    // create a filter for the property
    if (property_to_match != null) {
      // The attribute name is resolved by reflection to a static int field index on PixPatientDto.
      // An unknown name throws and aborts the whole match through execute's catch.
      int field = (new Integer(PixPatientDto.class.getField(property_to_match).getInt(null))).intValue();
      if (incoming.getValue(field) != null) {
        // Dates match by calendar day in the default time zone. from is midnight of that day, and
        // to adds 86,399,000 ms, so a value at 15:30 gives the range 00:00:00.000 to 23:59:59.000
        // of the same day.
        if (property_to_match_value instanceof Date) {
          GregorianCalendar from = new GregorianCalendar();
          from.setTime((Date) property_to_match_value);
          from.set(GregorianCalendar.HOUR_OF_DAY, 0);
          from.set(GregorianCalendar.MINUTE, 0);
          from.set(GregorianCalendar.SECOND, 0);
          from.set(GregorianCalendar.MILLISECOND, 0);

          el.createANDFilterGroup(new FilterValue(field, ">=", from.getTime()));

          Date to = new Date(from.getTime().getTime() + (60 * 60 * 24 * 1000 - 1000));

          el.createANDFilterGroup(new FilterValue(field, "<=", to));
        } else {
          el.createANDFilterGroup(new FilterValue(field, "=", property_to_match_value));
        }
      }
    }

    // Joins each patient to its pix entries, and those to their identity domains. The ID filter
    // below applies to the pix join el1.
    FilterElement el1 = result.createFetchResultAndRelationJoin(el, new PixDtoHandle());
    result.createFetchResultAndRelationJoin(el1, new IdentityDomainDtoHandle());

    if (id_to_match != null && id_to_match_value != null) {

      Class identifiers = IdentifierType_0203.class;
      // The ID name is resolved to the IdentifierType_0203 constant of the same name. An unknown
      // name throws.
      String IDTypeValue = (String) identifiers.getField(id_to_match).get(null);

      // filter on the ID value and its identifier type
      el1.createANDFilterGroup(new FilterValue(3, "=", id_to_match_value));
      el1.createANDFilterGroup(new FilterValue(4, "=", IDTypeValue));
    }

    PixPatientDto existent = null;

    PatientMatching matcher = new TMedPatientMatching1(matchingIds, matchingProperties, similarThrsld);

    int nr_iterations = 0;
    double distances_sum = 0.0;

    long millis = System.currentTimeMillis();

    // Only the creation of the fetcher is timed as query execution. Row fetching is timed
    // separately in the loop.
    DtoSqlFetcher fetcher = new DtoSqlFetcher(conn, result);

    matchresult.setExecuteQueryMillis(System.currentTimeMillis() - millis);

    long tot_next = 0;
    long tot_next_before = System.currentTimeMillis();

    long tot_match = 0;
    long tot_match_before = 0;
    int tot_match_iterations = 0;

    // The loop ends at the last row, or as soon as a match is set. The time of the final fetch
    // call is never added to tot_next.
    while ((existent = (PixPatientDto) fetcher.next()) != null && matchresult.isFound() == false) {
      nr_iterations++;

      // tot_next accumulates the time from the end of the previous iteration, or from before the
      // loop, to the start of this one, which covers the fetch.
      tot_next = tot_next + (System.currentTimeMillis() - tot_next_before);

      // Retrieve the patient associated with the ID to match field if
      // necessary
      if (id_to_match != null) {
        // For an ID search, each fetched row is replaced by a full reload of the patient by PK
        // before it is scored.
        existent = new RetrievePatient(existent.getPk(), true, _logMessage).execute();
      }

      // The incoming patient itself and non-dominant rows are not scored and add nothing to the
      // match time, but they still count as iterations.
      if (existent.getPk().equals(incoming.getPk()) == false && existent.isDominantBooleanValue()) {
        tot_match_before = System.currentTimeMillis();

        StringBuffer logDistance = new StringBuffer();
        double distance = matcher.match(existent, incoming, logDistance);

        tot_match = tot_match + (System.currentTimeMillis() - tot_match_before);
        tot_match_iterations++;
        distances_sum += distance;

        PatientID[] existentIDs = CommonUtils.mapPixDtos2PatientIDs(existent.getPix());

        _logMessage.addFinest("[PIX] MatchAndLink: distance (" + incoming.getPk() + "," + existent.getPk()
                + "):" + distance);
        _logMessage.addFinest("[PIX] MatchAndLink: distance Log:");
        _logMessage.addFinest(logDistance.toString());

        // matching_found starts true. Each rejection reason below clears it, as does a distance
        // beyond the identity threshold.
        boolean matching_found = true;

        boolean already_linked = false;
        boolean already_one_of_same_domain = false;
        boolean already_declared_different = false;
        boolean already_declared_same = false;

        // The candidate's link ID in the link domain names the group whose members are checked
        // below.
        String matching_patient_linkID = CommonUtils.extractLinkID(existent.getPix(), LINK_DOMAIN_PK);

        // Declaration and link group checks run only for candidates within the similar threshold,
        // because candidates farther away can be neither a match nor a similar.
        if (distance <= similarThrsld) {

          already_declared_different = new CheckDeclaredDifferent(existent.getPk(), incoming.getPk(), _logMessage).execute();
          already_declared_same = new CheckDeclaredSame(existent.getPk(), incoming.getPk(), _logMessage).execute();

          ArrayList<PixDto> pixs_in_link_group = new RetrievePixsInLinkGroup(matching_patient_linkID, LINK_DOMAIN_PK, _logMessage).execute();

          //Check if the incoming patient is already in the link group, or a patient of his domain is
          if (pixs_in_link_group.size() > 1) {
            // Groups with a single entry are not inspected. In larger groups, every entry is
            // compared with the incoming ID, both for the same ID and for the same domain.
            Iterator iterator = pixs_in_link_group.iterator();
            while (iterator.hasNext()) {
              PixDto pix_in_link_group = (PixDto) iterator.next();
              PatientID linked_patient_id = CommonUtils.mapPixDto2PatientID(pix_in_link_group);
              if (CommonUtils.sameID(linked_patient_id, incomingID)) {
                already_linked = true;
              }
              if (CommonUtils.sameDomain(linked_patient_id, incomingID)) {
                already_one_of_same_domain = true;
              }
            }
          }
        }

        if (distance <= identicalThrsld) {

          // A candidate within the identity threshold is rejected for the first reason that
          // applies, in this order: already linked, declared different, declared same, candidate
          // has an ID in the incoming domain, group has a member of the incoming domain.
          if (already_linked) {
            _logMessage.addInfo("[PIX] MatchAndLink: Found Matching Patient. Not Linked because already Linked. PatPK:" + existent.getPk());
            matching_found = false;
          } else if (already_declared_different) {
            _logMessage.addInfo("[PIX] MatchAndLink: Found Matching Patient. Not Linked because in the Declared Different table. PatPK:" + existent.getPk());
            matching_found = false;
          } else if (already_declared_same) {
            _logMessage.addInfo("[PIX] MatchAndLink: Found Matching Patient. Not Linked because in the Declared Same table. PatPK:" + existent.getPk());
            matching_found = false;
          } else if (CommonUtils.containsDomain(existentIDs, incomingID)) {
            _logMessage.addInfo("[PIX] MatchAndLink: Found Matching Patient. Not Linked because from the same Domain. PatPK:" + existent.getPk());
            //already link of the same domain, not entitled to link
            matching_found = false;
          } else if (already_one_of_same_domain) {
            _logMessage.addInfo("[PIX] MatchAndLink: Found Matching Patient. Not Linked because one of his linked patients is from the same Domain. PatPK:" + existent.getPk());
            matching_found = false;
          }

          if (matching_found) {
            // On a match, the candidate's IDs are reordered by the main identifier type from the
            // device configuration, and the first one becomes the matching patient ID. The
            // distance becomes the score.
            String mainIdType = new GetMainIdentifierType(_deviceConfig, _logMessage).execute();

            matchresult.setFound(true);
            matchresult.setMatchingPatient(existent);
            existentIDs = new CommonUtils().reorganizeIdentifiers(existentIDs, mainIdType);
            matchresult.setMatchingPatientID(existentIDs[0]);
            matchresult.setMatchingPatientScore(distance);
          }
        } else {
          matching_found = false;
        }

        //if not found matching, check if we have at least to consider it as similar
        if (!matching_found && distance <= similarThrsld && !already_declared_different
                && !already_declared_same && !already_linked) {
          // Reached by any candidate that is not a match but is within the similar threshold and
          // not declared different, declared same or already linked. For example, a same-domain
          // rejection at distance 0.1 is listed as a similar.
          matchresult.setFound(false);

          // Duplicates are detected by patient PK, checked only against similars from earlier
          // queries.
          boolean similarAlreadyFound = false;
          //Check if the current similar has already been found by looking
          //to the previous similars
          if (similarsAlreadyFound != null) {
            Iterator iter = similarsAlreadyFound.iterator();
            while (iter.hasNext()) {
              Pair element = (Pair) iter.next();
              if (((PixPatientDto) element.getOne()).getPk().equals(existent.getPk())) {
                similarAlreadyFound = true;
                break;
              }
            }
          }
          if (!similarAlreadyFound) {
            matchresult.getSimilarVector().add(new Pair(existent, new Double(distance)));
            _logMessage.addInfo("[PIX] MatchAndLink: added Similar:" + existent.getPk() + " distance:" + distance);
          }
        }
      }
      tot_next_before = System.currentTimeMillis();
    }

    // Stores only this query's totals; execute adds them to the totals of earlier queries.
    matchresult.setNrIterations(nr_iterations);
    matchresult.setFetchMillis(tot_next);
    matchresult.setMatchMillis(tot_match);
    matchresult.setTotalDistance(distances_sum);

    return matchresult;
  }

  /**
   * Builds candidate field sets whose summed weights reach the similar threshold, then picks one
   * to narrow the search. It collects each ID alone, ordered ID pairs, IDs with a listed
   * attribute, listed attributes alone and ordered pairs of listed attributes. A field that
   * reaches the threshold alone is not paired further. Values come from the incoming patient and
   * may be null; execute skips null values. For example, at threshold 0.5, Birthdate 0.3 and Sex
   * 0.25 form a pair at 0.55.
   */
  private PreMatchFields retrievePreMatchFields(PixPatientDto incoming, Properties matchingIds, Properties matchingProperties, double similarThrsld) {

    Vector<PreMatchFields> candidates = new Vector<PreMatchFields>();

    // Check 1) Collect every single ID whose weight reaches the similar threshold.
    Enumeration ids1 = matchingIds.propertyNames();
    boolean found_single_atts_exceeding_threshold = false;
    while (ids1.hasMoreElements()) {
      String id1 = (String) ids1.nextElement();
      // A weight that fails to parse stays at Double.MIN_VALUE, the smallest positive double, so
      // it counts as almost zero.
      double weigth1 = Double.MIN_VALUE;

      try {
        weigth1 = Double.parseDouble((String) matchingIds.getProperty(id1));
      } catch (Exception e) {
      }

      if (weigth1 >= similarThrsld) {       
        String id1TypeValue = null;
        try {
          // If no IdentifierType_0203 constant has this name, the type stays null and the value is
          // looked up with a null type.
          id1TypeValue = (String) ((String) IdentifierType_0203.class.getField(id1).get(null));
        } catch (Exception e) {
        }
        PixDto id1valuepix = CommonUtils.retrieveIdOfType(incoming, id1TypeValue);
        String id1value = (id1valuepix != null ? id1valuepix.getPatientID() : null);
          PreMatchFields candidate1 = new PreMatchFields();
          candidate1.getIDs().add(new Pair(id1, id1value));
          candidates.add(candidate1);
          found_single_atts_exceeding_threshold = true;
        continue;
      }
      // Check 2) Collect every couple of fields whose weights together reach the similar threshold.
      // First part of CHECK 2: couples of IDs, then ID with a non-distanceable attribute
      Enumeration ids2 = matchingIds.propertyNames();
      // Pairs are ordered. Two IDs that each fall short alone but reach the threshold together are
      // added twice, as (a, b) and as (b, a).
      while (ids2.hasMoreElements()) {
        String id2 = (String) ids2.nextElement();
        if (id1.equals(id2)) {
          continue;
        }
        double weigth2 = Double.MIN_VALUE;
        try {
          weigth2 = Double.parseDouble((String) matchingIds.getProperty(id2));
        } catch (Exception e) {
        }

        if (weigth1 + weigth2 >= similarThrsld) {
          //We have a couple exceeding the similarThreshold, retrieve values.
          //Retrieve id1 value
          String id1TypeValue = null;
          try {
            id1TypeValue = (String) ((String) IdentifierType_0203.class.getField(id1).get(null));
          } catch (Exception e) {
          }
          PixDto id1valuepix = CommonUtils.retrieveIdOfType(incoming, id1TypeValue);
          String id1value = (id1valuepix != null ? id1valuepix.getPatientID() : null);
          //Retrieve id2 value
          String id2TypeValue = null;
          try {
            id2TypeValue = (String) ((String) IdentifierType_0203.class.getField(id2).get(null));
          } catch (Exception e) {
          }
          PixDto id2valuepix = CommonUtils.retrieveIdOfType(incoming, id2TypeValue);
          String id2value = (id2valuepix != null ? id2valuepix.getPatientID() : null);
          PreMatchFields candidate2 = new PreMatchFields();
          candidate2.getIDs().add(new Pair(id1, id1value));
          candidate2.getIDs().add(new Pair(id2, id2value));
          candidates.add(candidate2);
        }
      }
      Enumeration props2 = matchingProperties.propertyNames();
      while (props2.hasMoreElements()) {
        String prop2 = (String) props2.nextElement();
        // Only attributes listed in PixPatientNonDinsanceableFields can pair with an ID.
        if (!PixPatientNonDinsanceableFields.contains(prop2)) {
          continue;
        }
        double weigth2 = Double.MIN_VALUE;
        try {
          weigth2 = Double.parseDouble((String) matchingProperties.getProperty(prop2));
        } catch (Exception e) {
        }

        if (weigth1 + weigth2 >= similarThrsld) {
          //We have a couple exceeding the similarThreshold, retrieve values.
          //Retrieve id1 value
          String id1TypeValue = null;
          try {
            id1TypeValue = (String) ((String) IdentifierType_0203.class.getField(id1).get(null));
          } catch (Exception e) {
          }
          PixDto id1valuepix = CommonUtils.retrieveIdOfType(incoming, id1TypeValue);
          String id1value = (id1valuepix != null ? id1valuepix.getPatientID() : null);
          //Retrieve prop2 value
          Integer prop2field = null;
          try {
            prop2field = (new Integer(PixPatientDto.class.getField(prop2).getInt(null)));
          } catch (Exception e) {
          }

          Object propValue = (prop2field != null ? incoming.getValue(prop2field.intValue()) : null);
          PreMatchFields candidate3 = new PreMatchFields();
          candidate3.getIDs().add(new Pair(id1, id1value));
          candidate3.getAttributes().add(new Pair(prop2, propValue));
          candidates.add(candidate3);
        }
      }
    }

    // Applies the same steps to the listed attributes. One that reaches the threshold alone
    // becomes a single; otherwise it pairs with every other listed attribute.
    Enumeration props1 = matchingProperties.propertyNames();
    while (props1.hasMoreElements()) {
      String prop1 = (String) props1.nextElement();
      if (!PixPatientNonDinsanceableFields.contains(prop1)) {
        continue;
      }
      double weigth1 = Double.MIN_VALUE;
      try {
        weigth1 = Double.parseDouble((String) matchingProperties.getProperty(prop1));
      } catch (Exception e) {
      }

      if (weigth1 >= similarThrsld) {
        //Retrieve prop1 value
        Integer prop1field = null;
        try {
          prop1field = (new Integer(PixPatientDto.class.getField(prop1).getInt(null)));
        } catch (Exception e) {
        }
        Object propValue = (prop1field != null ? incoming.getValue(prop1field.intValue()) : null);

        PreMatchFields candidate4 = new PreMatchFields();
        candidate4.getAttributes().add(new Pair(prop1, propValue));

        candidates.add(candidate4);
        found_single_atts_exceeding_threshold = true;

        continue;
      }
      Enumeration props2 = matchingProperties.propertyNames();
      while (props2.hasMoreElements()) {
        String prop2 = (String) props2.nextElement();
        if (prop1.equals(prop2)) {
          continue;
        }
        if (!PixPatientNonDinsanceableFields.contains(prop2)) {
          continue;
        }
        double weigth2 = Double.MIN_VALUE;
        try {
          weigth2 = Double.parseDouble((String) matchingProperties.getProperty(prop2));
        } catch (Exception e) {
        }

        if (weigth1 + weigth2 >= similarThrsld) {
          //We have a couple exceeding the similarThreshold, retrieve values.
          //Retrieve prop1 value
          Integer prop1field = null;
          try {
            prop1field = (new Integer(PixPatientDto.class.getField(prop1).getInt(null)));
          } catch (Exception e) {
          }
          Object propValue = (prop1field != null ? incoming.getValue(prop1field.intValue()) : null);
          //Retrieve prop2 value
          Integer prop2field = null;
          try {
            prop2field = (new Integer(PixPatientDto.class.getField(prop2).getInt(null)));
          } catch (Exception e) {
          }

          Object propValue2 = (prop2field != null ? incoming.getValue(prop2field.intValue()) : null);

          PreMatchFields candidate5 = new PreMatchFields();
          candidate5.getAttributes().add(new Pair(prop1, propValue));
          candidate5.getAttributes().add(new Pair(prop2, propValue2));
          candidates.add(candidate5);
        }
      }
    }
    PreMatchFields partialresult = null;
    PreMatchFields resultSingleNoSex = null;
    PreMatchFields resultSingleSex = null;
    PreMatchFields resultCoupleWithoutSex = null;
    PreMatchFields resultCoupleWithSex = null;

    // Singles are scanned only if any were added. The first single that is not Sex wins at once,
    // while a Sex single is only remembered.
    if (found_single_atts_exceeding_threshold) {
      Iterator iter = candidates.iterator();
      while (iter.hasNext()) {
        partialresult = (PreMatchFields) iter.next();
        if ((partialresult.getAttributes().size() + partialresult.getIDs().size()) == 1) {
          if (partialresult.getAttributes().size() == 1 && ((Pair) partialresult.getAttributes().get(0)).getOne().equals("Sex")) {
            resultSingleSex = partialresult;
          } else {
            resultSingleNoSex = partialresult;
            break;
          }
        }
      }
    }

    // With no suitable single, the first candidate without a Sex attribute is taken and the loop
    // stops. Each Sex-bearing candidate seen before it overwrites resultCoupleWithSex. A non-Sex
    // single would already have been taken above, so this pick is a pair.
    if (resultSingleNoSex == null) {
      Iterator iter = candidates.iterator();
      while (iter.hasNext()) {
        partialresult = (PreMatchFields) iter.next();

        boolean foundsex = false;
        Iterator<Pair> i = partialresult.getAttributes().iterator();
        while (i.hasNext()) {
          if (((Pair) i.next()).getOne().equals("Sex")) {
            foundsex = true;
            break;
          }
        }
        if (!foundsex) {
          resultCoupleWithoutSex = partialresult;
          break;
        } else {
          resultCoupleWithSex = partialresult;
        }
      }
    }

    // Priority order: a single without Sex, then a pair without Sex, then Sex alone, then a pair
    // with Sex. Returns null when nothing reached the threshold.
    if (resultSingleNoSex != null) {
      return resultSingleNoSex;
    } else if (resultCoupleWithoutSex != null) {
      return resultCoupleWithoutSex;
    } else if (resultSingleSex != null) {
      return resultSingleSex;
    } else if (resultCoupleWithSex != null) {
      return resultCoupleWithSex;
    } else {
      return null;
    }
  }

  /**
   * Restricts the columns the query returns to field index 48 plus each matching attribute,
   * resolved by reflection. A name without a matching static field is printed and skipped rather
   * than failing the search.
   */
  private void setTmpReturnFields(PixPatientDtoHandle handle, Properties matchingProperties) {

    try {
      handle.addToTmpReturnFields(48);
    } catch (Exception e2) {
      e2.printStackTrace();
    }

    Enumeration e = matchingProperties.keys();
    while (e.hasMoreElements()) {
      String parameterName = (String) e.nextElement();

      try {
        int field = PixPatientDto.class.getField(parameterName).getInt(null);
        handle.addToTmpReturnFields(field);
      } catch (Exception e1) {
        System.out.println("[PIX] MatchAndLink: Field of PixPatientDto not added to the TmpReturnFields:" + parameterName);
        e1.printStackTrace();
      }
    }

  }
}
