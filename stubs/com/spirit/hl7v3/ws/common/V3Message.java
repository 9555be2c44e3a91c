/* Stand-in for the maker's com.spirit.hl7v3.ws.common (not served): only what this project calls. */
package com.spirit.hl7v3.ws.common;

import com.spirit.hl7v3.mapping.Pair;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The transmission wrapper that every v3 interaction starts with: message id, creation time, interaction id,
 * processing codes, receivers and sender. The updatable fields (path in the message, value) are not mapped: the
 * client writes them into the marshalled message before it sends it (see V3Client).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class V3Message {

	@XmlAttribute(name = "ITSVersion")
	protected String itsVersion = "XML_1.0";
	protected II id;
	protected TS creationTime;
	protected II interactionId;
	protected CS processingCode;
	protected CS processingModeCode;
	protected CS acceptAckCode;
	protected List<Party> receiver = new ArrayList<Party>();
	protected Party sender;
	@XmlTransient
	protected List<Pair<String, String>> updatableFields = new ArrayList<Pair<String, String>>();

	public II getId() {
		return id;
	}

	public void setId(II id) {
		this.id = id;
	}

	public TS getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(TS creationTime) {
		this.creationTime = creationTime;
	}

	public II getInteractionId() {
		return interactionId;
	}

	public void setInteractionId(II interactionId) {
		this.interactionId = interactionId;
	}

	public CS getProcessingCode() {
		return processingCode;
	}

	public void setProcessingCode(CS processingCode) {
		this.processingCode = processingCode;
	}

	public CS getProcessingModeCode() {
		return processingModeCode;
	}

	public void setProcessingModeCode(CS processingModeCode) {
		this.processingModeCode = processingModeCode;
	}

	public CS getAcceptAckCode() {
		return acceptAckCode;
	}

	public void setAcceptAckCode(CS acceptAckCode) {
		this.acceptAckCode = acceptAckCode;
	}

	public List<Party> getReceiver() {
		return receiver;
	}

	public Party getSender() {
		return sender;
	}

	public void setSender(Party sender) {
		this.sender = sender;
	}

	/** Values that replace what their paths (e.g. /&#42;/id/@root) point at in the message as sent. */
	public List<Pair<String, String>> getUpdatableFields() {
		return updatableFields;
	}
}
