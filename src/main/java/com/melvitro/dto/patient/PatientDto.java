/*
 * Plain holder of the identifiers, name parts, birth date and sex read for one patient. It does
 * not extend DtoBase, so its fields have no indexes or descriptors. The demographics are kept
 * apart in a PatientDmgDto attached by reference. Every field is written by a setter that simply
 * assigns its argument.
 */
package com.melvitro.dto.patient;

import java.util.Date;

/**
 * A patient as read from a PID or MRG segment (HL72DTO.mapPID2Patient).
 */
public class PatientDto {

	private String patID;
	private String patOtherIDs1;
	private String patOtherIDs2;
	private String familyName;
	private String givenName;
	private String middleName;
	private String nameSuffix;
	private String namePrefix;
	/**
	 * The setter stores the given Date reference itself, so later changes to that Date object show
	 * here.
	 */
	private Date birthdate;
	private String sex;
	private String otherNames;
	/**
	 * Null until setPatientDmgDto is called; the setter assigns the passed object as is.
	 */
	private PatientDmgDto patientDmgDto;

	public void setPatID(String patID) {
		this.patID = patID;
	}

	public void setPatOtherIDs1(String patOtherIDs1) {
		this.patOtherIDs1 = patOtherIDs1;
	}

	public void setPatOtherIDs2(String patOtherIDs2) {
		this.patOtherIDs2 = patOtherIDs2;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setOtherNames(String otherNames) {
		this.otherNames = otherNames;
	}

	public void setPatientDmgDto(PatientDmgDto patientDmgDto) {
		this.patientDmgDto = patientDmgDto;
	}
}
