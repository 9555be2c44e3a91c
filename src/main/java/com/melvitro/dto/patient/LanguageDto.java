/*
 * Plain holder of one coded language as three strings, each written by its own setter.
 * PatientDmgDto.addLanguage collects the instances.
 */
package com.melvitro.dto.patient;

/**
 * A language of a patient (PID-15).
 */
public class LanguageDto {

	private String codeValue;
	private String codeMeaning;
	private String codingSchemeDesignator;

	public void setCodeValue(String codeValue) {
		this.codeValue = codeValue;
	}

	public void setCodeMeaning(String codeMeaning) {
		this.codeMeaning = codeMeaning;
	}

	public void setCodingSchemeDesignator(String codingSchemeDesignator) {
		this.codingSchemeDesignator = codingSchemeDesignator;
	}
}
