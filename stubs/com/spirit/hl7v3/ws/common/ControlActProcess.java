/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The control act wrapper: trigger event code, reason codes (here the HL7 v2 event that caused the message),
 * subjects (registration events) and, in query responses, the query acknowledgement.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ControlActProcess {

	@XmlAttribute
	protected String classCode = "CACT";
	@XmlAttribute
	protected String moodCode = "EVN";
	protected CE code;
	protected List<CE> reasonCode = new ArrayList<CE>();
	protected List<Subject> subject = new ArrayList<Subject>();
	protected QueryAck queryAck;

	public CE getCode() {
		return code;
	}

	public void setCode(CE code) {
		this.code = code;
	}

	public List<CE> getReasonCode() {
		return reasonCode;
	}

	public List<Subject> getSubject() {
		return subject;
	}

	public QueryAck getQueryAck() {
		return queryAck;
	}

	public void setQueryAck(QueryAck queryAck) {
		this.queryAck = queryAck;
	}

	/** Subject of the act: a registration event. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Subject {
		@XmlAttribute
		protected String typeCode = "SUBJ";
		protected RegistrationEvent registrationEvent;

		public Subject() {
		}

		public Subject(RegistrationEvent registrationEvent) {
			this.registrationEvent = registrationEvent;
		}

		public RegistrationEvent getRegistrationEvent() {
			return registrationEvent;
		}
	}
}
