/*
 * Holds the identity and network access point of one party to an audited exchange. AuditMessage2
 * renders it as an ActiveParticipant element, supplying the requestor flag and the role.
 */
package com.melvitro.log.base;

import org.jdom.Element;

/**
 * A user or system taking part in an audited event (RFC 3881 ActiveParticipant); its role is set by the message.
 */
public class ActiveParticipant {

	private String userID;
	private String alternativeUserID;
	private String userName;
	private String networkAccessPointID;
	private String networkAccessPointTypeCode;

	public ActiveParticipant(String userID, String alternativeUserID) {
		this(userID, alternativeUserID, null, null, null);
	}

	/** @param networkAccessPointTypeCode 1 machine name, 2 IP address, 3 telephone number */
	public ActiveParticipant(String userID, String alternativeUserID, String userName, String networkAccessPointID,
			String networkAccessPointTypeCode) {
		this.userID = userID;
		this.alternativeUserID = alternativeUserID;
		this.userName = userName;
		this.networkAccessPointID = networkAccessPointID;
		this.networkAccessPointTypeCode = networkAccessPointTypeCode;
	}

	/**
	 * Null values are left out by AuditMessage2.set; addParticipants passes true for source and
	 * user and false for destination.
	 */
	Element toElement(boolean requestor, CodedEntry role) {
		Element e = new Element("ActiveParticipant");
		AuditMessage2.set(e, "UserID", userID);
		AuditMessage2.set(e, "AlternativeUserID", alternativeUserID);
		AuditMessage2.set(e, "UserName", userName);
		e.setAttribute("UserIsRequestor", String.valueOf(requestor));
		// The type code is written only together with an access point ID, so a type code given
		// without an ID is dropped.
		if (networkAccessPointID != null) {
			e.setAttribute("NetworkAccessPointID", networkAccessPointID);
			AuditMessage2.set(e, "NetworkAccessPointTypeCode", networkAccessPointTypeCode);
		}
		// A null role, as for the human user, gives no RoleIDCode child.
		if (role != null)
			e.addContent(role.toElement("RoleIDCode"));
		return e;
	}
}
