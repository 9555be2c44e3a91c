/*
 * Scores how far apart two patient records are, as a percentage of the total configured weight.
 * match first walks the configured identifier types, resolving each name through a static String
 * field of IdentifierType_0203, and adds the type's weight when either record lacks that id or the
 * ids differ. It then walks the configured patient fields, resolving each name to a static int
 * index on PixPatientDto, and compares normalized clones of both records. The clones come from
 * cloneAndnormalize and are cached in static fields shared by every instance. A result of 0 means
 * every weighted item agreed.
 */
package com.melvitro.hl7.matching;

import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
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
 * Patient Matching. 
 */
public class TMedPatientMatching2 implements PatientMatching {	
	
	// cache of the last compared patients and their normalized clones
	private static PixPatientDto last_incoming = null;
	/**
	 * Normalized clone of last_incoming; rebuilt only when a different object reference is passed,
	 * so the cached values are reused across calls with the same incoming object.
	 */
	private static PixPatientDto last_incoming_cloned = null;
	private static PixPatientDto last_existent = null;
	private static PixPatientDto last_existent_cloned = null;
	/**
	 * Maps a configured field name to the int index read by reflection from PixPatientDto; filled
	 * lazily inside match and shared by all instances.
	 */
	private static Hashtable<String, Integer> PixPatientDtoFields = new Hashtable<String, Integer>();
	/**
	 * Counts rebuilds of the existent-side clone only; incoming clones are not counted.
	 */
	public static int nr_clones = 0;
	
	/**
	 * Keys are PixPatientDto field names and values are weights parsed as doubles; _matchingIds
	 * holds IdentifierType_0203 field names the same way.
	 */
	private Properties _matchingProperties = new Properties();
	private Properties _matchingIds = new Properties();
	
	/**
	 * Default constructor
	 * @param matchingIds 
	 *            weights of the patient identifier types
	 * @param matchingProperties
	 *            weights of the patient fields
	 * @throws IOException
	 * @throws NamingException
	 */
	public TMedPatientMatching2(Properties matchingIds, Properties matchingProperties) throws IOException,
			NamingException {
		// Stores the given references without validation; match is where empty configuration is
		// rejected.
		_matchingProperties = matchingProperties;
		_matchingIds = matchingIds;
		
	}
	
