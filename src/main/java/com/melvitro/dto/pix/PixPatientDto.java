/*
 * Describes one PIX Manager patient row to DtoBase under DICT 1. It holds sixty descriptors in
 * FIELDS, int constants giving each descriptor's position, and typed accessors. The accessors read
 * through get, bool or getDtoValue and write through setDtoValueFast. Related rows are not fields:
 * they sit under the DICT of their own type and are read with list, matching the four relations
 * PixPatientDtoHandle declares on Pk. One extra object travels with the instance outside the field
 * array.
 */
package com.melvitro.dto.pix;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;
import java.util.Date;

/**
 * A patient record of the PIX Manager. The constants give each property's field index (looked up by name through
 * reflection, e.g. by the matching); slot 43 (PID-27) is not stored. Related: its pix, declared same / different
 * and potential duplicate rows.
 */
public class PixPatientDto extends DtoBase {

	/**
	 * list picks a related set by DICT number alone, so two related types sharing a number would
	 * collide.
	 */
	public static final int DICT = 1;
	/**
	 * Each constant equals the position of its descriptor in FIELDS, counting from Pk at 0.
	 * Renaming a constant breaks lookups by name; changing a number makes the accessors address
	 * another descriptor.
	 */
	public static final int Pk = 0, MotherID = 1, FamilyName = 2, GivenName = 3;
	public static final int MiddleName = 4, NamePrefix = 5, NameSuffix = 6, Degree = 7;
	public static final int NameTypeCode = 8, SecondFamilyName = 9, SecondGivenName = 10, SecondMiddleName = 11;
	public static final int SecondNamePrefix = 12, SecondNameSuffix = 13, SecondDegree = 14, SecondNameTypeCode = 15;
	public static final int MotherFamilyName = 16, MotherGivenName = 17, MotherMiddleName = 18, MotherNamePrefix = 19;
	public static final int MotherNameSuffix = 20, Birthdate = 21, Sex = 22, Alias = 23;
	public static final int Race = 24, StreetAddress = 25, City = 26, State = 27;
	public static final int Zip = 28, Country = 29, HomePhone = 30, BusinessPhone = 31;
	public static final int Language = 32, MaritalStatus = 33, Religion = 34, AccountNumber = 35;
	public static final int SsnNumber = 36, DrivingLicense = 37, EthnicGroup = 38, BirthPlace = 39;
	/**
	 * Nationality jumps to 44 because position 43 holds the VeteransStatus descriptor, which has
	 * no constant. Without that gap, Nationality and every later constant would point one
	 * descriptor too early.
	 */
	public static final int MultipleBirth = 40, BirthOrder = 41, Citizenship = 42, Nationality = 44;
	/**
	 * Keep LastUpdtateTime spelt as it stands: its accessors and its descriptor string use the
	 * same spelling, and a lookup by name would miss a changed one.
	 */
	public static final int Deathdate = 45, DeathIndicator = 46, LastUpdtateTime = 47, Dominant = 48;
	public static final int EmailHome = 49, EmailBusiness = 50, SecondStreetAddress = 51, SecondCity = 52;
	public static final int SecondState = 53, SecondZip = 54, SecondCountry = 55, BirthdateType = 56;
	public static final int DeathdateType = 57, MotherNameType = 58, ProtectionIndicator = 59;

	static final DTOFieldDef[] FIELDS = DTOFieldDef.defs("PIXPAT_",
			"Pk//K", "MotherID", "FamilyName", "GivenName", "MiddleName", "NamePrefix",
			"NameSuffix", "Degree", "NameTypeCode", "SecondFamilyName", "SecondGivenName", "SecondMiddleName",
			"SecondNamePrefix", "SecondNameSuffix", "SecondDegree", "SecondNameTypeCode", "MotherFamilyName", "MotherGivenName",
			"MotherMiddleName", "MotherNamePrefix", "MotherNameSuffix", "Birthdate//D", "Sex", "Alias",
			"Race", "StreetAddress", "City", "State", "Zip", "Country",
			"HomePhone", "BusinessPhone", "Language", "MaritalStatus", "Religion", "AccountNumber",
			"SsnNumber", "DrivingLicense", "EthnicGroup", "BirthPlace", "MultipleBirth//B", "BirthOrder//I",
			"Citizenship", "VeteransStatus/-", "Nationality", "Deathdate//D", "DeathIndicator//B", "LastUpdtateTime//D",
			"Dominant//B", "EmailHome", "EmailBusiness", "SecondStreetAddress", "SecondCity", "SecondState",
			"SecondZip", "SecondCountry", "BirthdateType", "DeathdateType", "MotherNameType", "ProtectionIndicator");

