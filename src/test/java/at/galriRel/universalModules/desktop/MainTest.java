/*
 * Checks the whole desktop program. It starts stubs/module/module.py as a separate process on
 * /dev/ttyUSB98 and collects its output lines, then runs Main.start on a new Stage. The test
 * drives the window on the JavaFX thread through lookups on Main.rootLayout and scripts run in the
 * page's WebView. It verifies results by polling labels, page functions and the "gespeichert: "
 * lines the process prints.
 */
package at.galriRel.universalModules.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import at.galriRel.universalModules.desktop.util.LocalizationHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Startet das Programm wie Main es tut und laesst es mit dem Modul-Stand-in (stubs/module) an einem
 * virtuellen Seriellport arbeiten. Braucht root (fuer den Portnamen unter /dev) und eine Anzeige.
 */
class MainTest {
	private static final List<String> moduleOutput = Collections.synchronizedList(new ArrayList<String>());
	private static Process module;

	@BeforeAll
	static void startModuleAndProgram() throws Exception {
		// assumeTrue skips the class rather than failing it when these conditions are not met;
		// module then stays null.
		assumeTrue("root".equals(System.getProperty("user.name")) && System.getenv("DISPLAY") != null, "braucht root und eine Anzeige");
		// Clears the node that holds the stored language settings, which LocalizationHandlerTest
		// writes too, so the run starts without stored language settings.
		Preferences.userRoot().node("/at/galriRel/universalModules/desktop/controller").clear();

		// Error output is merged into the same stream so the reader thread sees every line.
		module = new ProcessBuilder("python3", "stubs/module/module.py", "--port", "/dev/ttyUSB98").redirectErrorStream(true).start();
		// A daemon thread does not keep the JVM alive; it reads until the process's output ends.
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(module.getInputStream())).lines().forEach(moduleOutput::add));
		reader.setDaemon(true);
		reader.start();

		// Platform.startup starts the JavaFX toolkit and runs the lambda on its thread; it may be
		// called only once per JVM.
		Platform.startup(() -> new Main().start(new Stage()));
	}

	@AfterAll
	static void stopModule() {
		if (module != null)
			module.destroy();
	}

	@Test
	void moduleIsReadWrittenTranslatedAndUnplugged() throws Exception {
		// Anstecken: Ids in den Labels, Einstellungen auf der Seite des Moduls
		waitFor(() -> "UM-4000".equals(label("connectedHardwareName")) && "1.0".equals(label("connectedSoftwareName")));
		waitFor(() -> script("getOutputs()").contains("Pump"));
		// The page's general inputs as JSON, each with the data type and byte count used to build
		// the settings bytes.
		assertEquals("[{\"value\":\"Module A\",\"modelMetadata\":{\"dataType\":\"string\",\"byteCount\":12}},"
				+ "{\"value\":60,\"modelMetadata\":{\"dataType\":\"int\",\"byteCount\":2}},"
				+ "{\"value\":true,\"modelMetadata\":{\"dataType\":\"boolean\",\"byteCount\":1}}]", script("getGeneral()"));

		// Uebertragen: der geaenderte Wert landet im Modul (321 = 0x0141), die anderen bleiben
		script("rows()[0].querySelectorAll('input')[2].value = 321");
		fire("transferSettingsButton");
		// The script prints one "gespeichert: " line for each settings write it receives.
		waitFor(() -> stored().size() == 1);
		assertEquals("10 01 01 50 75 6d 70 ff ff ff ff 01 41 03 11 01 00 56 61 6c 76 65 ff ff ff 03 e8 07 "
				+ "12 ff ff ff ff ff ff ff ff ff ff ff ff ff 13 ff ff ff ff ff ff ff ff ff ff ff ff ff "
				+ "4d 6f 64 75 6c 65 20 41 ff ff ff ff 00 3c 01", stored().get(0));

		// Ein ungueltiger Wert zeigt die Meldung der Seite und sendet nichts
		script("rows()[0].querySelectorAll('input')[2].value = 99999");
		fire("transferSettingsButton");
		waitFor(() -> !script("document.getElementById('messages').textContent").isEmpty());
		// Gives a write that might still be on its way time to show up before asserting that
		// nothing new was stored.
		Thread.sleep(1000);
		assertEquals(1, stored().size());

		// Aktualisieren liest den gespeicherten Wert zurueck
		fire("refreshSettingsButton");
		// The refresh only finds 321 if it was read back from the process.
		waitFor(() -> script("getOutputs()").contains("\"value\":321"));

		// Sprache der Seite: das Fenster wechselt mit und merkt sie sich
		script("document.getElementById('language').value = '2'; languageChanged()");
		waitFor(() -> "Aktualisieren".equals(onFxThread(() -> ((Button) Main.rootLayout.lookup("#refreshSettingsButton")).getText())));
		// The key really is spelled MoudleLanguageId.
		assertEquals(2, Preferences.userRoot().node("/at/galriRel/universalModules/desktop/controller").getInt("MoudleLanguageId", -1));
		assertEquals("Übertragen", LocalizationHandler.getResourceString("transfer_settings"));

		// Abstecken
		module.destroy();
		// Ending the process unplugs the module; the window shows "not connected" and disables the
		// transfer button.
		waitFor(() -> "not connected".equals(label("connectedHardwareName")));
		assertTrue(onFxThread(() -> Main.rootLayout.lookup("#transferSettingsButton").isDisabled()));
	}

	private static List<String> stored() {
		List<String> stored = new ArrayList<String>();
		// Iterating a synchronizedList requires holding its lock while the reader thread keeps
		// adding lines.
		synchronized (moduleOutput) {
			for (String line : moduleOutput)
				if (line.trim().startsWith("gespeichert: "))
					stored.add(line.trim().substring(13));
		}
		return stored;
	}

	private static String label(String id) throws Exception {
		return onFxThread(() -> ((Label) Main.rootLayout.lookup("#" + id)).getText());
	}

	private static void fire(String id) throws Exception {
		onFxThread(() -> {
			((Button) Main.rootLayout.lookup("#" + id)).fire();
			return null;
		});
	}

	private static String script(String script) throws Exception {
		return onFxThread(() -> String.valueOf(((WebView) Main.rootLayout.lookup("#webview")).getEngine().executeScript(script)));
	}

	private static <T> T onFxThread(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<T>(callable);
		Platform.runLater(task);
		// Waits at most 10 s; an exception from the callable comes back wrapped in an
		// ExecutionException.
		return task.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Polls every 200 ms for up to 30 s and treats an exception from the condition as not yet
	 * true.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				if (condition.call())
					return;
			} catch (Exception ex) {
				// Seite noch nicht geladen
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Zeit abgelaufen");
			Thread.sleep(200);
		}
	}
}
