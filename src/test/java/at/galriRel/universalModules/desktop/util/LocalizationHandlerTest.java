/*
 * Checks that LocalizationHandler stores a module language as serialized parts in the Preferences
 * under ModuleLanguageResources_ keys and reads it back. Resetting its static fields before
 * restoreModuleLanguage acts like a new program start. The node is the one MainTest clears.
 */
package at.galriRel.universalModules.desktop.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import at.galriRel.universalModules.desktop.model.LanguageResource;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class LocalizationHandlerTest {

	/**
	 * Builds count entries key0 to key(count-1) with values prefix plus index, then lets Gson fill
	 * the private fields of LanguageResource.
	 */
	private static List<LanguageResource> resources(int count, String value) {
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < count; i++)
			json.append(i == 0 ? "" : ",").append("{key: 'key" + i + "', value: '" + value + i + "'}");
		return Arrays.asList(new Gson().fromJson(json.append("]").toString(), LanguageResource[].class));
	}

	@Test
	void moduleLanguageIsStoredInPartsAndRestoredAtTheNextStart() throws Exception {
		// Gross genug fuer mehrere Teile in den Preferences
		LocalizationHandler.storeModuleLanguage(2, resources(800, "Wert"));
		Preferences preferences = Preferences.userRoot().node("/at/galriRel/universalModules/desktop/controller");
		// A part with suffix 2 shows that 800 entries were split into several parts.
		assertNotNull(preferences.getByteArray("ModuleLanguageResources_2", null));
		// Eine kleinere Sprache ersetzt alle alten Teile
		LocalizationHandler.storeModuleLanguage(3, resources(2, "Text"));
		// Storing language 3 with two entries removes the part with suffix 1 that language 2 had
		// left.
		assertNull(preferences.getByteArray("ModuleLanguageResources_1", null));

		LocalizationHandler.moduleLanguageResources = null;
		LocalizationHandler.moduleLanguageId = -1;
		LocalizationHandler.restoreModuleLanguage();

		assertEquals(3, LocalizationHandler.moduleLanguageId);
		assertEquals(2, LocalizationHandler.moduleLanguageResources.size());
		// key1 of language 3 holds "Text1".
		assertEquals("Text1", LocalizationHandler.getResourceString("key1"));
		// Was das Modul nicht kennt, kommt aus dem Bundle
		assertEquals("Refresh", LocalizationHandler.getResourceString("refresh_settings"));

		LocalizationHandler.moduleLanguageId = -1;
		assertFalse(LocalizationHandler.isModuleLanguageAvailable());
		// With moduleLanguageId at -1 the module resources are no longer used, so key1, which only
		// they held, no longer resolves.
		assertEquals("", LocalizationHandler.getResourceString("key1"));
	}
}
