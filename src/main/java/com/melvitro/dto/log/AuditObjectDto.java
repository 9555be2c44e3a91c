package com.melvitro.dto.log;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

/** A participant object of an audit message (AuditPK = its AuditTrailDto). */
public class AuditObjectDto extends DtoBase {

	public static final int DICT = 10;
	public static final int Pk = 0, AuditPK = 1, ObjectID = 2, ObjectIDTypeCode = 3;
	public static final int ObjectTypeCode = 4, ObjectTypeCodeRole = 5, ObjectName = 6, ObjectQuery = 7;

	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("AUDITOBJ_",
			"Pk//K", "AuditPK//K", "ObjectID", "ObjectIDTypeCode",
			"ObjectTypeCode", "ObjectTypeCodeRole", "ObjectName", "ObjectQuery");

	public AuditObjectDto() {
		super(DICT, FIELDS);
	}

	public String getPk() { return get(Pk); }
	public void setPk(String v) { setDtoValueFast(Pk, v); }
	public String getAuditPK() { return get(AuditPK); }
	public void setAuditPK(String v) { setDtoValueFast(AuditPK, v); }
	public String getObjectID() { return get(ObjectID); }
	public void setObjectID(String v) { setDtoValueFast(ObjectID, v); }
	public String getObjectIDTypeCode() { return get(ObjectIDTypeCode); }
	public void setObjectIDTypeCode(String v) { setDtoValueFast(ObjectIDTypeCode, v); }
	public String getObjectTypeCode() { return get(ObjectTypeCode); }
	public void setObjectTypeCode(String v) { setDtoValueFast(ObjectTypeCode, v); }
	public String getObjectTypeCodeRole() { return get(ObjectTypeCodeRole); }
	public void setObjectTypeCodeRole(String v) { setDtoValueFast(ObjectTypeCodeRole, v); }
	public String getObjectName() { return get(ObjectName); }
	public void setObjectName(String v) { setDtoValueFast(ObjectName, v); }
	public String getObjectQuery() { return get(ObjectQuery); }
	public void setObjectQuery(String v) { setDtoValueFast(ObjectQuery, v); }
}
