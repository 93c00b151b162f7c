package at.galriRel.universalModules.desktop.model;

import java.io.Serializable;

/**
 * Key/value pair of a text in the module's language. Read by Gson from the module page and stored
 * serialized in the Preferences.
 */
public class LanguageResource implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
