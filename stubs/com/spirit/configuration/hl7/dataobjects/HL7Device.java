/* Stand-in for the maker's com.spirit configuration (not served): only what this project calls. */
package com.spirit.configuration.hl7.dataobjects;

import com.spirit.cfgmapper.CfgMapper;

import java.util.Arrays;

/**
 * The configuration of an HL7 device (one service of this program, or a peer it sends to): its names, message
 * types, key stores, network connections and PIX settings. A bean, kept in a file by HL7DeviceManager.
 */
public class HL7Device {

	private String name;
	private String description;
	private String facilityName;
	private String[] applicationName = new String[0];
	private String[] version = new String[0];
	private boolean auditLog;
	private String logLevel;
	private String[] messageTypes = new String[0];
	private String[] notValidated = new String[0];
	private String[] supportedCharset = new String[0];
	private boolean xmlMessages;
	private String[] notificationDomain = new String[0];
	private byte[] privateKeystoreBinary = new byte[0];
	private String privateKeystorePassword = "";
	private byte[] trustedKeystoreBinary = new byte[0];
	private String trustedKeystorePassword = "";
	private HL7NetworkConnection[] networkConnectionList = new HL7NetworkConnection[0];
	private PixExtension pixExtension;

	public HL7Device() {
	}

	public HL7Device(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getHL7DeviceName() {
		return name;
	}

	public void setHL7DeviceName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHL7FacilityName() {
		return facilityName;
	}

	public void setHL7FacilityName(String facilityName) {
		this.facilityName = facilityName;
	}

	public String getHL7FacilityNameTranslated() {
		return CfgMapper.rplc(facilityName);
	}

	public String[] getHL7ApplicationName() {
		return applicationName;
	}

	public void setHL7ApplicationName(String[] applicationName) {
		this.applicationName = applicationName;
	}

	public String[] getHL7ApplicationNameTranslated() {
		return CfgMapper.rplc(applicationName);
	}

	public String[] getHL7Version() {
		return version;
	}

	public void setHL7Version(String[] version) {
		this.version = version;
	}

	public boolean isHL7AuditLog() {
		return auditLog;
	}

	public void setHL7AuditLog(boolean auditLog) {
		this.auditLog = auditLog;
	}

	public String getHL7LogLevel() {
		return logLevel;
	}

	public void setHL7LogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	/** Message types served, as MESSAGE_EVENT (e.g. ADT_A01). */
	public String[] getHL7MessageTypes() {
		return messageTypes;
	}

	public void setHL7MessageTypes(String[] messageTypes) {
		this.messageTypes = messageTypes;
	}

	/** HL7 primitive types (e.g. XTN) whose values are not validated. */
	public String[] getHL7NotValidated() {
		return notValidated;
	}

	public void setHL7NotValidated(String[] notValidated) {
		this.notValidated = notValidated;
	}

	public String[] getHL7SupportedCharset() {
		return supportedCharset;
	}

	public void setHL7SupportedCharset(String[] supportedCharset) {
		this.supportedCharset = supportedCharset;
	}

	public boolean isHL7XMLMessages() {
		return xmlMessages;
	}

	public void setHL7XMLMessages(boolean xmlMessages) {
		this.xmlMessages = xmlMessages;
	}

	/** Domains (HL7 CX, "*" for all) for which this peer wants PIX update notifications. */
	public String[] getHL7NotificationDomain() {
		return notificationDomain;
	}

	public void setHL7NotificationDomain(String[] notificationDomain) {
		this.notificationDomain = notificationDomain;
	}

	public byte[] getHL7PrivateKeystoreBinary() {
		return privateKeystoreBinary;
	}

	public void setHL7PrivateKeystoreBinary(byte[] privateKeystoreBinary) {
		this.privateKeystoreBinary = privateKeystoreBinary;
	}

	public String getHL7PrivateKeystorePassword() {
		return privateKeystorePassword;
	}

	public void setHL7PrivateKeystorePassword(String privateKeystorePassword) {
		this.privateKeystorePassword = privateKeystorePassword;
	}

	public byte[] getHL7TrustedKeystoreBinary() {
		return trustedKeystoreBinary;
	}

	public void setHL7TrustedKeystoreBinary(byte[] trustedKeystoreBinary) {
		this.trustedKeystoreBinary = trustedKeystoreBinary;
	}

	public String getHL7TrustedKeystorePassword() {
		return trustedKeystorePassword;
	}

	public void setHL7TrustedKeystorePassword(String trustedKeystorePassword) {
		this.trustedKeystorePassword = trustedKeystorePassword;
	}

	public HL7NetworkConnection[] getNetworkConnectionList() {
		return networkConnectionList;
	}

	public void setNetworkConnectionList(HL7NetworkConnection[] networkConnectionList) {
		this.networkConnectionList = networkConnectionList;
	}

	public void addNetworkConnection(HL7NetworkConnection connection) {
		networkConnectionList = Arrays.copyOf(networkConnectionList, networkConnectionList.length + 1);
		networkConnectionList[networkConnectionList.length - 1] = connection;
	}

	public boolean hasPixExtension() {
		return pixExtension != null;
	}

	public PixExtension getPixExtension() {
		return pixExtension;
	}

	public void setPixExtension(PixExtension pixExtension) {
		this.pixExtension = pixExtension;
	}
}
