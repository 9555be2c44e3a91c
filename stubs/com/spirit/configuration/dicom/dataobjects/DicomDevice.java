/* Stand-in for the maker's com.spirit configuration (not served): only what this project calls. */
package com.spirit.configuration.dicom.dataobjects;

/** A DICOM device entry (name, installed, type). A bean, kept by DicomDeviceManager. */
public class DicomDevice {

	private String name;
	private boolean installed;
	private String type;

	public DicomDevice() {
	}

	public DicomDevice(String name, boolean installed, String type) {
		this.name = name;
		this.installed = installed;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
