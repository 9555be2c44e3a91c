package com.melvitro.log.base;

import org.jdom.Element;

/**
 * Data an audited event is about (RFC 3881 ParticipantObjectIdentification): a patient, a query, a transaction.
 * Its type, role and ID type are set by the message.
 */
public class ParticipantObject {

	private String id;
	private String name;
	private byte[] query;
	private String detailType;
	private byte[] detailValue;

	public ParticipantObject(String id, String name, byte[] query, String detailType, byte[] detailValue) {
		this.id = id;
		this.name = name;
		this.query = query;
		this.detailType = detailType;
		this.detailValue = detailValue;
	}

	String getId() {
		return id;
	}

	Element toElement(String typeCode, String typeCodeRole, CodedEntry idType) {
		Element e = new Element("ParticipantObjectIdentification");
		AuditMessage2.set(e, "ParticipantObjectID", id);
		e.setAttribute("ParticipantObjectTypeCode", typeCode);
		e.setAttribute("ParticipantObjectTypeCodeRole", typeCodeRole);
		if (idType != null)
			e.addContent(idType.toElement("ParticipantObjectIDTypeCode"));
		if (name != null)
			e.addContent(new Element("ParticipantObjectName").setText(name));
		if (query != null)
			e.addContent(new Element("ParticipantObjectQuery").setText(AuditMessage2.base64(query)));
		if (detailType != null && detailValue != null)
			AuditMessage2.addDetail(e, detailType, detailValue);
		return e;
	}
}
