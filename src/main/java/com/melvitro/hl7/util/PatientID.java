/*
 * Holds a patient identifier with its assigning domain parts and stored keys, and converts it to
 * and from the HL7 form id^^^namespace&universalId&type^idType. fromHL7String reads back only the
 * id and the three subcomponents of the fourth component, and fromPixDto copies from a PixDto.
 * Both from methods change this object and return it. isValid requires an id and at least one of
 * the namespace or universal id.
 */
package com.melvitro.hl7.util;

import com.melvitro.dto.pix.PixDto;

import java.util.StringTokenizer;

public class PatientID {
	private String id = null;
	private String idType = null;
	private String domainNamespaceId = null;
	private String domainUniversalId = null;
	private String domainUniversalIdType = null;
	private String pk = null;
	private String domainPk = null;

	public PatientID() {
	}

	public String getDomainNamespaceId() {
		return this.domainNamespaceId;
	}

	public void setDomainNamespaceId(String domainId) {
		this.domainNamespaceId = domainId;
	}

	public String getDomainUniversalId() {
		return this.domainUniversalId;
	}

	public void setDomainUniversalId(String domainUniversalId) {
		this.domainUniversalId = domainUniversalId;
	}

	public String getDomainUniversalIdType() {
		return this.domainUniversalIdType;
	}

	public void setDomainUniversalIdType(String domainUniversalIdType) {
		this.domainUniversalIdType = domainUniversalIdType;

	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getIdType() {
		return this.idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}
	public String getDomainPk() {
		return domainPk;
	}

	public void setDomainPk(String domainPk) {
		this.domainPk = domainPk;
	}

	public String getPk() {
		return pk;
	}
	public void setPk(String pk) {
		this.pk = pk;
	}

	public String toHL7String() {
		// Null parts become empty text, and idType with its leading caret is left out when null.
		// Example: id 123, namespace A, idType MR, rest null gives 123^^^A&&^MR; with idType null
		// it gives 123^^^A&&.
		return (getId() != null ? getId() : "") + "^^^" + (getDomainNamespaceId() != null ? getDomainNamespaceId() : "") + "&" + (getDomainUniversalId() != null ? getDomainUniversalId() : "") + "&" + (getDomainUniversalIdType()!=null?getDomainUniversalIdType():"")+(getIdType()!=null?"^"+getIdType():"");
	} 

	public PatientID fromHL7String(String HL7String) {
		// Delimiters are returned as tokens, so each caret advances the field counter and empty
		// components still count. Example: 123^^^A&B&ISO yields tokens 123, three carets, then
		// A&B&ISO at field 4. Fields 2, 3 and 5 onward are ignored, and parts absent from the
		// input keep their earlier values.
		StringTokenizer tkn = new StringTokenizer(HL7String, "^", true);
		int field = 1;
		while (tkn.hasMoreTokens()) {
			String fieldValue = tkn.nextToken();
			if (fieldValue.startsWith("^")) {
				field++;
				continue;
			} else if (field == 1 && !fieldValue.startsWith("^")) {
				this.setId(fieldValue);
			} else if (field == 4 && !fieldValue.startsWith("^")) {
				// Subcomponents are counted the same way: A&&ISO sets namespace A and type ISO and
				// leaves the universal id unchanged.
				StringTokenizer tkn2 = new StringTokenizer(fieldValue, "&", true);
				int subfield = 1;
				while (tkn2.hasMoreTokens()) {
					String subfieldValue = tkn2.nextToken();
					if (subfieldValue.startsWith("&")) {
						subfield++;
						continue;
					} else if (subfield == 1 && !subfieldValue.startsWith("&")) {
						this.setDomainNamespaceId(subfieldValue);
					} else if (subfield == 2 && !subfieldValue.startsWith("&")) {
						this.setDomainUniversalId(subfieldValue);
					} else if (subfield == 3 && !subfieldValue.startsWith("&")) {
						this.setDomainUniversalIdType(subfieldValue);
					}
				}
			}
		}
		return this;
	} 
	
	public PatientID fromPixDto(PixDto pix) {
		// pk and id are always overwritten; the domain fields change only when the DTO has an
		// identity domain, otherwise they keep their earlier values. A null DTO throws
		// NullPointerException.
		setPk(pix.getPk());
		setId(pix.getPatientID()); 
		if (pix.getIdentityDom() != null) {
			setDomainPk(pix.getDomainID());
			setDomainNamespaceId(pix.getIdentityDom().getAuthNamespaceID());
			setDomainUniversalId(pix.getIdentityDom().getAuthUniversalID());
			setDomainUniversalIdType(pix.getIdentityDom().getAuthUniversalIDType());
		}
		return this;
	}
	
	public boolean isValid() {
		if (getId() == null) {
			return false;
		}
		// Example: id 123 with only a universal id set is valid; id 123 with both namespace and
		// universal id null is not.
		if (getDomainNamespaceId() == null && getDomainUniversalId()==null) {
			return false;
		}		
		return true;
	}
}
