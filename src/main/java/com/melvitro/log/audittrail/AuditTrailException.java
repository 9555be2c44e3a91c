package com.melvitro.log.audittrail;

/**
 * An audit message that is incomplete or could not be sent to the audit repository.
 */
public class AuditTrailException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuditTrailException(String message) {
		super(message);
	}

	public AuditTrailException(String message, Throwable cause) {
		super(message, cause);
	}
}
