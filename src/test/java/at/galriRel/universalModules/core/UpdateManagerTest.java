/*
 * Tests UpdateManager. The server tests serve Versions.csv or a zipped firmware file from
 * HttpTestServer and check version filtering, sorting and the application update link. The others
 * check unzipping from a file and from the server, the hardware id check, and how
 * transformIntelHexContent groups Intel HEX records into FirmwareContentLine blocks. record and
 * zip build the inputs.
 */
package at.galriRel.universalModules.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.galriRel.universalModules.core.model.FirmwareContentLine;
import at.galriRel.universalModules.core.model.UpdateInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateManagerTest {
	/**
	 * Rows and hex lines are joined with the system line separator, and openContent must return
	 * the text with exactly these separators.
	 */
	private static final String NL = System.lineSeparator();
	/**
	 * One DesktopApplication row, one UM-5000 row, and three UM-4000 rows in the mixed order 1.2,
	 * 1.10, 1.9.
	 */
	private static final String VERSIONS = "DesktopApplication;1.1;http://updates.example/Download.html" + NL
			+ "UM-4000;1.2;http://updates.example/a.neh" + NL + "UM-5000;3.0;http://updates.example/b.neh" + NL
			+ "UM-4000;1.10;http://updates.example/c.neh" + NL + "UM-4000;1.9;http://updates.example/d.neh" + NL;

	private final UpdateManager manager = new UpdateManager();

	@Test
	void versionsAndApplicationUpdateComeFromTheServer() throws Exception {
		HttpServer server = HttpTestServer.start(Map.of("/UniversialModule/Versions.csv", VERSIONS.getBytes()));
		try {
			// Nur diese Hardware, die neueste zuerst (1.10 ist neuer als 1.9)
			List<UpdateInfo> versions = manager.getFirmwareVersions("UM-4000");
			assertEquals(Arrays.asList("1.10", "1.9", "1.2"), versions.stream().map(UpdateInfo::getVersion).toList());
			assertEquals("http://updates.example/c.neh", versions.get(0).getFirmwareUrl());

			// An application update link comes back only when the given version, here 1.0, is
			// below the listed 1.1; an equal version gives null.
			assertEquals("http://updates.example/Download.html", manager.getApplicationUpdateLink(1.0));
			assertNull(manager.getApplicationUpdateLink(1.1));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void zippedFirmwareIsReadFromFileAndServerAndCheckedAgainstTheHardwareId(@TempDir Path dir) throws Exception {
		// One four-byte data record and the end-of-file record, then a last line with the hardware
		// id that checkModuleCompatibility compares against.
		String hex = ":0400000001020304F2" + NL + ":00000001FF" + NL + "UM-4000" + NL;
		Path file = dir.resolve("firmware.neh");
		Files.write(file, zip(hex));
		HttpServer server = HttpTestServer.start(Map.of("/firmware.neh", zip(hex)));
		try {
			assertEquals(hex, manager.openContent(file.toString(), true));
			assertEquals(hex, manager.downloadContent("http://updates.example/firmware.neh", true));
		} finally {
			server.stop(0);
		}
		assertTrue(manager.checkModuleCompatibility("UM-4000", hex));
		assertFalse(manager.checkModuleCompatibility("UM-5000", hex));
	}

	@Test
	void intelHexIsJoinedSplitAt512BytesAndCutAtGapsAndBankChanges() throws Exception {
		List<String> lines = new ArrayList<String>();
		byte[] data = new byte[524];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		// The first record holds 12 bytes at 0, then 32 records of 16 bytes cover 12 to 523. The
		// addresses run on without gaps, so they are joined and cut at 512: block 0 with 512
		// bytes, block 0x200 with 12.
		lines.add(record(0, 0, Arrays.copyOfRange(data, 0, 12)));
		for (int address = 12; address < 524; address += 16)
			lines.add(record(address, 0, Arrays.copyOfRange(data, address, address + 16)));
		// The jump to 0x1000 leaves a gap and starts a new block.
		lines.add(record(0x1000, 0, new byte[16]));
		// A type 4 record with data 0x0002 changes the bank. 0x1010 continues 0x1000 plus 16, but
		// it still starts a new block, in bank 2.
		lines.add(record(0, 4, new byte[] { 0, 2 }));
		lines.add(record(0x1010, 0, new byte[16]));
		lines.add(record(0, 1, new byte[0]));
		lines.add("UM-4000");

		List<FirmwareContentLine> result = manager.transformIntelHexContent(String.join(NL, lines));

		assertEquals(4, result.size());
		assertLine(result.get(0), 0, 512, 0);
		assertArrayEquals(Arrays.copyOfRange(data, 0, 512), result.get(0).getContentBytes());
		assertLine(result.get(1), 0x200, 12, 0);
		assertArrayEquals(Arrays.copyOfRange(data, 512, 524), result.get(1).getContentBytes());
		assertLine(result.get(2), 0x1000, 16, 0);
		assertLine(result.get(3), 0x1010, 16, 2);
	}

	private static void assertLine(FirmwareContentLine line, int address, int byteCount, int memoryBank) {
		assertEquals(address, line.getAddress());
		assertEquals(byteCount, line.getByteCount());
		assertEquals(memoryBank, line.getMemoryBank());
	}

	/**
	 * Builds an Intel HEX line: count, address high and low, type, data, then the low 8 bits of
	 * minus the byte sum. Example: record(0, 1, {}) sums 1 and gives ":00000001FF". Signed bytes
	 * don't change the sum modulo 256.
	 */
	private static String record(int address, int type, byte[] data) {
		byte[] body = new byte[4 + data.length];
		body[0] = (byte) data.length;
		body[1] = (byte) (address >> 8);
		body[2] = (byte) address;
		body[3] = (byte) type;
		System.arraycopy(data, 0, body, 4, data.length);
		int sum = 0;
		StringBuilder builder = new StringBuilder(":");
		for (byte b : body) {
			sum += b;
			builder.append(String.format("%02X", b));
		}
		return builder.append(String.format("%02X", -sum & 0xff)).toString();
	}

	private static byte[] zip(String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// A single entry is enough for the unzipping tested here.
			zip.putNextEntry(new ZipEntry("firmware.hex"));
			zip.write(content.getBytes());
		}
		return bytes.toByteArray();
	}
}