	/**
	 * A private field outside FIELDS; each new instance starts with null.
	 */
	private Object extObj2 = null;

	public PixPatientDto() {
		super(DICT, FIELDS);
	}

	/**
	 * get returns String, Date or Integer depending on the caller, so its type is inferred at each
	 * call and checked by a cast there. A value of another type stored under that index by
	 * setDtoValueFast throws ClassCastException at the getter, not at the setter.
	 */
	public String getPk() { return get(Pk); }
	public void setPk(String v) { setDtoValueFast(Pk, v); }
	public String getMotherID() { return get(MotherID); }
	public void setMotherID(String v) { setDtoValueFast(MotherID, v); }
	public String getFamilyName() { return get(FamilyName); }
	public void setFamilyName(String v) { setDtoValueFast(FamilyName, v); }
	public String getGivenName() { return get(GivenName); }
	public void setGivenName(String v) { setDtoValueFast(GivenName, v); }
	public String getMiddleName() { return get(MiddleName); }
	public void setMiddleName(String v) { setDtoValueFast(MiddleName, v); }
	public String getNamePrefix() { return get(NamePrefix); }
	public void setNamePrefix(String v) { setDtoValueFast(NamePrefix, v); }
	public String getNameSuffix() { return get(NameSuffix); }
	public void setNameSuffix(String v) { setDtoValueFast(NameSuffix, v); }
	public String getDegree() { return get(Degree); }
	public void setDegree(String v) { setDtoValueFast(Degree, v); }
	public String getNameTypeCode() { return get(NameTypeCode); }
	public void setNameTypeCode(String v) { setDtoValueFast(NameTypeCode, v); }
	public String getSecondFamilyName() { return get(SecondFamilyName); }
	public void setSecondFamilyName(String v) { setDtoValueFast(SecondFamilyName, v); }
	public String getSecondGivenName() { return get(SecondGivenName); }
	public void setSecondGivenName(String v) { setDtoValueFast(SecondGivenName, v); }
	public String getSecondMiddleName() { return get(SecondMiddleName); }
	public void setSecondMiddleName(String v) { setDtoValueFast(SecondMiddleName, v); }
	public String getSecondNamePrefix() { return get(SecondNamePrefix); }
	public void setSecondNamePrefix(String v) { setDtoValueFast(SecondNamePrefix, v); }
	public String getSecondNameSuffix() { return get(SecondNameSuffix); }
	public void setSecondNameSuffix(String v) { setDtoValueFast(SecondNameSuffix, v); }
	public String getSecondDegree() { return get(SecondDegree); }
	public void setSecondDegree(String v) { setDtoValueFast(SecondDegree, v); }
	public String getSecondNameTypeCode() { return get(SecondNameTypeCode); }
	public void setSecondNameTypeCode(String v) { setDtoValueFast(SecondNameTypeCode, v); }
	public String getMotherFamilyName() { return get(MotherFamilyName); }
	public void setMotherFamilyName(String v) { setDtoValueFast(MotherFamilyName, v); }
	public String getMotherGivenName() { return get(MotherGivenName); }
	public void setMotherGivenName(String v) { setDtoValueFast(MotherGivenName, v); }
	public String getMotherMiddleName() { return get(MotherMiddleName); }
	public void setMotherMiddleName(String v) { setDtoValueFast(MotherMiddleName, v); }
	public String getMotherNamePrefix() { return get(MotherNamePrefix); }
	public void setMotherNamePrefix(String v) { setDtoValueFast(MotherNamePrefix, v); }
	public String getMotherNameSuffix() { return get(MotherNameSuffix); }
	public void setMotherNameSuffix(String v) { setDtoValueFast(MotherNameSuffix, v); }
	public Date getBirthdate() { return get(Birthdate); }
	public void setBirthdate(Date v) { setDtoValueFast(Birthdate, v); }
	public String getSex() { return get(Sex); }
	public void setSex(String v) { setDtoValueFast(Sex, v); }
	public String getAlias() { return get(Alias); }
	public void setAlias(String v) { setDtoValueFast(Alias, v); }
	public String getRace() { return get(Race); }
	public void setRace(String v) { setDtoValueFast(Race, v); }
	public String getStreetAddress() { return get(StreetAddress); }
	public void setStreetAddress(String v) { setDtoValueFast(StreetAddress, v); }
	public String getCity() { return get(City); }
	public void setCity(String v) { setDtoValueFast(City, v); }
	public String getState() { return get(State); }
	public void setState(String v) { setDtoValueFast(State, v); }
	public String getZip() { return get(Zip); }
	public void setZip(String v) { setDtoValueFast(Zip, v); }
	public String getCountry() { return get(Country); }
	public void setCountry(String v) { setDtoValueFast(Country, v); }
	public String getHomePhone() { return get(HomePhone); }
	public void setHomePhone(String v) { setDtoValueFast(HomePhone, v); }
	public String getBusinessPhone() { return get(BusinessPhone); }
	public void setBusinessPhone(String v) { setDtoValueFast(BusinessPhone, v); }
	public String getLanguage() { return get(Language); }
	public void setLanguage(String v) { setDtoValueFast(Language, v); }
	public String getMaritalStatus() { return get(MaritalStatus); }
	public void setMaritalStatus(String v) { setDtoValueFast(MaritalStatus, v); }
	public String getReligion() { return get(Religion); }
	public void setReligion(String v) { setDtoValueFast(Religion, v); }
	public String getAccountNumber() { return get(AccountNumber); }
	public void setAccountNumber(String v) { setDtoValueFast(AccountNumber, v); }
	public String getSsnNumber() { return get(SsnNumber); }
	public void setSsnNumber(String v) { setDtoValueFast(SsnNumber, v); }
	public String getDrivingLicense() { return get(DrivingLicense); }
	public void setDrivingLicense(String v) { setDtoValueFast(DrivingLicense, v); }
	public String getEthnicGroup() { return get(EthnicGroup); }
	public void setEthnicGroup(String v) { setDtoValueFast(EthnicGroup, v); }
	public String getBirthPlace() { return get(BirthPlace); }
	public void setBirthPlace(String v) { setDtoValueFast(BirthPlace, v); }
	/**
	 * Reads through bool instead of get, so a String left in this slot is parsed rather than cast.
	 * "true" gives TRUE, any other non-null text gives FALSE, and null stays null.
	 */
	public Boolean isMultipleBirth() { return bool(MultipleBirth); }
	public void setMultipleBirth(Boolean v) { setDtoValueFast(MultipleBirth, v); }
	/**
	 * Plain get, unlike the Boolean fields: a String stored here is not converted and fails the
	 * Integer cast.
	 */
	public Integer getBirthOrder() { return get(BirthOrder); }
	public void setBirthOrder(Integer v) { setDtoValueFast(BirthOrder, v); }
	public String getCitizenship() { return get(Citizenship); }
	public void setCitizenship(String v) { setDtoValueFast(Citizenship, v); }
	public String getNationality() { return get(Nationality); }
	public void setNationality(String v) { setDtoValueFast(Nationality, v); }
	public Date getDeathdate() { return get(Deathdate); }
	public void setDeathdate(Date v) { setDtoValueFast(Deathdate, v); }
	/**
	 * Uses the same conversion through bool as isMultipleBirth.
	 */
	public Boolean isDeathIndicator() { return bool(DeathIndicator); }
	public void setDeathIndicator(Boolean v) { setDtoValueFast(DeathIndicator, v); }
	public Date getLastUpdtateTime() { return get(LastUpdtateTime); }
	public void setLastUpdtateTime(Date v) { setDtoValueFast(LastUpdtateTime, v); }
	public String getEmailHome() { return get(EmailHome); }
	public void setEmailHome(String v) { setDtoValueFast(EmailHome, v); }
	public String getEmailBusiness() { return get(EmailBusiness); }
	public void setEmailBusiness(String v) { setDtoValueFast(EmailBusiness, v); }
	public String getSecondStreetAddress() { return get(SecondStreetAddress); }
	public void setSecondStreetAddress(String v) { setDtoValueFast(SecondStreetAddress, v); }
	public String getSecondCity() { return get(SecondCity); }
	public void setSecondCity(String v) { setDtoValueFast(SecondCity, v); }
	public String getSecondState() { return get(SecondState); }
	public void setSecondState(String v) { setDtoValueFast(SecondState, v); }
	public String getSecondZip() { return get(SecondZip); }
	public void setSecondZip(String v) { setDtoValueFast(SecondZip, v); }
	public String getSecondCountry() { return get(SecondCountry); }
	public void setSecondCountry(String v) { setDtoValueFast(SecondCountry, v); }
	public String getBirthdateType() { return get(BirthdateType); }
	public void setBirthdateType(String v) { setDtoValueFast(BirthdateType, v); }
	public String getDeathdateType() { return get(DeathdateType); }
	public void setDeathdateType(String v) { setDtoValueFast(DeathdateType, v); }
	public String getMotherNameType() { return get(MotherNameType); }
	public void setMotherNameType(String v) { setDtoValueFast(MotherNameType, v); }
	public String getProtectionIndicator() { return get(ProtectionIndicator); }
	public void setProtectionIndicator(String v) { setDtoValueFast(ProtectionIndicator, v); }

