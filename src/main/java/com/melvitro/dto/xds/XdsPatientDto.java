/*
 * Holds one XDS patient entry as a DtoBase value array of four strings: the key, the domain, the
 * full id and the plain patient id. Each value is addressed by the index constants below.
 */
package com.melvitro.dto.xds;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

/** A patient id known to the XDS registry: id, domain "&oid&type" and the full "id^^^&oid&type". */
public class XdsPatientDto extends DtoBase {

	public static final int DICT = 7;
	public static final int Pk = 0, Domain = 1, FullID = 2, PatID = 3;

	/**
	 * Definitions follow the index order Pk, Domain, FullID, PatID, all prefixed with "XDSPAT_".
	 */
	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("XDSPAT_", "Pk//K", "Domain", "FullID", "PatID");

	public XdsPatientDto() {
		super(DICT, FIELDS);
	}

	public String getDomain() { return get(Domain); }
	public void setDomain(String v) { setDtoValueFast(Domain, v); }
	public String getFullID() { return get(FullID); }
	public void setFullID(String v) { setDtoValueFast(FullID, v); }
	public String getPatID() { return get(PatID); }
	public void setPatID(String v) { setDtoValueFast(PatID, v); }
}
