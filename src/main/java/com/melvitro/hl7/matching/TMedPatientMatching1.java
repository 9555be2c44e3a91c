/*
 * Scores how far apart two patient records are, as a weighted percentage for patient matching.
 * match first takes normalized copies of both records, built by cloneAndnormalize over
 * clonePixPatient and cached in static fields shared by every instance under a class lock. It then
 * adds each configured identifier weight when the identifiers differ or are missing, and each
 * configured field weight by how the field values differ, stopping early once the running distance
 * exceeds the tilt threshold. The result is the distance as a percent of the total weight, or
 * Double.MAX_VALUE when tilted or when nothing was weighted. main runs one sample comparison built
 * from two parsed HL7 messages.
 */
package com.melvitro.hl7.matching;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.SegmentFinder;

import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.command.MatchAndLink;
import com.melvitro.hl7.command.base.CommonUtils;
import com.melvitro.hl7.mapping.HL72DTO;
import com.melvitro.hl7.tables.IdentifierType_0203;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.NamingException;

/**
 * Patient matching where the weights of the identifiers and of the
 * parameters are passed in as properties.
 */
public class TMedPatientMatching1 implements PatientMatching {

	/**
	 * Last record passed as the first or second argument, paired with its normalized clone; match
	 * compares by reference, so passing the same object again reuses the clone instead of
	 * rebuilding it. These are static, so the cache is shared by all instances and threads and is
	 * guarded by the class lock in match.
	 */
	private static PixPatientDto last_incoming = null;
	private static PixPatientDto last_incoming_cloned = null;
	private static PixPatientDto last_existent = null;
	private static PixPatientDto last_existent_cloned = null;
	/**
	 * Cache from a parameter name to the field index read by reflection from PixPatientDto, shared
	 * by all instances so each name is looked up once.
	 */
	private static Hashtable<String,Integer> PixPatientDtoFields = new Hashtable<String,Integer>();

	/** Parameters holder */
	private Properties _matchingProperties = new Properties();
	/** Identifiers holder */
	private Properties _matchingIds = new Properties();
	/** Tilt value */
	private double _tiltThreshold = 9.223372036854776E18;

	/**
	 * Keeps the given Properties objects by reference, so later changes the caller makes to them
	 * change how match weighs. Keys of matchingIds name fields of IdentifierType_0203; keys of
	 * matchingProperties name int fields of PixPatientDto; values of both are weights as decimal
	 * strings.
	 */
	public TMedPatientMatching1(Properties matchingIds, Properties matchingProperties, double tiltThreshold) throws IOException, NamingException {
		_matchingProperties = matchingProperties;
		_matchingIds = matchingIds;
		_tiltThreshold = tiltThreshold;
	}

