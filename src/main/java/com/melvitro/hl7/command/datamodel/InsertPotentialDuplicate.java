/*
 * Records potential-duplicate links between a newly stored patient and the similar patients a
 * matching step found. execute reads the similars and their scores from MatchingPatients and
 * resolves each similar's link ID in the device's configured link domain. It uses exists to skip
 * pairs already stored. For each new pair it builds a forward and a reverse PotentialDuplicateDto
 * that share score, thresholds, link ID and status, and collects them. The whole list is then
 * written in one insertDuplicates call on a single DtoConnect. The counts of inserted rows and
 * skipped pairs are logged, and null is returned.
 */
package com.melvitro.hl7.command.datamodel;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PotentialDuplicateDto;
import com.melvitro.dto.pix.PotentialDuplicateDtoHandle;
import com.melvitro.hl7.command.HL7CommandInterface;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.matching.MatchingPatients;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class asks for insertion of potential duplicates in the database.
 */
public class InsertPotentialDuplicate implements HL7CommandInterface {

    private PixPatientDto _newPatient = null;
    private MatchingPatients _matchingPatients = null;
    private HL7Device _deviceConfig = null;
    private ArchiveLogMessage _logMessage = null;

    /**
     * Constructor
     * @param newPatient
     * @param matchingPatients
     * @param deviceConfig
     * @param logMessage
     */
    public InsertPotentialDuplicate(PixPatientDto newPatient, MatchingPatients matchingPatients, HL7Device deviceConfig, ArchiveLogMessage logMessage) {
        _newPatient = newPatient;
        _matchingPatients = matchingPatients;
        _deviceConfig = deviceConfig;
        _logMessage = logMessage;
    }

    @Override
    public Object execute() throws ApplicationException {
        try {
            // The link domain key comes from the device's PIX extension configuration and is read
            // once for all similars.
            final String LINK_DOMAIN_PK = _deviceConfig.getPixExtension().getPixLinkDomainTranslated();

            // A null or empty similars array means nothing is checked, inserted or logged.
            if ((_matchingPatients.getSimilars() != null) && (_matchingPatients.getSimilars().length > 0)) {
                ArrayList<PotentialDuplicateDto> similars = new ArrayList();
                int already_existing_duplicates = 0;

                // Scores are read at the same index as similars, so getScores() must hold at least
                // as many entries as getSimilars().
                for (int i = 0; i < _matchingPatients.getSimilars().length; i++) {

                    PixPatientDto similarPatient = _matchingPatients.getSimilars()[i];
                    // The link ID comes from the similar patient's identifiers and is copied onto
                    // both rows of the pair.
                    String linkID = CommonUtils.extractLinkID(similarPatient.getPix(), LINK_DOMAIN_PK);

                    // Only the forward pair (new patient, similar) is checked; when it exists,
                    // neither row is built and the pair is counted as already existing.
                    if (!exists(_newPatient.getPk(), similarPatient.getPk())) {

                        PotentialDuplicateDto duplicate = new PotentialDuplicateDto();
                        /* Patient vs Similar */
                        duplicate.setPatientPK(_newPatient.getPk());
                        duplicate.setPotentialPK(similarPatient.getPk());
                        duplicate.setTargetLinkId(linkID);
                        duplicate.setMatchScore(_matchingPatients.getScores()[i]);
                        // Both rows take the identity threshold as the lower bound and the similar
                        // threshold as the upper bound, boxed as Double, and both start with
                        // status NEW and the current time.
                        duplicate.setLowerThreshold(new Double(_matchingPatients.getIdentityThreshold()));
                        duplicate.setUpperThreshold(new Double(_matchingPatients.getSimilarThreshold()));
                        duplicate.setStatusCode("NEW");
                        duplicate.setCreationTime(new Date());

                        /* Similar vs Patient */
                        PotentialDuplicateDto duplicate_reverse = new PotentialDuplicateDto();
                        duplicate_reverse.setPatientPK(similarPatient.getPk());
                        duplicate_reverse.setPotentialPK(_newPatient.getPk());
                        duplicate_reverse.setTargetLinkId(linkID);
                        duplicate_reverse.setMatchScore(_matchingPatients.getScores()[i]);
                        duplicate_reverse.setLowerThreshold(new Double(_matchingPatients.getIdentityThreshold()));
                        duplicate_reverse.setUpperThreshold(new Double(_matchingPatients.getSimilarThreshold()));
                        duplicate_reverse.setStatusCode("NEW");
                        duplicate_reverse.setCreationTime(new Date());

                        similars.add(duplicate);
                        similars.add(duplicate_reverse);
                    } else {
                        already_existing_duplicates++;
                    }
                }

                // Rows are written in one call after the loop, so a database error here comes only
                // after every exists check has run.
                insertDuplicates(similars);

                // The size counts rows, two per new pair: 3 similars with 1 already stored give 4
                // here and 1 in the skipped count below.
                if (similars.size() > 0) {
                    _logMessage.addInfo("[PIX] InsertPotentialDuplicate: # PotentialDuplicate(s) inserted to Database:" + similars.size());
                }

                if (already_existing_duplicates > 0) {
                    _logMessage.addInfo("[PIX] InsertPotentialDuplicate: # PotentialDuplicate(s) not inserted because already existing:" + already_existing_duplicates);
                }

                Iterator<PotentialDuplicateDto> iter = similars.iterator();
                while (iter.hasNext()) {
                    _logMessage.addFinest(iter.next().toStringDto(true, true));
                }
            }

            return null;
        } catch (Exception e) {
            ApplicationException eb = new ApplicationException(e);
            eb.setStackTrace(e.getStackTrace());
            throw eb;
        }
    }

    /**
     * Returns true when at least one stored row matches pk1 and pk2 in that order. A null key
     * returns false without any query, so such a pair is always treated as new. This helper opens
     * its connection with create(1) and has no catch, so errors propagate unchanged.
     */
    public boolean exists(String pk1, String pk2) throws Exception {

        if (pk1 == null || pk2 == null) {
            return false;
        }

        DtoConnect conn = new DtoConnect();
        try {
            conn.create(1);
            Filter result = new Filter();
            FilterElement el = result.createFetchResultAndRelation(new PotentialDuplicateDtoHandle());
            el.createANDFilterGroup(new FilterValue(1, "=", pk1));
            el.createANDFilterGroup(new FilterValue(2, "=", pk2));

            ArrayList<PotentialDuplicateDto> pd = new DtoSqlFetcher(conn, result).all();

            return ((pd != null) && (pd.size() > 0));
        } finally {
            try {
                conn.remove();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Passes the whole list to DtoConnect.inserts in one call on a single connection and rethrows
     * any failure for execute to wrap.
     */
    public void insertDuplicates(ArrayList duplicates) throws Exception {
        DtoConnect conn = new DtoConnect();

        try {
            conn.create();

            Vector levels = new Vector();
            levels.addElement(new PotentialDuplicateDtoHandle());
            conn.inserts(duplicates, levels);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (conn != null) {
                    conn.remove();
                }
            } catch (Exception e) {
            }
        }
    }
}
