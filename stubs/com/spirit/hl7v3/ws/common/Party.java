/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** Receiver (typeCode RCV) or sender (SND) of a message: a device and, as its agent, the organization it serves. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Party {

	@XmlAttribute
	protected String typeCode;
	protected Device device;

	public Party() {
	}

	public Party(String typeCode, II deviceId, II organizationId) {
		this.typeCode = typeCode;
		device = new Device();
		device.id = deviceId;
		if (organizationId != null) {
			device.asAgent = new Agent();
			device.asAgent.representedOrganization = new Organization(organizationId);
		}
	}

	public Device getDevice() {
		return device;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Device {
		@XmlAttribute
		protected String classCode = "DEV";
		@XmlAttribute
		protected String determinerCode = "INSTANCE";
		protected II id;
		protected Agent asAgent;

		public II getId() {
			return id;
		}

		public Agent getAsAgent() {
			return asAgent;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Agent {
		@XmlAttribute
		protected String classCode = "AGNT";
		protected Organization representedOrganization;

		public Organization getRepresentedOrganization() {
			return representedOrganization;
		}
	}
}
