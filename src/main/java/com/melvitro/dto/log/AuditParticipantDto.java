package com.melvitro.dto.log;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

/** An active participant of an audit message (AuditPK = its AuditTrailDto). */
public class AuditParticipantDto extends DtoBase {

	public static final int DICT = 9;
	public static final int Pk = 0, AuditPK = 1, UserID = 2, AlternativeUserID = 3;
	public static final int UserName = 4, UserIsRequestor = 5, RoleIDCode = 6, NetworkAccessPointID = 7;
	public static final int NetworkAccessPointTypeCode = 8;

	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("AUDITPART_",
			"Pk//K", "AuditPK//K", "UserID", "AlternativeUserID",
			"UserName", "UserIsRequestor//B", "RoleIDCode", "NetworkAccessPointID/NAPID",
			"NetworkAccessPointTypeCode/NAPTYPE");

	public AuditParticipantDto() {
		super(DICT, FIELDS);
	}

	public String getPk() { return get(Pk); }
	public void setPk(String v) { setDtoValueFast(Pk, v); }
	public String getAuditPK() { return get(AuditPK); }
	public void setAuditPK(String v) { setDtoValueFast(AuditPK, v); }
	public String getUserID() { return get(UserID); }
	public void setUserID(String v) { setDtoValueFast(UserID, v); }
	public String getAlternativeUserID() { return get(AlternativeUserID); }
	public void setAlternativeUserID(String v) { setDtoValueFast(AlternativeUserID, v); }
	public String getUserName() { return get(UserName); }
	public void setUserName(String v) { setDtoValueFast(UserName, v); }
	public Boolean isUserIsRequestor() { return get(UserIsRequestor); }
	public void setUserIsRequestor(Boolean v) { setDtoValueFast(UserIsRequestor, v); }
	public String getRoleIDCode() { return get(RoleIDCode); }
	public void setRoleIDCode(String v) { setDtoValueFast(RoleIDCode, v); }
	public String getNetworkAccessPointID() { return get(NetworkAccessPointID); }
	public void setNetworkAccessPointID(String v) { setDtoValueFast(NetworkAccessPointID, v); }
	public String getNetworkAccessPointTypeCode() { return get(NetworkAccessPointTypeCode); }
	public void setNetworkAccessPointTypeCode(String v) { setDtoValueFast(NetworkAccessPointTypeCode, v); }
}
