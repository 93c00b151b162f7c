/*
 * Runs CommunicationManager against TestModule, an in-process ICommunicationService that parses
 * every frame the manager writes, records it in requests, and schedules a reply on one background
 * thread through the receive listener it was handed. Before calling the manager, tests set the
 * module's volatile fields (nacks, invalidChecksums, answerOpen, writeMillis). They then check the
 * ordered control bytes from controls() and the contents of single requests. Replies reach the
 * manager only through the listener stored by setReceiveListener, so connect() must run before
 * each test.
 */
package at.galriRel.universalModules.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import at.galriRel.universalModules.core.interfaces.ICommunicationService;
import at.galriRel.universalModules.core.interfaces.IProgressListener;
import at.galriRel.universalModules.core.interfaces.IReceiveListener;
import at.galriRel.universalModules.core.interfaces.IStateListener;
import at.galriRel.universalModules.core.model.CommunicationType;
import at.galriRel.universalModules.core.model.FirmwareContentLine;
import at.galriRel.universalModules.core.model.TransmitionData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommunicationManagerTest {
	/**
	 * JUnit creates a new test instance for each test method by default, so every test starts with
	 * a fresh module and manager and no recorded requests or leftover NACK counts.
	 */
	private final TestModule module = new TestModule();
	private final CommunicationManager manager = new CommunicationManager();

	@BeforeEach
	void connect() {
		manager.setCommunicationService(module);
	}

	@Test
	void readsSettingsIdsAndWebsiteEachBetweenOpenAndClose() throws Exception {
		assertArrayEquals(module.settings, manager.readSettings());
		assertEquals("UM-4000", manager.getHardwareId());
		assertEquals("1.0", manager.getSoftwareId());
		assertArrayEquals(TestModule.WEBSITE, manager.readWebsite());

		// Each read is wrapped in its own open (0x06) and close (0x17), in call order: settings
		// 0x02, hardware id 0x0B, software id 0x0D, website 0x0C.
		assertEquals(Arrays.asList(0x06, 0x02, 0x17, 0x06, 0x0B, 0x17, 0x06, 0x0D, 0x17, 0x06, 0x0C, 0x17), module.controls());
		// The first request is the open frame, and its content is two zero bytes.
		assertArrayEquals(new byte[] { 0, 0 }, module.requests.get(0).getContent());
	}

	@Test
	void readSettingsRetriesAReplyWithAnInvalidChecksum() throws Exception {
		// The first 0x02 reply goes out with its checksum raised by one, so the manager must ask
		// again and the second, intact reply is returned.
		module.invalidChecksums = 1;

		assertArrayEquals(module.settings, manager.readSettings());
		assertEquals(2, Collections.frequency(module.controls(), 0x02));
	}

	@Test
	void writeSettingsRetriesAfterNackAndFailsWhenEveryAttemptIsRefused() throws Exception {
		byte[] settings = { 9, 8, 7 };
		manager.writeSettings(settings);
		assertArrayEquals(settings, module.settings);

		module.nacks = 1;
		manager.writeSettings(new byte[] { 1 });
		assertArrayEquals(new byte[] { 1 }, module.settings);
		// The first writeSettings sent one 0x03 frame; this call sends two, the refused one and
		// the accepted one, giving 3.
		assertEquals(3, Collections.frequency(module.controls(), 0x03));

		module.nacks = 10;
		Exception error = assertThrows(Exception.class, () -> manager.writeSettings(new byte[] { 2 }));
		assertEquals("writeData: NACK Flag received", error.getMessage());
		// Ein Versuch und drei Wiederholungen
		assertEquals(7, Collections.frequency(module.controls(), 0x03));
		// The module only takes the content of a 0x03 frame while nacks is 0, so the previous
		// value stays.
		assertArrayEquals(new byte[] { 1 }, module.settings);
	}

	@Test
	void writeFirmwareErasesUploadsEveryLineAndReportsProgressUpTo100() throws Exception {
		// Synchronized because the listener may be called from another thread than the test.
		final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
		manager.setProgressListener(new IProgressListener() {
			public void progressChanged(int percentage) {
				progress.add(percentage);
			}

			public void progressCompleted() {
				// -1 records progressCompleted in the same list, so its position among the
				// percentages can be asserted.
				progress.add(-1);
			}
		});
		ArrayList<FirmwareContentLine> lines = new ArrayList<FirmwareContentLine>();
		// The request asserts below show how each line is sent: one bank byte, then the address
		// high and low bytes, then the data bytes decoded from the hex text.
		lines.add(new FirmwareContentLine(2, 0x1234, 1, "abcd"));
		lines.add(new FirmwareContentLine(1, 0x0200, 0, "ff"));

		manager.writeFirmware(lines, CommunicationType.Module);

		// Open, erase 0x30, one 0x31 per line, then 0x32; the list holds no close frame 0x17.
		assertEquals(Arrays.asList(0x06, 0x30, 0x31, 0x31, 0x32), module.controls());
		assertArrayEquals(new byte[] { 1, 0x12, 0x34, (byte) 0xab, (byte) 0xcd }, module.requests.get(2).getContent());
		assertArrayEquals(new byte[] { 0, 0x02, 0x00, (byte) 0xff }, module.requests.get(3).getContent());
		// Loeschen 5 bis 50, Hochladen 50 bis 100
		assertEquals(Arrays.asList(5, 25, 50, 50, 75, -1, 100), progress);
	}

	@Test
	void answersArrivingWhileTheWriteIsStillRunningAreNotLost() throws Exception {
		// write sleeps 100 ms after scheduling its replies at 20 ms, so every reply arrives before
		// write returns. assertTimeoutPreemptively turns a lost reply, which would leave the
		// manager waiting, into a failure after 15 s.
		module.writeMillis = 100;
		ArrayList<FirmwareContentLine> lines = new ArrayList<FirmwareContentLine>();
		lines.add(new FirmwareContentLine(1, 0x0200, 0, "ff"));

		assertTimeoutPreemptively(Duration.ofSeconds(15), () -> manager.writeFirmware(lines, CommunicationType.Module));
		assertEquals(Arrays.asList(0x06, 0x30, 0x31, 0x32), module.controls());
	}

	@Test
	void openWithoutRetryFailsOnTheFirstMissingAnswer() {
		module.answerOpen = false;

		// With answerOpen false the 0x06 frame gets no reply, and with retry turned off it is the
		// only frame sent.
		assertThrows(Exception.class, () -> manager.openModule(CommunicationType.Module, false, 100));
		assertEquals(Arrays.asList(0x06), module.controls());
	}

	@Test
	void protocolCallsSendTheFramesTheModuleExpects() throws Exception {
		manager.writeAcknowledge(0);
		manager.writeNotAcknowledge(0);
		// The program's frames start with 0xAA and the module's with 0x55. This acknowledge frame
		// has no content and control byte 0x0A.
		assertArrayEquals(new byte[] { (byte) 0xAA, 0, 0, 0x0A, (byte) 0xFF, 0x4C }, module.requests.get(0).getDataBytes());
		assertEquals(0x15, module.requests.get(1).getControlByteInt());

		manager.writeCompleteFlag(0, 0x1234);
		assertEquals(Arrays.asList(0x0A, 0x15, 0x06, 0x03, 0x17), module.controls());
		// writeCompleteFlag wraps its 0x03 frame in open and close, and this is the content of
		// that 0x03 frame.
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x34 }, module.requests.get(3).getContent());

		// Ein NACK auf das Schliessen ist ein Fehler
		module.nacks = 1;
		// The close frame 0x17 uses up the single pending NACK and gets 0x15, which the manager
		// reports as an exception.
		assertThrows(Exception.class, () -> manager.closeModule());
		manager.openModule(CommunicationType.Module);
		manager.closeModule();
		// The failed close adds one 0x17, and the following open and close add 0x06 and 0x17.
		assertEquals(Arrays.asList(0x0A, 0x15, 0x06, 0x03, 0x17, 0x17, 0x06, 0x17), module.controls());
	}

	/**
	 * Test-Helfer: antwortet auf die Frames des Programms wie ein Modul, asynchron und nach einer
	 * kurzen Verzoegerung. Frames mit Startbyte 0x55.
	 */
	static class TestModule implements ICommunicationService {
		/**
		 * Returned as the 0x0C reply and compared byte for byte with readWebsite.
		 */
		static final byte[] WEBSITE = { 0x50, 0x4b, 3, 4 };

		/**
		 * Every parsed frame written, in order. The test thread reads it through controls() and
		 * requests.get.
		 */
		final List<TransmitionData> requests = Collections.synchronizedList(new ArrayList<TransmitionData>());
		/**
		 * Returned for 0x02 and replaced by the content of a 0x03 frame, but only while no NACK is
		 * pending.
		 */
		volatile byte[] settings = { 0x10, 1, 1, (byte) 0xff };
		/**
		 * Number of upcoming 0x03, 0x17, 0x31 or 0x32 frames answered with NACK 0x15 instead of
		 * 0x0A; it counts down and never goes below 0.
		 */
		volatile int nacks;
		/**
		 * Number of upcoming 0x02 replies sent with a wrong checksum.
		 */
		volatile int invalidChecksums;
		volatile boolean answerOpen = true;
		/**
		 * When above 0, write blocks this many milliseconds after scheduling its replies.
		 */
		volatile int writeMillis;
		private volatile IReceiveListener receiveListener;
		/**
		 * A single thread runs the scheduled replies one at a time in order of due time, apart
		 * from the caller's thread.
		 */
		private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

		List<Integer> controls() {
			List<Integer> controls = new ArrayList<Integer>();
			for (TransmitionData request : requests)
				controls.add(request.getControlByteInt());
			return controls;
		}

		@Override
		public int write(byte[] bytes, int timeout) throws Exception {
			// Frame layout the parser expects: byte 0 start byte, byte 3 control byte, content
			// from index 4 up to the last two bytes, so the content count is length minus 6.
			TransmitionData request = new TransmitionData(bytes[0], bytes.length - 6, bytes[3], Arrays.copyOfRange(bytes, 4, bytes.length - 2));
			requests.add(request);

			switch (request.getControlByteInt()) {
			case 0x06:
				if (answerOpen)
					answer(0x0A, new byte[0], 20);
				break;
			case 0x0B:
				answer(0x0B, "UM-4000".getBytes(), 20);
				break;
			case 0x0D:
				answer(0x0D, "1.0".getBytes(), 20);
				break;
			case 0x0C:
				answer(0x0C, WEBSITE, 20);
				break;
			case 0x02:
				answer(0x02, settings, 20);
				break;
			// A 0x03 frame falls through to the ACK/NACK reply shared with 0x17, 0x31 and 0x32.
			case 0x03:
				if (nacks == 0)
					settings = request.getContent();
				// fall through
			case 0x17:
			case 0x31:
			case 0x32:
				answer(nacks > 0 ? 0x15 : 0x0A, new byte[0], 20);
				nacks = Math.max(0, nacks - 1);
				break;
			case 0x30:
				answer(0x30, new byte[] { 0, 1, 0, 2 }, 20);
				// Erase gets two progress replies, at 20 ms and 60 ms.
				answer(0x30, new byte[] { 0, 2, 0, 2 }, 60);
				break;
			}
			// Ein langsames Schreiben: die Antworten kommen, bevor write zurueckkehrt
			if (writeMillis > 0)
				Thread.sleep(writeMillis);
			return 0;
		}

		private void answer(int control, byte[] content, long delay) {
			// The reply is built with start byte 0x55 and the control byte it answers.
			final TransmitionData reply = new TransmitionData((byte) 0x55, content.length, (byte) control, content);
			if (control == 0x02 && invalidChecksums > 0) {
				invalidChecksums--;
				// Raising the stored checksum by one makes the frame fail the manager's check.
				reply.setCheckSum(reply.getCheckSum() + 1);
			}
			executor.schedule(() -> {
				// The listener gets the raw frame bytes first, then the parsed frame.
				receiveListener.dataBytesReceived(reply.getDataBytes());
				receiveListener.dataStreamReceived(reply);
			}, delay, TimeUnit.MILLISECONDS);
		}

		@Override
		public void setReceiveListener(IReceiveListener receiveListener) {
			this.receiveListener = receiveListener;
		}

		@Override
		public void setStateListener(IStateListener stateListener) {
		}

		@Override
		public void open() {
		}

		@Override
		public void close() {
		}
	}
}
