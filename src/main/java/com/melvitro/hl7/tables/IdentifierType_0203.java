/*
 * Maps readable names to the short identifier type codes of HL7 table 0203, such as "MR" for a
 * medical record number, as public static strings. The fields are not final, so any code can
 * reassign them, and every later reader then sees the new value.
 */
package com.melvitro.hl7.tables;

public class IdentifierType_0203 {
	public static String ACCOUNT_NUMBER = "AN";
	public static String ANONYMOUS_IDENTIFIER = "ANON";
	public static String BANK_ACCOUNT_NUMBER = "BA";
	public static String BANK_CARD_NUMBER = "BC";
	public static String BIRTH_REGISTRY_NUMBER = "BR";
	public static String DRIVERS_LICENSE_NUMBER = "DL";
	public static String DOCTOR_NUMBER = "ND";
	public static String EMPLOYEE_NUMBER = "EI";
	public static String HEALTH_CARD_NUMBER = "HC";
	public static String LICENSE_NUMBER = "LN";
	public static String LIVING_SUBJECT_ENTERPRISE_NUMBER = "PE";
	public static String LOCAL_REGISTRY_ID = "LR";
	public static String MEMBER_NUMBER = "MB";
	public static String MICROCHIP_NUMBER = "MCN";
	public static String MEDICAL_LICENSE_NUMBER = "MD";
	public static String MILITARY_NUMBER = "MI";
	public static String MEDICAL_RECORD_NUMBER = "MR";
	public static String PENSION_NUMBER = "";
	public static String PATIENT_INTERNAL_IDENTIFIER = "PI";
	public static String PERSON_NUMBER = "PN";
	public static String PASSPORT_NUMBER = "PPN";
	public static String PATIENT_EXTERNAL_IDENTIFIER = "PT";
	public static String QA_NUMBER = "QA";
	public static String RESOURCE_IDENTIFIER = "RI";
	public static String REGIONAL_REGISTRY_ID = "RRI";
	public static String STATE_REGISTRY_ID = "SR";
	public static String SOCIAL_SECURITY_NUMBER = "SS";
	/**
	 * Each temporary code appends "T" to its base code: "AN" becomes "ANT", "PN" becomes "PNT" and
	 * "MR" becomes "MRT".
	 */
	public static String TEMPORARY_ACCOUNT_NUMBER = "ANT";
	public static String TEMPORARY_LIVING_SUBJECT_NUMBER = "PNT";
	public static String TEMPORARY_MEDICAL_RECORD_NUMBER = "MRT";
	public static String UNSPECIFIED_IDENTIFIER = "U";
	public static String VISIT_NUMBER = "VN";	
}
