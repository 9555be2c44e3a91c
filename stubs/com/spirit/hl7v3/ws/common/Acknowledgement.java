/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Acknowledgement of a message: typeCode AA/AE/AR (application) or CA/CE/CR (accept), the id of the message
 * acknowledged, details of errors or warnings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Acknowledgement {

	protected CS typeCode;
	protected TargetMessage targetMessage;
	protected List<Detail> acknowledgementDetail = new ArrayList<Detail>();

	public Acknowledgement() {
	}

	public Acknowledgement(String typeCode, II targetMessageId) {
		this.typeCode = new CS(typeCode);
		targetMessage = new TargetMessage();
		targetMessage.id = targetMessageId;
	}

	public CS getTypeCode() {
		return typeCode;
	}

	public TargetMessage getTargetMessage() {
		return targetMessage;
	}

	public List<Detail> getAcknowledgementDetail() {
		return acknowledgementDetail;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class TargetMessage {
		protected II id;

		public II getId() {
			return id;
		}
	}

	/** typeCode E (error), W (warning), I (information); a code and a text. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Detail {
		@XmlAttribute
		protected String typeCode;
		protected CE code;
		protected String text;

		public Detail() {
		}

		public Detail(String typeCode, CE code, String text) {
			this.typeCode = typeCode;
			this.code = code;
			this.text = text;
		}

		public String getTypeCode() {
			return typeCode;
		}

		public CE getCode() {
			return code;
		}

		public String getText() {
			return text;
		}
	}
}
