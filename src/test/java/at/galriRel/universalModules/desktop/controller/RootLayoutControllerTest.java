/*
 * Calls the private decompressWebsiteFromModule by reflection with a zip holding a single
 * index.html and expects the exact UTF-8 text back.
 */
package at.galriRel.universalModules.desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class RootLayoutControllerTest {

	@Test
	void websiteFromTheModuleKeepsUmlautsAcrossTheReadBuffer() throws Exception {
		// Das "ä" liegt genau auf der Grenze der 1024-Byte-Puffer
		String website = "a".repeat(1023) + "ändern";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write(website.getBytes(StandardCharsets.UTF_8));
		}

		Method decompress = RootLayoutController.class.getDeclaredMethod("decompressWebsiteFromModule", byte[].class);
		// Needed because the method is private.
		decompress.setAccessible(true);
		assertEquals(website, decompress.invoke(new RootLayoutController(), (Object) bytes.toByteArray()));
	}
}
