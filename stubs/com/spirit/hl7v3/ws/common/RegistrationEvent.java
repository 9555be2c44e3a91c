/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The registration of a patient: status, the patient (subject1), the custodian (the organization that keeps the
 * record) and, for merges and links, the prior registrations replaced (their patient ids).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RegistrationEvent {

	@XmlAttribute
	protected String classCode = "REG";
	@XmlAttribute
	protected String moodCode = "EVN";
	protected CS statusCode;
	protected Subject1 subject1;
	protected Custodian custodian;
	protected List<ReplacementOf> replacementOf = new ArrayList<ReplacementOf>();

	public RegistrationEvent() {
	}

	public RegistrationEvent(String statusCode, Patient patient, II custodianId) {
		this.statusCode = new CS(statusCode);
		subject1 = new Subject1();
		subject1.patient = patient;
		if (custodianId != null) {
			custodian = new Custodian();
			custodian.assignedEntity = new AssignedEntity();
			custodian.assignedEntity.id = custodianId;
		}
	}

	public CS getStatusCode() {
		return statusCode;
	}

	public Subject1 getSubject1() {
		return subject1;
	}

	public Custodian getCustodian() {
		return custodian;
	}

	public List<ReplacementOf> getReplacementOf() {
		return replacementOf;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Subject1 {
		@XmlAttribute
		protected String typeCode = "SBJ";
		protected Patient patient;

		public Patient getPatient() {
			return patient;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Custodian {
		@XmlAttribute
		protected String typeCode = "CST";
		protected AssignedEntity assignedEntity;

		public AssignedEntity getAssignedEntity() {
			return assignedEntity;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class AssignedEntity {
		@XmlAttribute
		protected String classCode = "ASSIGNED";
		protected II id;
		protected Organization assignedOrganization;

		public II getId() {
			return id;
		}
	}

	/** A prior registration replaced by this one: the patient ids it had (e.g. MRG-1 of a merge). */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ReplacementOf {
		@XmlAttribute
		protected String typeCode = "RPLC";
		protected PriorRegistration priorRegistration;

		public ReplacementOf() {
		}

		public ReplacementOf(List<II> priorIds) {
			priorRegistration = new PriorRegistration();
			priorRegistration.subject1 = new PriorSubject();
			priorRegistration.subject1.priorRegisteredRole = new PriorRegisteredRole();
			priorRegistration.subject1.priorRegisteredRole.id.addAll(priorIds);
		}

		/** The ids of the prior registered patient. */
		public List<II> getPriorIds() {
			return priorRegistration.subject1.priorRegisteredRole.id;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PriorRegistration {
		@XmlAttribute
		protected String classCode = "REG";
		@XmlAttribute
		protected String moodCode = "EVN";
		protected CS statusCode = new CS("obsolete");
		protected PriorSubject subject1;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PriorSubject {
		@XmlAttribute
		protected String typeCode = "SBJ";
		protected PriorRegisteredRole priorRegisteredRole;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PriorRegisteredRole {
		@XmlAttribute
		protected String classCode = "PAT";
		protected List<II> id = new ArrayList<II>();
	}
}
