/*
 * Serializable value holder that bundles a raw settings byte array with a hardware id string and a
 * software id string. The constructor passes all three values through the public setters. The
 * settings array is kept by reference, so later changes to the caller's array show through
 * getSettings.
 */
package at.galriRel.universalModules.desktop.model;

import java.io.Serializable;

public class TemplateStore implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] settings;
	private String hardwareId;
	private String softwareId;

	public TemplateStore(byte[] settings, String hardwareId, String softwareId) {
		this.setSettings(settings);
		this.setHardwareId(hardwareId);
		this.setSoftwareId(softwareId);
	}

	public byte[] getSettings() {
		return settings;
	}

	public void setSettings(byte[] settings) {
		this.settings = settings;
	}

	public String getHardwareId() {
		return hardwareId;
	}

	public void setHardwareId(String hardwareId) {
		this.hardwareId = hardwareId;
	}

	public String getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
	}

}
