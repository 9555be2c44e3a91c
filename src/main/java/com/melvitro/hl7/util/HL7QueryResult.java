/*
 * Carries the outcome of an HL7 query: the result DTOs, the outgoing and incoming messages, and an
 * error flag with its text. Every field starts null or false and changes only through its setter.
 * The flag and the text are independent, so a caller reporting an error must set both.
 */
package com.melvitro.hl7.util;

import ca.uhn.hl7v2.model.Message;

import com.melvitro.dto.base.DtoBase;

public class HL7QueryResult {
	private DtoBase[] dtos = null;
	private Message msgOut = null;
	private Message msgIn = null;
	private boolean isError = false;
	private String errorMessage = null;
	
	public DtoBase[] getDtos() {
		return dtos;
	}
	
	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setDtos(DtoBase[] dtos) {
		this.dtos = dtos;
	}
	
	public Message getMsgIn() {
		return msgIn;
	}
	
	public void setMsgIn(Message msgIn) {
		this.msgIn = msgIn;
	}
	
	public Message getMsgOut() {
		return msgOut;
	}
	public void setMsgOut(Message msgOut) {
		this.msgOut = msgOut;
	}
	
	

	
}
