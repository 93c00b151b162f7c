/*
 * Resolves UI text from a key/value list supplied by the connected module, falling back to a
 * ResourceBundle for a locale derived from the system. The module list and its language id live in
 * static fields shared by all callers. storeModuleLanguage sets them and persists them as
 * Java-serialized bytes split over several Preferences keys, and restoreModuleLanguage rebuilds
 * them from those keys on a later run.
 */
package at.galriRel.universalModules.desktop.util;

import at.galriRel.universalModules.core.util.ErrorHandler;
import at.galriRel.universalModules.desktop.controller.RootLayoutController;
import at.galriRel.universalModules.desktop.model.LanguageResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

public class LocalizationHandler {
	/**
	 * null and -1 mean no module language; isModuleLanguageAvailable also requires the list to be
	 * non-empty.
	 */
	public static List<LanguageResource> moduleLanguageResources = null;
	public static int moduleLanguageId = -1;

	public static boolean isModuleLanguageAvailable() {
		if (moduleLanguageResources != null && !moduleLanguageResources.isEmpty() && moduleLanguageId != -1) {
			return true;
		} else {
			return false;
		}
	}

	public static String getResourceString(String resource) {
		try {
			if (isModuleLanguageAvailable()) {
				// Read module language
				for (LanguageResource languageResource : moduleLanguageResources) {
					// Linear search returning the first entry whose key matches; a key absent from
					// the module list falls back to the bundle.
					if (languageResource.getKey().equals(resource)) {
						return languageResource.getValue();
					}
				}
				return getResourceBundle().getString(resource);
			} else {
				return getResourceBundle().getString(resource);
			}
		} catch (Exception ex) {
			// A key missing from the bundle, or any other failure, is logged and yields an empty
			// string.
			ErrorHandler.logStackTrace(ex);
			return "";
		}
	}

	public static Locale getLocale() {
		try {
			// German, French and English keep the system country, so de_AT stays de_AT; any other
			// language, such as es_ES, becomes en_US.
			if (Locale.getDefault().getLanguage().equals("de")) {
				return new Locale("de", Locale.getDefault().getCountry());
			} else if (Locale.getDefault().getLanguage().equals("fr")) {
				return new Locale("fr", Locale.getDefault().getCountry());
			} else if (Locale.getDefault().getLanguage().equals("en")) {
				return new Locale("en", Locale.getDefault().getCountry());
			} else {
				// change system if language is not available yet
				return new Locale("en", "US");
			}
		} catch (Exception ex) {
			ErrorHandler.logStackTrace(ex);
			// change system if language is not available yet
			return new Locale("en", "US");
		}
	}

	// This methode stores the language which is available in the connected module
	public static void storeModuleLanguage(int languageId, List<LanguageResource> resources) throws Exception {
		try {
			// Memory is updated before persisting, so the new values stay in use even if the
			// Preferences writes then fail.
			moduleLanguageResources = resources;
			moduleLanguageId = languageId;

			// Store Module Language ID
			Preferences pref = Preferences.userNodeForPackage(RootLayoutController.class);
			// This key spelling must match the one read in restoreModuleLanguage.
			pref.putInt("MoudleLanguageId", languageId);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// Serializing the list requires its elements to be Serializable, else
			// NotSerializableException is thrown.
			oos.writeObject(resources);
			oos.close();

			// Remove Existing language data
			int keyCounter = 0;
			// Deletes the base key and its numbered successors up to the first gap, so a shorter
			// new payload leaves no stale trailing part for a restore to append.
			while (true) {
				String key = "";
				if (keyCounter == 0) {
					key = "ModuleLanguageResources";
				} else {
					key = "ModuleLanguageResources_" + keyCounter;
				}

				if (pref.getByteArray(key, null) == null) {
					break;
				} else {
					pref.remove(key);
					keyCounter++;
				}

			}

			// Store modle language data in parts
			byte[] serializedResourceData = bos.toByteArray();
			// Preferences.putByteArray rejects arrays longer than three quarters of
			// MAX_VALUE_LENGTH, 6144 bytes, so each part stays below that.
			int maxByteCountPerTime = 6000;
			keyCounter = 0;
			while (true) {
				String key = "";
				if (keyCounter == 0) {
					key = "ModuleLanguageResources";
				} else {
					key = "ModuleLanguageResources_" + keyCounter;
				}

				// For 14000 bytes the base key holds bytes 0 to 5999, _1 holds 6000 to 11999 and
				// _2 the last 2000, which ends the loop; exactly 6000 bytes use only the base key.
				if (serializedResourceData.length - (keyCounter * maxByteCountPerTime) <= maxByteCountPerTime) {
					// Rest is not larger than maxByteCountPerTime > Store last part and break
					pref.putByteArray(key, Arrays.copyOfRange(serializedResourceData, keyCounter * maxByteCountPerTime,
							serializedResourceData.length));
					break;
				} else {
					pref.putByteArray(key, Arrays.copyOfRange(serializedResourceData, keyCounter * maxByteCountPerTime,
							(keyCounter * maxByteCountPerTime) + maxByteCountPerTime));
					keyCounter++;
				}

			}
		} catch (Exception ex) {
			// Exceptions propagate unchanged to the caller.
			throw ex;
		}
	}

	// This methode restores the language which is available in the connected
	// module
	@SuppressWarnings("unchecked")
	public static void restoreModuleLanguage() throws Exception {
		try {
			// Get moudle language id
			Preferences pref = Preferences.userNodeForPackage(RootLayoutController.class);
			// A missing id yields -1.
			moduleLanguageId = pref.getInt("MoudleLanguageId", -1);

			// Read all module language data in parts
			ArrayList<Byte> serializedLanguageData = new ArrayList<Byte>();
			int resourceCounter = 0;
			// Concatenates parts in key order until the first missing key, matching the layout
			// written by storeModuleLanguage.
			while (true) {
				String key = "";
				if (resourceCounter == 0) {
					key = "ModuleLanguageResources";
				} else {
					key = "ModuleLanguageResources_" + resourceCounter;
				}

				if (pref.getByteArray(key, null) == null) {
					break;
				} else {
					byte[] resourcePart = pref.getByteArray(key, new byte[] {});
					for (byte p : resourcePart) {
						serializedLanguageData.add(p);
					}
					resourceCounter++;
				}

			}
			byte[] serializedLanguageDataRaw = new byte[serializedLanguageData.size()];
			for (int i = 0; i < serializedLanguageData.size(); i++) {
				serializedLanguageDataRaw[i] = (byte) serializedLanguageData.get(i);
			}

			// With no stored parts the list is left as it was, which is null on a fresh start.
			if (serializedLanguageDataRaw.length == 0) {
				return;
			}

			// Deserialize restored data
			ByteArrayInputStream bis = new ByteArrayInputStream(serializedLanguageDataRaw);
			ObjectInputStream ois = new ObjectInputStream(bis);
			// Unchecked cast; the element type is not checked until elements are used.
			moduleLanguageResources = (List<LanguageResource>) ois.readObject();

		} catch (Exception ex) {
			throw ex;
		}
	}

	// Holt Resourcen aus dem lokalen Bundle
	public static ResourceBundle getResourceBundle() {
		// Standard ResourceBundle lookup and fallback apply for the locale from getLocale.
		return ResourceBundle.getBundle("at.galriRel.universalModules.desktop.bundle.Bundle", getLocale());
	}
}
