/* Stand-in for the maker's com.spirit configuration (not served): only what this project calls. */
package com.spirit.configuration.hl7.dataobjects;

import com.spirit.cfgmapper.CfgMapper;

/** The PIX Manager settings of an HL7 device. A bean, kept with its device by HL7DeviceManager. */
public class PixExtension {

	private String upperTreshold;
	private String lowerTreshold;
	private String linkDomain;
	private PixMatching[] matchingListIDs = new PixMatching[0];
	private PixMatching[] matchingListAttributes = new PixMatching[0];
	private PixMatching[] identitySources = new PixMatching[0];
	private String[] updateMode = new String[0];
	private String[] mergeableDomains = new String[0];
	private String[] updateableDomains = new String[0];
	private String[] participantIDDomainType = new String[0];
	private String[] updateConsumer = new String[0];
	private String[] pdqAlgorithmsSupported = new String[0];
	private boolean updateOnInsert;
	private boolean checkOnUpdate;

	public PixExtension() {
	}

	public PixExtension(String upperTreshold, String lowerTreshold) {
		this.upperTreshold = upperTreshold;
		this.lowerTreshold = lowerTreshold;
	}

	public String getPixUpperTreshold() {
		return upperTreshold;
	}

	public void setPixUpperTreshold(String upperTreshold) {
		this.upperTreshold = upperTreshold;
	}

	public String getPixLowerTreshold() {
		return lowerTreshold;
	}

	public void setPixLowerTreshold(String lowerTreshold) {
		this.lowerTreshold = lowerTreshold;
	}

	public String getPixLinkDomain() {
		return linkDomain;
	}

	public void setPixLinkDomain(String linkDomain) {
		this.linkDomain = linkDomain;
	}

	public String getPixLinkDomainTranslated() {
		return CfgMapper.rplc(linkDomain);
	}

	public PixMatching[] getPixMatchingListIDs() {
		return matchingListIDs;
	}

	public void setPixMatchingListIDs(PixMatching[] matchingListIDs) {
		this.matchingListIDs = matchingListIDs;
	}

	public PixMatching[] getPixMatchingListAttributes() {
		return matchingListAttributes;
	}

	public void setPixMatchingListAttributes(PixMatching[] matchingListAttributes) {
		this.matchingListAttributes = matchingListAttributes;
	}

	/** The identity source domains, each a PixMatching whose value is an HL7 CX (e.g. ^^^&1.2.3&ISO). */
	public PixMatching[] getPixIdentitySources() {
		return identitySources;
	}

	public void setPixIdentitySources(PixMatching[] identitySources) {
		this.identitySources = identitySources;
	}

	public PixMatching[] getPixIdentitySourcesTranslated() {
		PixMatching[] t = new PixMatching[identitySources.length];
		for (int i = 0; i < t.length; i++)
			t[i] = new PixMatching(identitySources[i].getCN(), CfgMapper.rplc(identitySources[i].getPixMatchingValue()));
		return t;
	}

	public String[] getPixUpdateMode() {
		return updateMode;
	}

	public void setPixUpdateMode(String[] updateMode) {
		this.updateMode = updateMode;
	}

	public String[] getPixMergeableDomains() {
		return mergeableDomains;
	}

	public void setPixMergeableDomains(String[] mergeableDomains) {
		this.mergeableDomains = mergeableDomains;
	}

	public String[] getPixMergeableDomainsTranslated() {
		return CfgMapper.rplc(mergeableDomains);
	}

	public String[] getPixUpdateableDomains() {
		return updateableDomains;
	}

	public void setPixUpdateableDomains(String[] updateableDomains) {
		this.updateableDomains = updateableDomains;
	}

	public String[] getPixUpdateableDomainsTranslated() {
		return CfgMapper.rplc(updateableDomains);
	}

	public String[] getPixParticipantIDDomainType() {
		return participantIDDomainType;
	}

	public void setPixParticipantIDDomainType(String[] participantIDDomainType) {
		this.participantIDDomainType = participantIDDomainType;
	}

	/** Peers to notify of PIX updates, each as <device name>.<connection name>. */
	public String[] getPixUpdateConsumer() {
		return updateConsumer;
	}

	public void setPixUpdateConsumer(String[] updateConsumer) {
		this.updateConsumer = updateConsumer;
	}

	/** PDQ query algorithms supported (IHE, LINK, NOPIX); the first is used when a query names none. */
	public String[] getPixPDQAlgorithmsSupported() {
		return pdqAlgorithmsSupported;
	}

	public void setPixPDQAlgorithmsSupported(String[] pdqAlgorithmsSupported) {
		this.pdqAlgorithmsSupported = pdqAlgorithmsSupported;
	}

	public boolean getPixUpdateOnInsert() {
		return updateOnInsert;
	}

	public void setPixUpdateOnInsert(boolean updateOnInsert) {
		this.updateOnInsert = updateOnInsert;
	}

	public boolean getPixCheckOnUpdate() {
		return checkOnUpdate;
	}

	public void setPixCheckOnUpdate(boolean checkOnUpdate) {
		this.checkOnUpdate = checkOnUpdate;
	}
}
