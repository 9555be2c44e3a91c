/*
 * Describes one active-participant row, prefix AUDITPART_, to DtoBase under DICT 9. It declares no
 * accessors, so its nine values are reached by index through inherited methods.
 */
package com.melvitro.dto.log;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

/** An active participant of an audit message (AuditPK = its AuditTrailDto). */
public class AuditParticipantDto extends DtoBase {

	public static final int DICT = 9;
	public static final int Pk = 0, AuditPK = 1, UserID = 2, AlternativeUserID = 3;
	public static final int UserName = 4, UserIsRequestor = 5, RoleIDCode = 6, NetworkAccessPointID = 7;
	public static final int NetworkAccessPointTypeCode = 8;

	/**
	 * The two network-access-point entries carry short second parts, NAPID and NAPTYPE.
	 * UserIsRequestor is the only B-typed entry.
	 */
	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("AUDITPART_",
			"Pk//K", "AuditPK//K", "UserID", "AlternativeUserID",
			"UserName", "UserIsRequestor//B", "RoleIDCode", "NetworkAccessPointID/NAPID",
			"NetworkAccessPointTypeCode/NAPTYPE");

	public AuditParticipantDto() {
		super(DICT, FIELDS);
	}
}