	/** Never null: false when unknown or not fetched. */
	public boolean isDominant() { return Boolean.TRUE.equals(getDtoValue(Dominant)); }
	/**
	 * Returns the same primitive as isDominant, which, unlike bool, counts only a stored Boolean
	 * TRUE: a String "true" in this slot reads as false.
	 */
	public boolean isDominantBooleanValue() { return isDominant(); }
	/**
	 * The primitive is boxed to a Boolean on the way in, so a value stored here is one that
	 * isDominant recognises.
	 */
	public void setDominant(boolean v) { setDtoValueFast(Dominant, v); }

	/** A Boolean field read as its text when it was set through setDtoValueFast with another value (a String). */
	private Boolean bool(int field) {
		// Traced: null returns null and a Boolean returns itself. "TRUE" or "true" gives TRUE,
		// since Boolean.valueOf ignores case. "yes", "1" or any other object's text gives FALSE.
		Object v = getDtoValue(field);
		return v == null || v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
	}

	/** Free slot for the caller (not stored), e.g. the original HL7 date strings. */
	public Object getExtObj2() { return extObj2; }
	/**
	 * Assigns the reference as given; no descriptor or index is involved.
	 */
	public void setExtObj2(Object o) { extObj2 = o; }

	/**
	 * Returns the related PixDto rows filed under PixDto.DICT. list returns them untyped, hence
	 * the unchecked conversion to ArrayList<PixDto>, which holds only if nothing else was filed
	 * under that key.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<PixDto> getPix() { return list(PixDto.DICT); }
	/**
	 * Takes a raw list and files it under PixDto.DICT with the same setRef that PixDto uses for
	 * its single domain object.
	 */
	@SuppressWarnings("rawtypes")
	public void setPix(ArrayList pix) { setRef(PixDto.DICT, pix); }
	/**
	 * Appends to whatever list getPix returns; the row joins this instance's pix rows only as far
	 * as that list is the one held.
	 */
	@SuppressWarnings("unchecked")
	public void addPix(PixDto pix) { getPix().add(pix); }

	/**
	 * getDifferent, getSame and getDuplicate return the raw lists filed under each related type's
	 * DICT. These correspond to the handle's relations that join those rows' FirstPatientPK or
	 * PatientPK to this Pk.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getDifferent() { return list(DeclaredDifferentDto.DICT); }
	@SuppressWarnings("rawtypes")
	public ArrayList getSame() { return list(DeclaredSameDto.DICT); }
	@SuppressWarnings("rawtypes")
	public ArrayList getDuplicate() { return list(PotentialDuplicateDto.DICT); }
	/**
	 * Appends to the list getDuplicate returns. That raw list accepts any object, so the parameter
	 * type is the only check on what goes in.
	 */
	@SuppressWarnings("unchecked")
	public void addDuplicate(PotentialDuplicateDto dto) { getDuplicate().add(dto); }
}
