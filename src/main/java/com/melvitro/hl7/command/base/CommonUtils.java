package com.melvitro.hl7.command.base;

import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.hl7.util.PatientID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import java.util.Base64;

/**
 * Static helpers that map PIX DTOs to PatientIDs and compare patient identifiers and their
 * assigning domains.
 */
public class CommonUtils
{

	/**
	 * Returns the first patient ID in the link domain, or null for a null list or no match.
	 */
	public static String extractLinkID(ArrayList<PixDto> pixs, String linkDomainID)
	{
		String linkID = null;

		if (pixs != null)
		{
			for (Iterator iter = pixs.iterator(); iter.hasNext();)
			{
				PixDto pix = (PixDto) iter.next();

				if (pix.getDomainID().equals(linkDomainID))
				{
					linkID = pix.getPatientID();
					return linkID;
				}
			}
		}
		return linkID;
	}

	/**
	 * Removes every entry of the link domain in place. The i-- revisits the index after the shift,
	 * so [L, L, A] loses both L entries. pixs must not be null.
	 */
	public static void removeLinkIDs(ArrayList<PixDto> pixs, String linkDomainID) 
	{
		for (int i=0; i<pixs.size(); i++)
		{
			if (pixs.get(i).getDomainID().equals(linkDomainID))
			{
				pixs.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * First collects the patient PK of every entry whose patient ID equals linkID, in any domain,
	 * then returns all entries of those patients. A patient matched through two entries is added
	 * twice. A null list gives an empty result.
	 */
	public static ArrayList<PixDto> extractPixsfLinkGroup(
			ArrayList<PixDto> pixs, 
			String linkID
	)
	{
		ArrayList<PixDto> to_return = new ArrayList<PixDto>();
		
		if (pixs != null)
		{
			PixDto[] pixs_array = new PixDto[pixs.size()];
			pixs_array = pixs.toArray(pixs_array);
			Vector<String> pats_in_link_group = new Vector<String>();
			
			for (int i=0; i<pixs_array.length; i++)
			{
				if (pixs_array[i].getPatientID().equals(linkID))
				{
					pats_in_link_group.add(pixs_array[i].getPatientPK());
				}
			}
			
			for (Iterator iter = pats_in_link_group.iterator(); iter.hasNext(); )
			{
				String patPk = (String)iter.next();
				for (int i=0; i<pixs_array.length; i++)
				{
					if (pixs_array[i].getPatientPK().equals(patPk))
					{
						to_return.add(pixs_array[i]);
					}
				}
			}
		}
		return to_return;
	}
	
	public static PixDto extractPixLinkID(
			PixPatientDto patient, String linkDomainID)
	{
		PixDto to_return = null;
		
		if (patient.getPix() != null)
		{
			for (Iterator iter = patient.getPix().iterator(); iter.hasNext();)
			{
				PixDto pix = (PixDto) iter.next();

				if (pix.getDomainID().equals(linkDomainID))
				{
					to_return = pix;
					return to_return;
				}
			}
		}
		
		return to_return;
	}
	
	/**
	 * Exact match without trimming, unlike retrieveIdOfType.
	 */
	public static String extractIDOfType(ArrayList<PixDto> pixs, String idType)
	{
		String patID = null;

		if (pixs != null)
		{
			for (Iterator iter = pixs.iterator(); iter.hasNext();)
			{
				PixDto pix = (PixDto) iter.next();

				if (pix.getPatientIDType() != null &&
						pix.getPatientIDType().equals(idType))
				{
					patID = pix.getPatientID();
					return patID;
				}
			}
		}
		return patID;
	}

	public static PatientID[] mapPixDtos2PatientIDs(
			ArrayList<PixDto> dtos)
	{
		PatientID[] to_return = new PatientID[dtos.size()];

		int i=0;
		for (Iterator iter = dtos.iterator(); iter.hasNext(); )
		{
			PixDto element = (PixDto)iter.next();
			to_return[i] = mapPixDto2PatientID(element);
			i = i+1;
		}
		
		return to_return;
	}
	
	/**
	 * Without an identity domain the three domain fields stay unset; the domain ID always goes
	 * into the domain PK.
	 */
	public static PatientID mapPixDto2PatientID(
			PixDto dto)
	{
		PatientID to_return = new PatientID();
		to_return.setId(dto.getPatientID());
		to_return.setIdType(dto.getPatientIDType());
		to_return.setDomainPk(dto.getDomainID());
		if (dto.getIdentityDom() != null)
		{
			to_return.setDomainNamespaceId(
				dto.getIdentityDom().getAuthNamespaceID());
			to_return.setDomainUniversalId(
				dto.getIdentityDom().getAuthUniversalID());
			to_return.setDomainUniversalIdType(
				dto.getIdentityDom().getAuthUniversalIDType());
		}
		
		return to_return;
	}
	
	public static PatientID[] mapIdentityDomainDtos2PatientIDs(
			IdentityDomainDto[] dtos)
	{
		PatientID[] to_return = new PatientID[dtos.length];
		
		for (int i=0; i<dtos.length; i++)
		{
			to_return[i] = mapIdentityDomainDto2PatientID(dtos[i]);
		}
		
		return to_return;
	}
	
	/**
	 * The ID is left unset, so the result describes only a domain.
	 */
	public static PatientID mapIdentityDomainDto2PatientID(
			IdentityDomainDto dto)
	{
		PatientID temp = new PatientID();
		temp.setDomainNamespaceId(dto.getAuthNamespaceID());
		temp.setDomainUniversalId(dto.getAuthUniversalID());
		temp.setDomainUniversalIdType(dto.getAuthUniversalIDType());

		return temp;
	}
	
	
	public static ArrayList<PixDto> cloneArrayOfPixDtos(
			ArrayList<PixDto> dtos)
	{
		ArrayList<PixDto> to_return = new ArrayList<PixDto>();
		
		for (Iterator iter = dtos.iterator(); iter.hasNext(); )
		{
			to_return.add(clonePixDto((PixDto)iter.next()));
		}
		
		return to_return;
	}
	
	/**
	 * The identity domain is copied into a new object rather than shared; a null input gives null,
	 * so null list elements stay null.
	 */
	public static PixDto clonePixDto(PixDto dto)
	{
		PixDto to_return = null;
		
		if (dto!=null)
		{
			to_return = new PixDto();
			to_return.setDomainID(dto.getDomainID());
			to_return.setPatientID(dto.getPatientID());
			to_return.setPatientIDType(dto.getPatientIDType());
			to_return.setPatientPK(dto.getPatientPK());
			to_return.setPk(dto.getPk());
			if (dto.getIdentityDom()!=null)
			{
				IdentityDomainDto id = new IdentityDomainDto();
				id.setPk(dto.getIdentityDom().getPk());
				id.setAuthNamespaceID(dto.getIdentityDom().getAuthNamespaceID());
				id.setAuthUniversalID(dto.getIdentityDom().getAuthUniversalID());
				id.setAuthUniversalIDType(dto.getIdentityDom().getAuthUniversalIDType());
				id.setSourceIP(dto.getIdentityDom().getSourceIP());
				id.setSourceNamespaceID(dto.getIdentityDom().getSourceNamespaceID());
				id.setSourceNodeAuth(dto.getIdentityDom().getSourceNodeAuth());
				id.setSourceUniversalID(dto.getIdentityDom().getSourceUniversalID());
				id.setSourceUniversalIDType(dto.getIdentityDom().getSourceUniversalIDType());
				to_return.setIdentityDom(id);
			}
			
		}
		
		return to_return;
	}
	
	/*
	 * equals method does not work for PixDto
	 */
	public static boolean contains(ArrayList<PixDto> container, PixDto pix)
	{
		if (container == null || pix == null)
		{
			return false;
		}
		
		boolean contained = false;
		
		for (int i=0; !contained && i<container.size(); i++)
		{
			if (CommonUtils.same(container.get(i), pix))
			{
				contained = true;
			}
		}
		
		return contained;
	}
	
	/**
	 * Two nulls count as the same and a single null does not. Both must have, or both lack, an
	 * identity domain. The "x" values fill the primary key, patient PK and domain ID of the
	 * objects passed to equalsDto. Any exception counts as not the same.
	 */
	public static boolean same(PixDto pix1, PixDto pix2)
	{
		boolean same=false;	
		PixDto notCheckPix = new PixDto();
		notCheckPix.setPk("x");
		notCheckPix.setPatientPK("x");
		notCheckPix.setDomainID("x");
		
		IdentityDomainDto notCheckDomain = new IdentityDomainDto();
		notCheckDomain.setPk("x");

		try
		{
			if (pix1 == null && pix2 == null)
			{
				same = true;
			}
			else if (pix1 != null && pix2 == null)
			{
				same = false;
			}
			else if (pix1 == null && pix2 != null)
			{
				same = false;
			}
			else if (pix1.getIdentityDom() != null && 
					pix2.getIdentityDom() == null)
			{
				same = false;
			}
			else if (pix1.getIdentityDom() == null && 
					pix2.getIdentityDom() != null)
			{
				same = false;
			}
			else 
			{
				if (pix1.equalsDto(pix2, notCheckPix))
				{
					if (pix1.getIdentityDom() == null && 
							pix2.getIdentityDom() == null)
					{
						same = true;
					}
					else 
					{
						if (pix1.getIdentityDom().equalsDto(
							pix2.getIdentityDom(), notCheckDomain))
						{
							same = true;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			same = false;
		}
		
		return same;
	}
	
	/**
	 * With behaviorQUERY a null field in a configured domain acts as a wildcard (matchDomain);
	 * without it the fields must agree exactly (sameDomain). Null or empty domains, or a null
	 * patient_domain, give false.
	 */
	public static boolean containsDomain(
			PatientID[] domains, PatientID patient_domain,
			boolean behaviorQUERY)
	{
		if (domains==null || domains.length==0 || patient_domain==null)
		{
			return false;
		}
		boolean contained = false;
		for (int i=0; !contained && i<domains.length; i++)
		{
			if (behaviorQUERY)
			{
				contained = matchDomain(domains[i], patient_domain);
			}
			else
			{
				contained = sameDomain(domains[i], patient_domain);
			}
		}
	
		return contained;		
	}	
	
	public static boolean containsDomain(
			PatientID[] domains, PatientID patient_domain)
	{
		return CommonUtils.containsDomain(domains, patient_domain, false);
	}
	

	/**
	 * Needs the same domain and an equal ID; a null ID in patientID gives false.
	 */
	public static boolean containsID(
			PatientID[] domains, PatientID patientID)
	{
		if (domains==null || domains.length==0 || patientID==null || 
				patientID.getId()==null)
		{
			return false;
		}
		boolean contained = false;
		for (int i=0; !contained && i<domains.length; i++)
		{
			contained = sameDomain(domains[i], patientID) && 
				patientID.getId().equals(domains[i].getId());
		}
	
		return contained;		
	}
	
	/**
	 * Both arguments must be non-null; two null IDs count as equal.
	 */
	public static boolean sameID(PatientID id1, PatientID id2)
	{
		boolean sameid = false;
		if (id1.getId()==null)
		{
			if (id2.getId()==null)
			{
				sameid = true;
			}
		}
		else
		{
			sameid = id1.getId().equals(id2.getId());
		}
		
		return sameid && sameDomain(id1, id2);
	}
	
	/**
	 * Null equals only null, for both namespace and universal ID; the universal ID type is not
	 * compared. (NS, null) and (NS, 1.2.3) differ.
	 */
	public static boolean sameDomain(PatientID domain1, PatientID domain2)
	{
		boolean namespaceEquals = false;
		boolean universalEquals = false;
		
		if (domain1.getDomainNamespaceId()==null)
		{
			if (domain2.getDomainNamespaceId()==null)
			{
				namespaceEquals = true;
			}
		}
		else 
		{
			if (domain2.getDomainNamespaceId()==null)
			{
				namespaceEquals = false;
			}
			else if (domain1.getDomainNamespaceId().equals(
						domain2.getDomainNamespaceId()))
			{
				namespaceEquals = true;
			}
		}
		if (domain1.getDomainUniversalId()==null)
		{
			if (domain2.getDomainUniversalId()==null)
			{
				universalEquals = true;
			}
		}
		else 
		{
			if (domain2.getDomainUniversalId()==null)
			{
				universalEquals = false;
			}
			else if (domain1.getDomainUniversalId().equals(
						domain2.getDomainUniversalId()))
			{
				universalEquals = true;
			}
		}
		
		return namespaceEquals && universalEquals;
	}
	
	/**
	 * Not symmetric: a null field in domain matches any candidate value. Domain (NS, null) matches
	 * candidate (NS, 1.2.3), but not the other way round. The universal ID type is not compared.
	 */
	public static boolean matchDomain(
			PatientID domain, PatientID candidate)
	{
		boolean namespaceEquals = false;
		boolean universalEquals = false;
		
		if (domain.getDomainNamespaceId()==null)
		{
			namespaceEquals = true;
		}
		else 
		{
			if (candidate.getDomainNamespaceId()==null)
			{
				namespaceEquals = false;
			}
			else if (candidate.getDomainNamespaceId().equals(
						domain.getDomainNamespaceId()))
			{
				namespaceEquals = true;
			}
		}
		if (domain.getDomainUniversalId()==null)
		{
			universalEquals = true;
		}
		else 
		{
			if (candidate.getDomainUniversalId()==null)
			{
				universalEquals = false;
			}
			else if (candidate.getDomainUniversalId().equals(
						domain.getDomainUniversalId()))
			{
				universalEquals = true;
			}
		}

		return namespaceEquals && universalEquals;
	}
	
	/**
	 * Method that shields the Terser.get(segment, field, rep, 
	 * component, subcomponent), since this usually
	 * throws an exception if the element does not exist.
	 * @param segment on which we are trying to get
	 * @param field field to retrieve
	 * @param rep field repetition
	 * @param component component number to be retrieved
	 * @param subcomponent subcomponent number to be retrieved
	 * @param alternative to return if could not find the value
	 * @return the value retrieved. If could not retrieve the
	 * 	value, then returns the string supplied by "alternative"
	 */
	public static String tryToGet(Segment segment,
			int field, int rep, int component, int subcomponent,
			String alternative)
	{
		String res = null;
		
		try
		{
			res = Terser.get(segment, field, rep, component, subcomponent);
		}
		catch (Exception e)
		{
			res = alternative;
		}
		
		return res;
	}

	/**
	 * Method that shields the Terser.get(segment, field, rep, 
	 * component, subcomponent), being that this usually
	 * throws an exception if the element does not exist.
	 * This method also converts the value to integer
	 * @param segment on which we are trying to get
	 * @param field field to retrieve
	 * @param rep field repetition
	 * @param component component number to be retrieved
	 * @param subcomponent subcomponent number to be retrieved
	 * @param alternative to return if could not find the value
	 * @return the value retrieved. If could not retrieve the
	 * 	value, then returns the int supplied by "alternative"
	 */
	public static int tryToGetInt(Segment segment,
			int field, int rep, int component, int subcomponent,
			int alternative)
	{
		int res = -1;
		
		try
		{	
			// A present but non-numeric value also yields alternative, since the parse exception
			// is caught as well.
			res = Integer.parseInt(
				Terser.get(segment, field, rep, component, subcomponent));
		}
		catch (Exception e)
		{
			res = alternative;
		}
		
		return res;
	}

	/**
	 * Method that shields the Terser.get(segment, field, rep, 
	 * component, subcomponent), being that this usually
	 * throws an exception if the element does not exist.
	 * This method also decodes the value from base64
	 * and converts it to int.
	 * @param segment on which we are trying to get
	 * @param field field to retrieve
	 * @param rep field repetition
	 * @param component component number to be retrieved
	 * @param subcomponent subcomponent number to be retrieved
	 * @param alternative to return if could not find or decode the value
	 * @return the value retrieved. If could not retrieve or decode the
	 * 	value, then returns the int supplied by "alternative"
	 */
	public static int tryToGetBase64AndInt(Segment segment,
			int field, int rep, int component, int subcomponent,
			int alternative)
	{
		int res = -1;
		
		try
		{	
			String value = 
				Terser.get(segment, field, rep, component, subcomponent);
			// The MIME decoder skips characters outside the base64 alphabet, such as line breaks.
			// The bytes become text in the platform default charset. A missing value, bad base64
			// or a non-numeric result all yield alternative.
			String decodedValue = new 
				String(Base64.getMimeDecoder().decode(value)); 
			res = Integer.parseInt(decodedValue);
		}
		catch (Exception e)
		{
			res = alternative;
		}
		
		return res;
	}
	
	/**
	 * moves a PatientID of type = mainIdType to its main position
	 * in the array 
	 * @param ids array to be reorganized
	 * @param mainIdType the PatientID type to used as main identifier
	 * @return the same array, reorganized
	 */
	public static PatientID[] reorganizeIdentifiers(
			PatientID[] ids, String mainIdType)
	{
		// Swaps the first match into index 0 instead of shifting, so [A, B, M] becomes [M, B, A].
		// The stored type is trimmed but mainIdType is not. The array is changed in place, and a
		// null mainIdType leaves it as it is.
		boolean found = false;
		int i = 0;
		PatientID temp = null;
		
		if (mainIdType != null)
		{
			while (!found && i<ids.length)
			{
				if (ids[i].getId()!=null && ids[i].getIdType()!=null &&
						ids[i].getIdType().trim().equals(mainIdType))
				{
					found = true;
					if (i>0)
					{
						temp = ids[i];
						ids[i] = ids[0];
						ids[0] = temp;
					}
				}
				i++;
			}
		}
		return ids;
	}
	
	/**
	 * If sources are supplied, returns ids unchanged;
	 * otherwise keeps only the PatientID's whose idtype equals 
	 * supplied mainIdType.
	 *
	 * @param ids array to be purged
	 * @param sources source domains
	 * @param mainIdType the PatientID type to used as main identifier
	 * @return the purged array
	 * @throws Exception if both sources and mainIdType are null
	 */
	public static PatientID[] removeNonMainIDs(
			PatientID[] ids, PatientID[] sources, String mainIdType) 
	throws Exception
	{
		PatientID[] purged = null;
		if (sources != null)
		{
			purged = ids;
		}
		else if (mainIdType == null)
		{
			throw new Exception("At least one of source domains or identifier type " +
				"must ne not empty");
		}
		else
		{
			Vector temp = new Vector();
			for (int i=0; i<ids.length; i++)
			{
				// Exact comparison without trimming, unlike reorganizeIdentifiers.
				if (ids[i].getIdType()!=null && ids[i].getIdType().equals(mainIdType))
					temp.add(ids[i]);
			}
			purged = new PatientID[temp.size()];
			temp.copyInto(purged);
		}
		
		return purged;
	}
	
	/**
	 * Returns the first entry whose trimmed type equals IDType, or null. Unlike extractPixLinkID,
	 * patient.getPix() must not be null here.
	 */
	public static PixDto retrieveIdOfType(PixPatientDto patient, String IDType)
	{
		boolean found = false;
		PixDto result = null;
		ArrayList pixDtos = patient.getPix();
		Iterator iter = pixDtos.iterator();
		while (iter.hasNext() && !found)
		{
			PixDto element = (PixDto)iter.next();
			if (element.getPatientIDType()!=null && 
					element.getPatientIDType().trim().equals(IDType))
			{
				found = true;
				result = element;
			}

		}
		return result;
	}
	
}