	/**
	 * Returns the weighted distance as a percentage of the summed positive weights, where 0 means
	 * every weighted item agreed. Throws MatchingException when both weight tables are null or
	 * empty, and wraps reflection failures from looking up identifier or field names.
	 */
	@Override
	public double match(PixPatientDto existent, PixPatientDto incoming, StringBuffer log)
			throws MatchingException {
		// check if there is something to match: ids and fields are missing
		if ((_matchingIds == null||_matchingIds.size() == 0)
				&&
				(_matchingProperties == null || _matchingProperties.size() == 0))      	{
			throw new MatchingException("Matching Fields and Ids null or empty!");
		}

		// The log names the incoming key first, then the existing one, the reverse of the argument
		// order.
		if (log != null) log.append("match(" + incoming.getPk() + "," + existent.getPk() + ")\n");


		try {
			// These locals shadow the static fields, so the clones read inside the lock stay in
			// use for this call even if another thread replaces the statics afterwards.
			PixPatientDto last_existent_cloned;
			PixPatientDto last_incoming_cloned;
			synchronized (TMedPatientMatching1.class) {
				// Identity comparison, not equals: a record changed in place between calls keeps
				// the clone made from its earlier contents.
				if (last_existent != existent) {
					last_existent = existent;
					TMedPatientMatching1.last_existent_cloned = cloneAndnormalize(last_existent);
				}
				if (last_incoming != incoming) {
					last_incoming = incoming;
					TMedPatientMatching1.last_incoming_cloned = cloneAndnormalize(last_incoming);
				}
				last_existent_cloned = TMedPatientMatching1.last_existent_cloned;
				last_incoming_cloned = TMedPatientMatching1.last_incoming_cloned;
			}

			double distance = 0;
			double max_distance = 0;


			/*** Check Identifiers ****/
			Enumeration e = _matchingIds.keys();
			// The tilt test runs before each entry, so the weight that pushed the distance over
			// the threshold is already added when the loop stops; the parameter loop below checks
			// the same condition and is skipped entirely once tilted.
			while (e.hasMoreElements() && !(distance > _tiltThreshold)) {
				String IdName = (String) e.nextElement();
				String IdValue = _matchingIds.getProperty(IdName);
				double weigth = 0;
				try {
					// A missing or non-numeric value leaves the weight at 0, and the check below
					// skips every entry whose weight is zero or negative.
					weigth = Double.parseDouble(IdValue);
				}
				catch(Exception ex) {

				}
				// no need to look at the internal structure of the PIX dto as far as we can get the ID and compare them
				if (weigth > 0) {

					// Each counted entry adds its weight to the maximum before comparing, so a
					// match contributes 0 out of that weight.
					max_distance += weigth;

					Class identifiers = IdentifierType_0203.class;
					// The key must name a public static String field of IdentifierType_0203
					// holding the identifier type code; an unknown key raises
					// NoSuchFieldException, which ends the whole match as a MatchingException.
					String IDTypeValue = (String) identifiers.getField(IdName).get(null);

					// Identifiers are read from the original records rather than the normalized
					// clones, which is why the comparison below trims and upper-cases both sides
					// itself.
					PixDto incomingId = CommonUtils.retrieveIdOfType(incoming,IDTypeValue);
					if (incomingId == null || incomingId.getPatientID() == null) {
						distance += weigth;
						if (log != null) log.append("Checking ID:" + IdName + "(weight:" + weigth + "): incoming ID is null, max weight " + "\n");
						continue;
					}

					PixDto existentId = CommonUtils.retrieveIdOfType(existent,IDTypeValue);
					if (existentId == null || existentId.getPatientID() == null) {
						distance += weigth;
						if (log != null) log.append("Checking ID:" + IdName + "(weight:" + weigth + "): existent ID is null, max weight " + "\n");
						continue;
					}

					// Comparison ignores surrounding blanks and letter case, e.g. " ab12" and
					// "AB12" count as identical and add nothing.
					if (!incomingId.getPatientID().trim().toUpperCase().equals(existentId.getPatientID().trim().toUpperCase())) {
						distance += weigth;
						if (log != null) log.append("Checking ID:" + IdName + "(weight:" + weigth + "): IDs are different, max weight " + "\n");
						continue;
					}

					if (log != null) log.append("Checking ID:" + IdName + "(weight:" + weigth + "): IDs are identical, weight 0 " + "\n");

				}
			}

			/*** Check Parameters ****/
			e = _matchingProperties.keys();
			while (e.hasMoreElements() && !(distance > _tiltThreshold)) {
				String parameterName = (String) e.nextElement();
				String parameterValue = _matchingProperties.getProperty(parameterName);
				double weigth = 0;
				try {
					weigth = Double.parseDouble(parameterValue);
				}
				catch(Exception ex) {
				}
				if (weigth > 0) {

					// field index looked up by reflection on PixPatientDto and cached
					Integer field = PixPatientDtoFields.get(parameterName);
					// Only the first call for a name uses reflection; later calls read the cached
					// index.
					if (field == null) {
						try {
							// The key must name a static int field of PixPatientDto whose value is
							// the index passed to getDtoValue.
							field = new Integer(PixPatientDto.class.getField(parameterName).getInt(null));
						} catch (Exception e2) {
						}
						PixPatientDtoFields.put(parameterName,field);
					}

					max_distance += weigth;

					// Values come from the normalized clones, so names and addresses are already
					// trimmed and upper-cased. A field missing on both sides counts as a full
					// mismatch, not as agreement.
					if (last_existent_cloned.getDtoValue(field) == null && last_incoming_cloned.getDtoValue(field) == null) {
						// both null, max dist
						distance += weigth;
						if (log != null) log.append("Checking Parameter:" + parameterName + "(weight:" + weigth + ")["+last_existent_cloned.getDtoValue(field)+"-"+last_incoming_cloned.getDtoValue(field)+"]. Both null, max dist" + "\n");
						continue;
					}

					if ((last_existent_cloned.getDtoValue(field) == null && last_incoming_cloned.getDtoValue(field) != null)
							||
							(last_existent_cloned.getDtoValue(field) != null && last_incoming_cloned.getDtoValue(field) == null)
							) {
						// one not null, the other null, max dist
						distance += weigth;
						if (log != null) log.append("Checking Parameter:" + parameterName + "(weight:" + weigth + ")["+last_existent_cloned.getDtoValue(field)+"-"+last_incoming_cloned.getDtoValue(field)+"]. One is null, max dist" + "\n");
						continue;
					}


					// String checks
					if (last_existent_cloned.getDtoValue(field) instanceof String) {
						// Only the existing value's type is tested; the incoming value is cast to
						// the same type.
						String existentText = (String)last_existent_cloned.getDtoValue(field);
						String incomingText = (String)last_incoming_cloned.getDtoValue(field);
						if (existentText.equals(incomingText)) {
							// equal, dist 0
							if (log != null) log.append("Checking Parameter:" + parameterName + "(weight:" + weigth + ")["+last_existent_cloned.getDtoValue(field)+"-"+last_incoming_cloned.getDtoValue(field)+"]. Equal, dist 0" + "\n");
						} else {
							// different strings, try to calculate the distance
							if (MatchAndLink.PixPatientNonDinsanceableFields.contains(parameterName)) {
								distance += weigth;
								if (log != null) log.append("Checking Parameter:" + parameterName + "(weight:" + weigth + ")["+last_existent_cloned.getDtoValue(field)+"-"+last_incoming_cloned.getDtoValue(field)+"]. Different, max dist" + "\n");

							} else {
								// calculate the distance
								int string_distance = StringDistance.LD((String)last_existent_cloned.getDtoValue(field),(String)last_incoming_cloned.getDtoValue(field));
								// compute the weighted distance
								double weighted_distance = weigth * ((double)string_distance/(Math.max(existentText.length(), incomingText.length())));
								// The weight is scaled by the result of StringDistance.LD over the
								// longer length. For weight 16.1 and strings of lengths 4 and 5, a
								// result of 2 adds 16.1 * 2 / 5 = 6.44. The divisor cannot be zero
								// here, because two empty strings were already handled as equal.
								distance += weighted_distance;
								if (log != null) log.append("Checking Parameter:" + parameterName + "(weight:" + weigth + ")["+last_existent_cloned.getDtoValue(field)+"-"+last_incoming_cloned.getDtoValue(field)+"]. Different, weighted dist:" + weighted_distance + "\n");
							}
						}
					}
					// Date check
					// ATTENTION: we read dates graduated to DAYS, not hours, not seconds!
					if (last_existent_cloned.getDtoValue(field) instanceof Date) {

						// Both dates go through Calendars in the default time zone and locale, so
						// the day boundary depends on the JVM settings.
						Calendar existentCal = Calendar.getInstance();
						existentCal.setTime((Date)last_existent_cloned.getDtoValue(field));

						Calendar incomingCal = Calendar.getInstance();
						incomingCal.setTime((Date)last_incoming_cloned.getDtoValue(field));

						// Only the calendar day counts: 10:18 and 10:19 on the same day are equal,
						// while 23:59 and 00:01 of the next day add the full weight.
						if (existentCal.get(Calendar.YEAR) == incomingCal.get(Calendar.YEAR) && existentCal.get(Calendar.DAY_OF_YEAR) == incomingCal.get(Calendar.DAY_OF_YEAR)) {
							// equal, dist 0
							if (log != null) log.append("Checking Parameter:" + parameterName + "(weight:" + weigth + ")["+last_existent_cloned.getDtoValue(field)+"-"+last_incoming_cloned.getDtoValue(field)+"]. Equal, dist 0" + "\n");
						} else {
							// max distance
							distance += weigth;
							if (log != null) log.append("Checking Parameter:" + parameterName + "(weight:" + weigth + ")["+last_existent_cloned.getDtoValue(field)+"-"+last_incoming_cloned.getDtoValue(field)+"]. Different, max dist" + "\n");
						}
					}

					// Boolean check
					if (last_existent_cloned.getDtoValue(field) instanceof Boolean) {
						// Both values are unboxed and compared, adding the full weight when they
						// differ. Values that are not String, Date or Boolean add their weight to
						// the maximum but never to the distance.
						if (((Boolean)last_existent_cloned.getDtoValue(field)).booleanValue() != ((Boolean)last_incoming_cloned.getDtoValue(field)).booleanValue()) {
							// just compare, max distance
							distance += weigth;
							if (log != null) log.append("Checking Parameter:" + parameterName + "(weight:" + weigth + ")["+last_existent_cloned.getDtoValue(field)+"-"+last_incoming_cloned.getDtoValue(field)+"]. Different, max dist" + "\n");
						} else {
							if (log != null) log.append("Checking Parameter:" + parameterName + "(weight:" + weigth + ")["+last_existent_cloned.getDtoValue(field)+"-"+last_incoming_cloned.getDtoValue(field)+"]. Equal, dist 0" + "\n");
						}
					}
				} // end weight >0

			} // end fields check


			double perc = 0;
			// A tilted score and a configuration whose weights all parsed to zero or less both
			// give Double.MAX_VALUE, so callers see them as the worst possible match.
			if (distance > _tiltThreshold || max_distance == 0)
				// if tilt exceeded, pass high distance
				perc = Double.MAX_VALUE;
			else {
				// Example: weights summing to 101.0 with a distance of 20.2 give 20.2 * 100 /
				// 101.0 = 20.0.
				perc = (distance*100)/max_distance;
			}

			if (log != null) log.append("distance tot:" + distance + "\n");
			if (log != null) log.append("distance max:" + max_distance + "\n");
			if (log != null) log.append("distance %:" + perc + "\n");

			return perc;
		}
		catch(IllegalArgumentException e) {
			// Each handler wraps the reflection or argument failure and copies its stack trace, so
			// the MatchingException points at the original failing line.
			MatchingException eb = new MatchingException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
		catch(SecurityException e) {
			MatchingException eb = new MatchingException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
		catch(IllegalAccessException e) {
			MatchingException eb = new MatchingException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
		catch(NoSuchFieldException e) {
			MatchingException eb = new MatchingException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}

	}


	/**
	 * Returns a copy of the record with identifiers and identity-domain parts trimmed, and with
	 * free-text fields passed through MCRNormalizer.normalizeString and upper-cased, leaving the
	 * caller's object unchanged. Fields that are null stay null.
	 */
	private PixPatientDto cloneAndnormalize(PixPatientDto pixpatient) {
		PixPatientDto patient = clonePixPatient(pixpatient);

		if (patient.getPix() != null) {
			int nr_ids = patient.getPix().size();
			for (int i=0;i<nr_ids;i++) {
				PixDto temp = (PixDto)patient.getPix().get(i);
				if (temp.getPatientID() != null) {
					temp.setPatientID(temp.getPatientID().trim());
				}
				if (temp.getIdentityDom() != null && temp.getIdentityDom().getAuthNamespaceID() != null) {
					temp.getIdentityDom().setAuthNamespaceID(temp.getIdentityDom().getAuthNamespaceID().trim());
				}
				if (temp.getIdentityDom() != null && temp.getIdentityDom().getAuthUniversalID() != null) {
					temp.getIdentityDom().setAuthUniversalID(temp.getIdentityDom().getAuthUniversalID().trim());
				}
				if (temp.getIdentityDom() != null && temp.getIdentityDom().getAuthUniversalIDType() != null) {
					temp.getIdentityDom().setAuthUniversalIDType(temp.getIdentityDom().getAuthUniversalIDType().trim());
				}
				if (temp.getPatientIDType() != null) {
					temp.setPatientIDType(temp.getPatientIDType().trim());
				}

			}
		}

		// Names, birth place, address, alias and the mother's names are trimmed before normalizing
		// and upper-cased after it, so values differing only in case or surrounding blanks compare
		// equal.
		if (patient.getFamilyName() != null) patient.setFamilyName(MCRNormalizer.normalizeString(patient.getFamilyName().trim()).toUpperCase());
		if (patient.getGivenName() != null) patient.setGivenName(MCRNormalizer.normalizeString(patient.getGivenName().trim()).toUpperCase());
		if (patient.getMiddleName() != null) patient.setMiddleName(MCRNormalizer.normalizeString(patient.getMiddleName().trim()).toUpperCase());
		if (patient.getNameSuffix() != null) patient.setNameSuffix(MCRNormalizer.normalizeString(patient.getNameSuffix().trim()).toUpperCase());

		if (patient.getNamePrefix() != null) patient.setNamePrefix(MCRNormalizer.normalizeString(patient.getNamePrefix().trim()).toUpperCase());
		if (patient.getBirthPlace() != null) patient.setBirthPlace(MCRNormalizer.normalizeString(patient.getBirthPlace().trim()).toUpperCase());

		if (patient.getMotherFamilyName() != null) patient.setMotherFamilyName(MCRNormalizer.normalizeString(patient.getMotherFamilyName().trim()).toUpperCase());
		if (patient.getMotherGivenName() != null) patient.setMotherGivenName(MCRNormalizer.normalizeString(patient.getMotherGivenName().trim()).toUpperCase());
		if (patient.getMotherMiddleName() != null) patient.setMotherMiddleName(MCRNormalizer.normalizeString(patient.getMotherMiddleName().trim()).toUpperCase());
		if (patient.getMotherNameSuffix() != null) patient.setMotherNameSuffix(MCRNormalizer.normalizeString(patient.getMotherNameSuffix().trim()).toUpperCase());
		if (patient.getMotherNamePrefix() != null) patient.setMotherNamePrefix(MCRNormalizer.normalizeString(patient.getMotherNamePrefix().trim()).toUpperCase());

		// Identifiers such as the mother's ID, phone numbers, account, SSN and driving licence are
		// only trimmed; their case and inner characters are kept.
		if (patient.getMotherID() != null) patient.setMotherID(patient.getMotherID().trim());

		if (patient.getStreetAddress() != null) patient.setStreetAddress(MCRNormalizer.normalizeString(patient.getStreetAddress().trim()).toUpperCase());
		if (patient.getCity() != null) patient.setCity(MCRNormalizer.normalizeString(patient.getCity().trim()).toUpperCase());
		if (patient.getState() != null) patient.setState(MCRNormalizer.normalizeString(patient.getState().trim()).toUpperCase());
		if (patient.getZip() != null) patient.setZip(MCRNormalizer.normalizeString(patient.getZip().trim()).toUpperCase());
		if (patient.getCountry() != null) patient.setCountry(MCRNormalizer.normalizeString(patient.getCountry().trim()).toUpperCase());

		if (patient.getHomePhone() != null) patient.setHomePhone(patient.getHomePhone().trim());
		if (patient.getBusinessPhone() != null) patient.setBusinessPhone(patient.getBusinessPhone().trim());

		if (patient.getAlias() != null) patient.setAlias(MCRNormalizer.normalizeString(patient.getAlias().trim()).toUpperCase());

		// Coded fields such as marital status, religion, ethnic group, citizenship and nationality
		// are trimmed and upper-cased without the normalizer.
		if (patient.getMaritalStatus() != null) patient.setMaritalStatus(patient.getMaritalStatus().trim().toUpperCase());
		if (patient.getReligion() != null) patient.setReligion(patient.getReligion().trim().toUpperCase());

		if (patient.getAccountNumber() != null) patient.setAccountNumber(patient.getAccountNumber().trim());
		if (patient.getSsnNumber() != null) patient.setSsnNumber(patient.getSsnNumber().trim());
		if (patient.getDrivingLicense() != null) patient.setDrivingLicense(patient.getDrivingLicense().trim());

		if (patient.getEthnicGroup() != null) patient.setEthnicGroup(patient.getEthnicGroup().trim().toUpperCase());

		if (patient.getCitizenship() != null) patient.setCitizenship(patient.getCitizenship().trim().toUpperCase());
		if (patient.getNationality() != null) patient.setNationality(patient.getNationality().trim().toUpperCase());

		return patient;

	}



	/**
	 * Builds a new PixPatientDto with new PixDto and IdentityDomainDto objects, so the clone's
	 * identifier list is a separate list from the source's.
	 */
	private PixPatientDto clonePixPatient(PixPatientDto pixpatient) {

		PixPatientDto pixpatient_cloned = new PixPatientDto();
		// clone() on an Object array is shallow: the new array holds the same element references
		// as the source.
		pixpatient_cloned.setValues((Object[])pixpatient.getValues().clone());

		// get pix and clone each
		ArrayList<PixDto> pixs = pixpatient.getPix();
		Iterator<PixDto> iter=pixs.iterator();
		while (iter.hasNext()) {
			PixDto pix = iter.next();
			PixDto pix_cloned = new PixDto();
			// A null values array or a null identity domain stays unset on the copy instead of
			// failing.
			if (pix.getValues() != null) {
				pix_cloned.setValues((Object[])pix.getValues().clone());
			}
			IdentityDomainDto domain = pix.getIdentityDom();
			if (domain != null) {

				IdentityDomainDto domain_cloned = new IdentityDomainDto();
				if (domain.getValues() != null) {
					domain_cloned.setValues((Object[])domain.getValues().clone());
				}
				pix_cloned.setIdentityDom(domain_cloned);
			}


			// Copies are added in iteration order, so identifier positions match the source list.
			pixpatient_cloned.addPix(pix_cloned);
		}

		return pixpatient_cloned;

	}

	/**
	 * Parses two ADT messages with the HAPI PipeParser, maps each MSH and PID pair to a
	 * PixPatientDto, scores them and prints the log; segments are separated by carriage returns,
	 * as HL7 v2 requires.
	 */
	public static void main(String[] args) throws Exception {
		StringBuffer pat1 = new StringBuffer();
		pat1.append("MSH|^~\\&|SpiritEHR_BASE_APPL|SpiritEHR_BASE_FAC|2.16.840.1.113883.2.16.3.1.3.10.1.1.1.1.11|2.16.840.1.113883.2.16.3.1.3.10.1.1.1.2.11|20100630101838||ADT^A28^ADT_A05|5577485|P|2.3.1^AT|||||AT|UNICODE UTF-8");
		pat1.append("\r");
		pat1.append("EVN|A28|20100630101838|||OOE");
		pat1.append("\r");
		pat1.append("PID|||OOE12778858477256^^^&2.16.840.1.113883.2.16.3.1.3.110.901.1.1.3.1&ISO^PI||Doe^John^^^^^L||20001111101838.427+0100|M|||Str. 1^^Wels^^4600||||||||7395||||||||||||||20100630101838");
		pat1.append("\r");

		Message message1 = new PipeParser().parse(pat1.toString());
		SegmentFinder finder = new SegmentFinder(message1);
		Segment msh = finder.findSegment("MSH", 0);
		Segment pid = finder.findSegment("PID", 0);

		// HL72DTO.mapPID2PixPatient builds the record from the header and patient identification
		// segments.
		PixPatientDto dto1 = HL72DTO.mapPID2PixPatient(msh, pid);

		StringBuffer pat2 = new StringBuffer();
		pat2.append("MSH|^~\\&|SpiritEHR_BASE_APPL|SpiritEHR_BASE_FAC|2.16.840.1.113883.2.16.3.1.3.10.1.1.1.1.11|2.16.840.1.113883.2.16.3.1.3.10.1.1.1.2.11|20100630101941||ADT^A28^ADT_A05|5577490|P|2.3.1^AT|||||AT|UNICODE UTF-8");
		pat2.append("\r");
		pat2.append("EVN|A28|20100630101838|||OOE");
		pat2.append("\r");
		pat2.append("PID|||GVB12778859389998^^^&2.16.840.1.113883.2.16.3.1.3.111.901.1.1.3.1&ISO^PI||Doe^John^^^^^L||20001111101941.871+0100|M|||Str. 1^^Wels^^4600||||||||9537||||||||||||||20100630101941");
		pat2.append("\r");

		Message message2 = new PipeParser().parse(pat2.toString());
		finder = new SegmentFinder(message2);
		msh = finder.findSegment("MSH", 0);
		pid = finder.findSegment("PID", 0);

		PixPatientDto dto2 = HL72DTO.mapPID2PixPatient(msh, pid);



		// No identifier weights are set, so only the six fields below are scored; their weights
		// sum to 6.53 + 11.78 + 16.1 + 16.1 + 29 + 21.49 = 101.0, the max_distance when all six
		// fields are compared.
		Properties matchingIds = new Properties();
		Properties matchingProperties = new Properties();
		matchingProperties.put("Zip","6.53");
		matchingProperties.put("Sex","11.78");
		matchingProperties.put("GivenName","16.1");
		matchingProperties.put("Birthdate","16.1");
		matchingProperties.put("SsnNumber","29");
		matchingProperties.put("FamilyName","21.49");

		// A tilt threshold of 40 means the score becomes Double.MAX_VALUE once the summed distance
		// exceeds 40 out of the 101.0 possible.
		TMedPatientMatching1 match = new TMedPatientMatching1(matchingIds, matchingProperties, 40);

		StringBuffer log = new StringBuffer();

		// The returned percentage is dropped; the log printed below shows each field's
		// contribution and the total.
		match.match(dto1, dto2, log);

		System.out.println(log);
	}


}
