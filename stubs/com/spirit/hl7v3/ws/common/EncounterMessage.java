/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * What the Patient Encounter Management v3 messages (ITI-31) share: a control act (trigger event code) about one
 * encounter: its ids (visit number), class (AMB, IMP, EMER), status, time (admit .. discharge), patient and location.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class EncounterMessage extends V3Message {

	protected ControlAct controlActProcess = new ControlAct();

	public ControlAct getControlActProcess() {
		return controlActProcess;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ControlAct {
		@XmlAttribute
		protected String classCode = "CACT";
		@XmlAttribute
		protected String moodCode = "EVN";
		protected CE code;
		protected Subject subject = new Subject();

		public CE getCode() {
			return code;
		}

		public void setCode(CE code) {
			this.code = code;
		}

		public Encounter getEncounterEvent() {
			return subject.encounterEvent;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "EncounterSubject")
	public static class Subject {
		@XmlAttribute
		protected String typeCode = "SUBJ";
		protected Encounter encounterEvent = new Encounter();
	}

	/** The encounter; moodCode EVN (event) or APT (appointment: a scheduled admission). */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Encounter {
		@XmlAttribute
		protected String classCode = "ENC";
		@XmlAttribute
		protected String moodCode = "EVN";
		protected List<II> id = new ArrayList<II>();
		protected CE code;
		protected CS statusCode;
		protected Interval effectiveTime;
		protected EncounterPatient subject;
		protected List<Location> location = new ArrayList<Location>();

		public String getMoodCode() {
			return moodCode;
		}

		public void setMoodCode(String moodCode) {
			this.moodCode = moodCode;
		}

		public List<II> getId() {
			return id;
		}

		public CE getCode() {
			return code;
		}

		public void setCode(CE code) {
			this.code = code;
		}

		public CS getStatusCode() {
			return statusCode;
		}

		public void setStatusCode(CS statusCode) {
			this.statusCode = statusCode;
		}

		public Interval getEffectiveTime() {
			return effectiveTime;
		}

		public void setEffectiveTime(Interval effectiveTime) {
			this.effectiveTime = effectiveTime;
		}

		public Patient getPatient() {
			return subject == null ? null : subject.patient;
		}

		public void setPatient(Patient patient) {
			subject = new EncounterPatient();
			subject.patient = patient;
		}

		public List<Location> getLocation() {
			return location;
		}
	}

	/** A time interval (IVL_TS): from low to high. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Interval {
		protected TS low;
		protected TS high;

		public Interval() {
		}

		public Interval(TS low, TS high) {
			this.low = low;
			this.high = high;
		}

		public TS getLow() {
			return low;
		}

		public TS getHigh() {
			return high;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class EncounterPatient {
		@XmlAttribute
		protected String typeCode = "SBJ";
		protected Patient patient;
	}

	/** Where the patient is (v2 PV1-3): a service delivery location, named by its id. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Location {
		@XmlAttribute
		protected String typeCode = "LOC";
		protected ServiceDeliveryLocation serviceDeliveryLocation = new ServiceDeliveryLocation();

		public Location() {
		}

		public Location(II id) {
			serviceDeliveryLocation.id = id;
		}

		public II getId() {
			return serviceDeliveryLocation.id;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ServiceDeliveryLocation {
		@XmlAttribute
		protected String classCode = "SDLOC";
		protected II id;
	}
}
