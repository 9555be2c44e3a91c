/*
 * Describes the audit-message row, prefix AUDIT_, to DtoBase under DICT 8. It offers typed
 * accessors for a subset of its nine fields; the rest are reached by index. Participant and object
 * rows link to it through their AuditPK, as declared in AuditTrailDtoHandle.
 */
package com.melvitro.dto.log;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

import java.util.Date;

/** One audit message as sent (RFC 3881 event identification and source); related: its participants and objects. */
public class AuditTrailDto extends DtoBase {

	public static final int DICT = 8;
	public static final int Pk = 0, EventID = 1, EventTypeCode = 2, EventOutcome = 3;
	public static final int AuditSourceID = 4, AuditEnterpriseSiteID = 5, EventActionCode = 6, EventDateTime = 7;
	public static final int Message = 8;

	/**
	 * EventDateTime is the only typed entry besides the Pk key; its D letter matches the Date
	 * setter below.
	 */
	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("AUDIT_",
			"Pk//K", "EventID", "EventTypeCode", "EventOutcome",
			"AuditSourceID", "AuditEnterpriseSiteID", "EventActionCode", "EventDateTime//D",
			"Message");

	public AuditTrailDto() {
		super(DICT, FIELDS);
	}

	/**
	 * Each getter's String result type is inferred for get, so a non-String value stored under
	 * that index fails with ClassCastException at the getter.
	 */
	public String getPk() { return get(Pk); }
	public void setPk(String v) { setDtoValueFast(Pk, v); }
	public String getEventID() { return get(EventID); }
	public void setEventOutcome(String v) { setDtoValueFast(EventOutcome, v); }
	public String getAuditSourceID() { return get(AuditSourceID); }
	public String getAuditEnterpriseSiteID() { return get(AuditEnterpriseSiteID); }
	public void setEventDateTime(Date v) { setDtoValueFast(EventDateTime, v); }
	public String getMessage() { return get(Message); }
	public void setMessage(String v) { setDtoValueFast(Message, v); }
}
