/*
 * Moves a merged patient's identifiers onto the surviving patient record. execute first loads the
 * survivor's current identifiers and then sorts each donor identifier into one of two groups.
 * Identifiers in the configured link domain, or already held by the survivor, are set aside. All
 * the others are repointed to the survivor's key. The kept identifiers are written through
 * UpdatePixs before the set-aside ones are removed through DeletePixs, and contains, comparePix
 * and areEqual define when two identifiers count as the same.
 */
package com.melvitro.hl7.command;

import ca.uhn.hl7v2.app.ApplicationException;

import com.spirit.configuration.hl7.dataobjects.HL7Device;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.hl7.command.datamodel.DeletePixs;
import com.melvitro.hl7.command.datamodel.RetrievePixs;
import com.melvitro.hl7.command.datamodel.UpdatePixs;

import java.util.ArrayList;
import java.util.Iterator;

public class MergePixGroups implements HL7CommandInterface {
	
	private String _survivor_PatientPK										= null;
	private ArrayList<PixDto> _mergeIDs 									= null;
	private HL7Device _deviceConfig 										= null;
	private ArchiveLogMessage _logMessage 									= null;
	
	public MergePixGroups(String survivor_PatientPK, ArrayList<PixDto> mergeIDs, HL7Device deviceConfig, ArchiveLogMessage logMessage){
		_survivor_PatientPK							= survivor_PatientPK;
		_mergeIDs									= mergeIDs;		
		_deviceConfig								= deviceConfig;
		_logMessage									= logMessage;
	}

	@Override
	public Object execute() throws ApplicationException{
		// Donor identifiers whose trimmed domain ID equals this value are never moved; they go to
		// the delete list.
		String LINK_DOMAIN_PK  = _deviceConfig.getPixExtension().getPixLinkDomainTranslated();
		
		ArrayList survivorPixs = new RetrievePixs(_survivor_PatientPK, null, null, _logMessage).execute();
		ArrayList<PixDto> to_be_removed = new ArrayList<PixDto>();
		
		/**
		 * Check all merge ids:
		 */		
		Iterator iter = _mergeIDs.iterator();
		while (iter.hasNext()){
			PixDto donor_id = (PixDto)iter.next();
			
			if (donor_id.getDomainID().trim().equals(LINK_DOMAIN_PK) ||
					contains(survivorPixs, donor_id)){
				/**
				 * Remove link ids and ids already known to the survivor:
				 */
				to_be_removed.add(donor_id);
			}
			else{
				/**
				 * Change the patient pk:
				 */
				donor_id.setPatientPK(_survivor_PatientPK);
			}			
		};			
		
		// Removal happens in a second pass because removing from _mergeIDs while its iterator is
		// open would make that iterator throw; this changes the list the caller passed in.
		Iterator iter1 = to_be_removed.iterator();
		while (iter1.hasNext()){
			PixDto remove_pix= (PixDto)iter1.next();
			_mergeIDs.remove(remove_pix);
		}
		
		/**
		 * Make update of pixs:
		 */	
		new UpdatePixs(_mergeIDs, _deviceConfig, _logMessage).execute();
		
		/**
		 * Delete the pixs which were not moved:
		 */
		new DeletePixs(to_be_removed, _deviceConfig, _logMessage).execute();
		
		return null;
	}
	
	/**
	 * Stops at the first element for which comparePix holds; a null list counts as holding
	 * nothing.
	 */
	public boolean contains(ArrayList set, PixDto pix){
		boolean found = false;
		
		if (set==null) return false;
		
		Iterator i = set.iterator();
		while (i.hasNext() && (!found)){
			PixDto to_compare = (PixDto)i.next();
			
			if (comparePix(to_compare, pix)) found = true;				
		}
		
		return found;		
	}
	
	/**
	 * Two identifiers match when patient ID and ID type are equal and the identity domains are
	 * either both absent or both present with equal namespace, universal ID and universal ID type;
	 * one present and one absent is a mismatch.
	 */
	public boolean comparePix(PixDto one, PixDto two){
		if (areEqual(one.getPatientID(), two.getPatientID()) &&
			areEqual(one.getPatientIDType(), two.getPatientIDType())){
			/**
			 * need to compare the domain:
			 */
			if (one.getIdentityDom()==null && two.getIdentityDom()==null){
				return true;
			}
			else if (one.getIdentityDom()!=null && two.getIdentityDom()!=null){
				return areEqual(one.getIdentityDom().getAuthNamespaceID(), two.getIdentityDom().getAuthNamespaceID()) &&
					   areEqual(one.getIdentityDom().getAuthUniversalID(), two.getIdentityDom().getAuthUniversalID())&& 
					   areEqual(one.getIdentityDom().getAuthUniversalIDType(), two.getIdentityDom().getAuthUniversalIDType());				
			}
			else return false;
		}
		else return false;		
	}
	
	/**
	 * Null equals only null; other values are compared after trimming, so "123 " and "123" are
	 * equal.
	 */
	private boolean areEqual(String aThis, String aThat){
	    return aThis == null ? aThat == null : aThat != null && aThis.trim().equals(aThat.trim());
	  }
}