	/**
	 * @param log
	 * 
	 * @throws MatchingException
	 * @see PatientMatching#match(PixPatientDto, PixPatientDto, StringBuffer)
	 */
	public double match(PixPatientDto existent, PixPatientDto incoming, StringBuffer log) throws MatchingException
	{
		// The exception is thrown only when both the id and field configurations are null or
		// empty.
		if( (this._matchingIds == null) || (this._matchingIds.size() == 0) )
		{
			if( (this._matchingProperties == null) || (this._matchingProperties.size() == 0) )
			{
				throw new MatchingException("Matching Fields and Ids null or empty!");
			}
		}

		double distance, max_distance;
		// The lock is on the class because the clone caches and the field-index table are static
		// and shared across instances.
		synchronized (TMedPatientMatching2.class)
		{
		try
		{
			// Compared by reference: when one incoming record is matched against many existent
			// records, the incoming clone stays cached while an existent clone is built on each
			// call.
			if (last_existent != existent)
			{
				last_existent = existent;
				last_existent_cloned = this.cloneAndnormalize(last_existent);
				nr_clones++;
			}

			if(last_incoming != incoming)
			{
				last_incoming = incoming;
				last_incoming_cloned = this.cloneAndnormalize(last_incoming);
			}

	
			
			max_distance = 0.0;
			distance = 0.0;
			
			//matching of pix ids
			Enumeration<?> e = this._matchingIds.keys();
			while (e.hasMoreElements()) {
				String IdName = (String) e.nextElement();
				String IdValue = this._matchingIds.getProperty(IdName);
				double weigth = 0.0;
				// An unparseable weight stays 0.0, and weights of zero or below are skipped, so
				// such entries add nothing to max_distance.
				try {
					weigth = Double.parseDouble(IdValue);
				}
				catch(Exception ex){
					
				}
				if(weigth > 0.0){
					max_distance += weigth;
					
					Class identifiers = IdentifierType_0203.class;
					// IdName must name a public static String field of IdentifierType_0203;
					// otherwise the reflection exception is rewrapped as MatchingException below.
					final String IDTypeValue = (String) identifiers.getField(IdName).get(null);
					// Ids are read from the raw records rather than the clones, so trimming and
					// case folding happen in the comparison itself.
					PixDto incomingId = this.retrieveIdOfType(incoming, IDTypeValue);
					if(incomingId == null || incomingId.getPatientID() == null){
						distance += weigth;
					}else
					{
						PixDto existentId = this.retrieveIdOfType(existent, IDTypeValue);
						if(existentId == null || existentId.getPatientID() == null){
							distance += weigth;
						}else
						{
							// Comparison ignores surrounding whitespace and letter case, so "
							// ab12" and "AB12" count as equal and add nothing.
							if(!incomingId.getPatientID().trim().toUpperCase().equals(existentId.getPatientID().trim().toUpperCase()))
							{
								distance += weigth;
							}
						}
					}
				}
				
			}
			
			//matching of props
			Enumeration<?> e1 = this._matchingProperties.keys();
			while (e1.hasMoreElements()) {
				String parameterName = (String) e1.nextElement();
				String parameterValue = this._matchingProperties.getProperty(parameterName);
				double weigth = 0.0;
				try{
					weigth = Double.parseDouble(parameterValue);
				}
				catch(Exception ex){}									
				if(weigth > 0.0){
					Integer fieldInt = PixPatientDtoFields.get(parameterName);
					if(fieldInt == null)
					{
						// The named field must be a static int of PixPatientDto; its value is the
						// index passed to getDtoValue.
						fieldInt = new Integer(PixPatientDto.class.getField(parameterName).getInt(null));
						PixPatientDtoFields.put(parameterName, fieldInt);
					}						
					max_distance += weigth;
					// A field missing on both sides still adds the full weight, the same as a
					// field present on only one side.
					if( (last_existent_cloned.getDtoValue(fieldInt) == null) && (last_incoming_cloned.getDtoValue(fieldInt) == null)){
						distance += weigth;
					}
					else
					{
						if( ((last_existent_cloned.getDtoValue(fieldInt) == null) && (last_incoming_cloned.getDtoValue(fieldInt) != null)) 
							|| ((last_existent_cloned.getDtoValue(fieldInt) != null) && (last_incoming_cloned.getDtoValue(fieldInt) == null)))
						{
							distance += weigth;
						}
						else
						{
							// The existent value's type chooses the comparison, and the incoming
							// value is cast to the same type.
							if( last_existent_cloned.getDtoValue(fieldInt) instanceof String)
							{
								String a = (String)last_existent_cloned.getDtoValue(fieldInt);
								String b = (String)last_incoming_cloned.getDtoValue(fieldInt);
								// Equal strings skip the ratio, which also avoids dividing 0 by 0
								// when both are empty.
								if(a.equals(b))
									;
								else
								{									
									int string_distance = StringDistance.LD((String) last_existent_cloned.getDtoValue(fieldInt), (String) last_incoming_cloned.getDtoValue(fieldInt));
									// The StringDistance.LD result is scaled by the longer length,
									// so with weight 3, lengths 5 and 6, and LD returning 2, this
									// adds 3 * 2 / 6 = 1.0.
									double weighted_distance = weigth * ( ( (double) string_distance / (double) Math.max(a.length(), b.length()) ) );
									distance += weighted_distance;
								}
							}else
							{
								if( last_existent_cloned.getDtoValue(fieldInt) instanceof Date)
								{
									Calendar a = Calendar.getInstance();
									a.setTime((Date)last_existent_cloned.getDtoValue(fieldInt));
									Calendar b =  Calendar.getInstance();
									b.setTime((Date)last_incoming_cloned.getDtoValue(fieldInt));
									// Dates match when year and day of year agree in the default
									// time zone; the time of day is ignored.
									if( (a.get(Calendar.YEAR) != b.get(Calendar.YEAR)) || (a.get(Calendar.DAY_OF_YEAR) != b.get(Calendar.DAY_OF_YEAR)))
									{
										distance += weigth;
									}
								}
								else
								{
									// Values of any type other than String, Date or Boolean add
									// nothing to distance though their weight stays in
									// max_distance.
									if( last_existent_cloned.getDtoValue(fieldInt) instanceof Boolean)
									{
										if( ( (Boolean)last_existent_cloned.getDtoValue(fieldInt) ).booleanValue() != ( (Boolean)last_incoming_cloned.getDtoValue(fieldInt) ).booleanValue())
										{
											distance += weigth;	
										}
									}
								}
							}
						}
					}
				}				
			}
		}
		catch(IllegalArgumentException e)
		{
			// Each reflection failure is wrapped as MatchingException while keeping the original
			// stack trace.
			MatchingException eb = new MatchingException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
		catch(SecurityException e)
		{
			MatchingException eb = new MatchingException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
		catch(IllegalAccessException e)
		{
			MatchingException eb = new MatchingException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}catch( NoSuchFieldException e )
		{
			MatchingException eb = new MatchingException(e);
			eb.setStackTrace(e.getStackTrace());
			throw eb;
		}
		}
				
		double perc = 100.0;
		if(max_distance != 0.0)
		{
			// Example: an id weighted 10 that matches and a name weighted 5 that is missing give 5
			// * 100 / 15, about 33.3.
			perc =  distance*100.0/max_distance;
		}else
		{
			// With no positive weight at all, the result is larger than any real percentage.
			perc = Double.MAX_VALUE;
		}
		
		return perc;
	}
	
	/**
	 * Works on a clone so the caller's record is left unchanged; names, places and the alias go
	 * through MCRNormalizer.normalizeString after trimming and are then uppercased, coded fields
	 * are trimmed and uppercased, and numbers and phones are only trimmed.
	 */
	private PixPatientDto cloneAndnormalize(PixPatientDto pixpatient)
	{
		PixPatientDto patient = this.clonePixPatient(pixpatient);
		//normalization
		//pix normalization
		if( patient.getPix() != null )
		{
			// These PixDto entries are the clone's own objects built by clonePixPatient, so
			// trimming them does not alter the caller's ids.
			int nr_ids = patient.getPix().size();
			for( int i = 0; i < nr_ids; i++ ){
				PixDto temp = (PixDto) patient.getPix().get(i);
				if( temp.getPatientID() != null ){
					temp.setPatientID(temp.getPatientID().trim());
				}
				if((temp.getIdentityDom() != null) && (temp.getIdentityDom().getAuthNamespaceID() != null)){
					temp.getIdentityDom().setAuthNamespaceID(temp.getIdentityDom().getAuthNamespaceID().trim());
				}
				if((temp.getIdentityDom() != null) && (temp.getIdentityDom().getAuthUniversalID() != null)){
					temp.getIdentityDom().setAuthUniversalID(temp.getIdentityDom().getAuthUniversalID().trim());
				}
				if((temp.getIdentityDom() != null) && (temp.getIdentityDom().getAuthUniversalIDType() != null)){
					temp.getIdentityDom().setAuthUniversalIDType(temp.getIdentityDom().getAuthUniversalIDType().trim());
				}
				if( temp.getPatientIDType() != null ){
					temp.setPatientIDType(temp.getPatientIDType().trim());
				}
			}
		}
		if( patient.getFamilyName() != null )
			patient.setFamilyName(MCRNormalizer.normalizeString(patient.getFamilyName().trim()).toUpperCase());
		if( patient.getGivenName() != null )
			patient.setGivenName(MCRNormalizer.normalizeString(patient.getGivenName().trim()).toUpperCase());
		if( patient.getMiddleName() != null )
			patient.setMiddleName(MCRNormalizer.normalizeString(patient.getMiddleName().trim()).toUpperCase());
		if( patient.getNameSuffix() != null )
			patient.setNameSuffix(MCRNormalizer.normalizeString(patient.getNameSuffix().trim()).toUpperCase());
		if( patient.getNamePrefix() != null )
			patient.setNamePrefix(MCRNormalizer.normalizeString(patient.getNamePrefix().trim()).toUpperCase());
		if( patient.getBirthPlace() != null )
			patient.setBirthPlace(MCRNormalizer.normalizeString(patient.getBirthPlace().trim()).toUpperCase());
		if( patient.getMotherFamilyName() != null )
			patient.setMotherFamilyName(MCRNormalizer.normalizeString(patient.getMotherFamilyName().trim()).toUpperCase());
		if( patient.getMotherGivenName() != null )
			patient.setMotherGivenName(MCRNormalizer.normalizeString(patient.getMotherGivenName().trim()).toUpperCase());
		if( patient.getMotherMiddleName() != null )
			patient.setMotherMiddleName(MCRNormalizer.normalizeString(patient.getMotherMiddleName().trim()).toUpperCase());
		if( patient.getMotherNameSuffix() != null )
			patient.setMotherNameSuffix(MCRNormalizer.normalizeString(patient.getMotherNameSuffix().trim()).toUpperCase());
		if( patient.getMotherNamePrefix() != null )
			patient.setMotherNamePrefix(MCRNormalizer.normalizeString(patient.getMotherNamePrefix().trim()).toUpperCase());
		if( patient.getMotherID() != null )
			patient.setMotherID(patient.getMotherID().trim());
		if( patient.getStreetAddress() != null )
			patient.setStreetAddress(MCRNormalizer.normalizeString(patient.getStreetAddress().trim()).toUpperCase());
		if( patient.getCity() != null )
			patient.setCity(MCRNormalizer.normalizeString(patient.getCity().trim()).toUpperCase());
		if( patient.getState() != null )
			patient.setState(MCRNormalizer.normalizeString(patient.getState().trim()).toUpperCase());
		if( patient.getZip() != null )
			patient.setZip(MCRNormalizer.normalizeString(patient.getZip().trim()).toUpperCase());
		if( patient.getCountry() != null )
			patient.setCountry(MCRNormalizer.normalizeString(patient.getCountry().trim()).toUpperCase());
		if( patient.getHomePhone() != null )
			patient.setHomePhone(patient.getHomePhone().trim());
		if( patient.getBusinessPhone() != null )
			patient.setBusinessPhone(patient.getBusinessPhone().trim());
		if( patient.getAlias() != null )
			patient.setAlias(MCRNormalizer.normalizeString(patient.getAlias().trim()).toUpperCase());
		if( patient.getMaritalStatus() != null )
			patient.setMaritalStatus(patient.getMaritalStatus().trim().toUpperCase());
		if( patient.getReligion() != null )
			patient.setReligion(patient.getReligion().trim().toUpperCase());
		if( patient.getAccountNumber() != null )
			patient.setAccountNumber(patient.getAccountNumber().trim());
		if( patient.getSsnNumber() != null )
			patient.setSsnNumber(patient.getSsnNumber().trim());
		if( patient.getDrivingLicense() != null )
			patient.setDrivingLicense(patient.getDrivingLicense().trim());
		if( patient.getEthnicGroup() != null )
			patient.setEthnicGroup(patient.getEthnicGroup().trim().toUpperCase());
		if( patient.getCitizenship() != null )
			patient.setCitizenship(patient.getCitizenship().trim().toUpperCase());
		if( patient.getNationality() != null )
			patient.setNationality(patient.getNationality().trim().toUpperCase());
		return patient;
	}
	/**
	 * Copies each values array with Object[].clone, so the arrays are distinct while their
	 * elements are shared references; an identity domain is copied only when present, and a PixDto
	 * with null values is added with its default state.
	 */
	private PixPatientDto clonePixPatient(PixPatientDto pixpatient)
	{
		PixPatientDto pixpatient_cloned = new PixPatientDto();
		//basic patient information
		pixpatient_cloned.setValues((Object[])pixpatient.getValues().clone());
		ArrayList pixs = pixpatient.getPix();
		Iterator iter = pixs.iterator();
		while( iter.hasNext() )
			//foreach element
		{
			PixDto pix = (PixDto) iter.next();
			PixDto pix_cloned = new PixDto();
			if(pix.getValues() != null)
			{
				pix_cloned.setValues( (Object[]) pix.getValues().clone() );
			}
			IdentityDomainDto domain = pix.getIdentityDom();
			if(domain != null)
			{
				IdentityDomainDto domain_cloned = new IdentityDomainDto();
				if(domain.getValues() != null)
				{
					Object[] t = domain.getValues();
					Object[] t_cloned = (Object[])t.clone();
					domain_cloned.setValues( t_cloned );
				}
				pix_cloned.setIdentityDom(domain_cloned);
			}
			pixpatient_cloned.addPix(pix_cloned);
		}//foreach element
		return pixpatient_cloned;
	}
	/**
	 * Returns the first id whose trimmed type equals IDType exactly, case included, or null when
	 * none matches.
	 */
	private PixDto retrieveIdOfType( PixPatientDto patient, String IDType )
	{
		boolean found = false;
		int i = 0;
		PixDto result = null;
		ArrayList pixDtos = patient.getPix();
		Iterator iter = pixDtos.iterator();
		while(iter.hasNext() && !found)
		{
			PixDto element = (PixDto) iter.next();
			if(element.getPatientIDType() != null && element.getPatientIDType().trim().equals(IDType))
			{
				found = true;
				result = element;
			}
		}
		return result;
	}
}
