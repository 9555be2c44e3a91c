/*
 * Describes one identity-domain row, prefix PIX_DOMAIN_, to DtoBase under DICT 3. The row holds
 * the domain's own identifiers and those of the source that reported it, plus that source's IP and
 * node authority. Every field has a String getter and setter. PixDto rows point to a domain
 * through DomainID.
 */
package com.melvitro.dto.pix;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

/** An identity domain (assigning authority, HL7 CX.4) and the source it was learnt from. */
public class IdentityDomainDto extends DtoBase {

	public static final int DICT = 3;
	/**
	 * The three Auth fields hold the three HD components of CX.4: namespace ID, universal ID and
	 * universal ID type. The three Source fields repeat that layout for the sender.
	 */
	public static final int Pk = 0, AuthNamespaceID = 1, AuthUniversalID = 2, AuthUniversalIDType = 3;
	public static final int SourceNamespaceID = 4, SourceUniversalID = 5, SourceUniversalIDType = 6, SourceIP = 7;
	public static final int SourceNodeAuth = 8;

	/**
	 * Every entry after Pk has a short second part and no type letter, which pairs with the String
	 * accessors.
	 */
	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("PIX_DOMAIN_",
			"Pk//K", "AuthNamespaceID/AUTHNS", "AuthUniversalID/AUTHUI", "AuthUniversalIDType/AUTHUITYPE",
			"SourceNamespaceID/SRCNS", "SourceUniversalID/SRCUI", "SourceUniversalIDType/SRCUITYPE", "SourceIP/SRCIP",
			"SourceNodeAuth/SRCNODEAUTH");

	public IdentityDomainDto() {
		super(DICT, FIELDS);
	}

	/**
	 * A non-String value stored under one of these indexes by setDtoValueFast would fail with
	 * ClassCastException at the getter, because get's result type is inferred there.
	 */
	public String getPk() { return get(Pk); }
	public void setPk(String v) { setDtoValueFast(Pk, v); }
	public String getAuthNamespaceID() { return get(AuthNamespaceID); }
	public void setAuthNamespaceID(String v) { setDtoValueFast(AuthNamespaceID, v); }
	public String getAuthUniversalID() { return get(AuthUniversalID); }
	public void setAuthUniversalID(String v) { setDtoValueFast(AuthUniversalID, v); }
	public String getAuthUniversalIDType() { return get(AuthUniversalIDType); }
	public void setAuthUniversalIDType(String v) { setDtoValueFast(AuthUniversalIDType, v); }
	public String getSourceNamespaceID() { return get(SourceNamespaceID); }
	public void setSourceNamespaceID(String v) { setDtoValueFast(SourceNamespaceID, v); }
	public String getSourceUniversalID() { return get(SourceUniversalID); }
	public void setSourceUniversalID(String v) { setDtoValueFast(SourceUniversalID, v); }
	public String getSourceUniversalIDType() { return get(SourceUniversalIDType); }
	public void setSourceUniversalIDType(String v) { setDtoValueFast(SourceUniversalIDType, v); }
	public String getSourceIP() { return get(SourceIP); }
	public void setSourceIP(String v) { setDtoValueFast(SourceIP, v); }
	public String getSourceNodeAuth() { return get(SourceNodeAuth); }
	public void setSourceNodeAuth(String v) { setDtoValueFast(SourceNodeAuth, v); }
}
