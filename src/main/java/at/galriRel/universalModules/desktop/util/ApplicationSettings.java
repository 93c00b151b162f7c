/*
 * Remembers one path across runs under the key LastSelectedPath in the user Preferences node of
 * RootLayoutController's package; every failure is swallowed, so callers get an empty string or
 * null instead of an exception.
 */
package at.galriRel.universalModules.desktop.util;

import at.galriRel.universalModules.desktop.controller.RootLayoutController;

import java.io.File;
import java.util.prefs.Preferences;

public class ApplicationSettings {
	public static void setLastSelectedPath(String path) {
		try {
			Preferences.userNodeForPackage(RootLayoutController.class).put("LastSelectedPath", path);
		} catch (Exception e) {
		}
	}

	public static String getLastSelectedPath() {
		try {
			return Preferences.userNodeForPackage(RootLayoutController.class).get("LastSelectedPath", "");
		} catch (Exception e) {
			return "";
		}
	}

	public static File getLastSelectedFile() {
		try {
			File f = new File(getLastSelectedPath());
			// A directory is returned itself and a file path yields its folder; an empty stored
			// path has no parent, so the NullPointerException is caught and null returned.
			if (f.exists() || f.getParentFile().exists()) {
				if (f.isDirectory()) {
					return f;
				} else {
					return f.getParentFile();
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
