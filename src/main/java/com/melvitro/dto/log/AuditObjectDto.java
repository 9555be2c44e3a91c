/*
 * Describes one audit participant-object row, prefix AUDITOBJ_, to DtoBase under DICT 10. It
 * declares no accessors, so its values are reached by index through the inherited methods.
 */
package com.melvitro.dto.log;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

/** A participant object of an audit message (AuditPK = its AuditTrailDto). */
public class AuditObjectDto extends DtoBase {

	public static final int DICT = 10;
	public static final int Pk = 0, AuditPK = 1, ObjectID = 2, ObjectIDTypeCode = 3;
	public static final int ObjectTypeCode = 4, ObjectTypeCodeRole = 5, ObjectName = 6, ObjectQuery = 7;

	/**
	 * AuditPK is typed K like Pk; AuditTrailDtoHandle joins it to AuditTrailDto.Pk.
	 */
	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("AUDITOBJ_",
			"Pk//K", "AuditPK//K", "ObjectID", "ObjectIDTypeCode",
			"ObjectTypeCode", "ObjectTypeCodeRole", "ObjectName", "ObjectQuery");

	public AuditObjectDto() {
		super(DICT, FIELDS);
	}
}
