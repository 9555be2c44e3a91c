/*
 * Plain holder of a patient's demographic strings plus a list of LanguageDto entries. Each string
 * field is written by its own setter, and languages accumulate through addLanguage. It does not
 * extend DtoBase, so none of these values has a field index or descriptor.
 */
package com.melvitro.dto.patient;

import java.util.ArrayList;

/**
 * The demographics of a PatientDto.
 */
public class PatientDmgDto {

	private String issuerOfPatientID;
	private String patientsMothersBirthName;
	private String patientAddress;
	private String homePhone;
	private String companyPhone;
	private String patientState;
	private String patientReligiousPreference;
	private String ethnicGroup;

	public void setIssuerOfPatientID(String issuerOfPatientID) {
		this.issuerOfPatientID = issuerOfPatientID;
	}

	public void setPatientsMothersBirthName(String patientsMothersBirthName) {
		this.patientsMothersBirthName = patientsMothersBirthName;
	}

	public void setPatientAddress(String patientAddress) {
		this.patientAddress = patientAddress;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public void setCompanyPhone(String companyPhone) {
		this.companyPhone = companyPhone;
	}

	public void setPatientState(String patientState) {
		this.patientState = patientState;
	}

	public void setPatientReligiousPreference(String patientReligiousPreference) {
		this.patientReligiousPreference = patientReligiousPreference;
	}

	public void setEthnicGroup(String ethnicGroup) {
		this.ethnicGroup = ethnicGroup;
	}

	/**
	 * Starts empty and only grows. addLanguage appends in call order, keeps duplicates and, being
	 * an ArrayList, accepts null.
	 */
	private ArrayList<LanguageDto> languages = new ArrayList<LanguageDto>();

	public void addLanguage(LanguageDto language) {
		languages.add(language);
	}
}
