/*
 * AuditSourceTypeCode constants for the IHE actors. Every entry uses code "4" with no code system,
 * so the element carries only code and displayName, and only the display name tells the actors
 * apart.
 */
package com.melvitro.log.tables;

import com.melvitro.log.base.CodedEntry;

/**
 * Audit source types (RFC 3881 AuditSourceTypeCode; 4 = application server process) of the IHE actors.
 */
public class AuditSourceType {

	public static final CodedEntry IHE_PIX_MANAGER = new CodedEntry("4", null, "IHE PIX Manager");
	public static final CodedEntry IHE_PIX_CONSUMER = new CodedEntry("4", null, "IHE PIX Consumer");
	public static final CodedEntry IHE_PID_SOURCE = new CodedEntry("4", null, "IHE Patient Identity Source");
	public static final CodedEntry IHE_PDQ_SUPPLIER = new CodedEntry("4", null, "IHE PDQ Supplier");
	public static final CodedEntry IHE_PDQ_CONSUMER = new CodedEntry("4", null, "IHE PDQ Consumer");
}
