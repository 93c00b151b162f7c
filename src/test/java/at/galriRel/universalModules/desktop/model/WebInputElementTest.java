/*
 * Reads a JSON input with Gson into WebInputElement, as values from the settings page are read,
 * and checks the bytes convertToByteStream returns for each data type and the cases it rejects.
 */
package at.galriRel.universalModules.desktop.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

class WebInputElementTest {

	/**
	 * Ein Wert, wie ihn Gson aus der Einstellungsseite liest.
	 */
	private static byte[] convert(String json) throws Exception {
		// Gson's fromJson is lenient, so the unquoted keys and single quotes in the test strings
		// are accepted.
		return new Gson().fromJson(json, WebInputElement.class).convertToByteStream();
	}

	@Test
	void pageValuesBecomeSettingsBytes() throws Exception {
		assertArrayEquals(new byte[] { 1 }, convert("{value: true, modelMetadata: {dataType: 'boolean', byteCount: 1}}"));
		assertArrayEquals(new byte[] { 0 }, convert("{value: false, modelMetadata: {dataType: 'boolean', byteCount: 1}}"));
		// Zahlen: gerundet, zwei Bytes hoeherwertiges zuerst, ein Byte behaelt die unteren 8 Bit
		assertArrayEquals(new byte[] { 0x01, (byte) 0xF5 }, convert("{value: 500.5, modelMetadata: {dataType: 'int', byteCount: 2}}"));
		// The value is given as text; 300 is 0x12C, and its low 8 bits 0x2C are 44.
		assertArrayEquals(new byte[] { 44 }, convert("{value: '300', modelMetadata: {dataType: 'int', byteCount: 1}}"));
		// Texte werden mit 0xff aufgefuellt
		assertArrayEquals(new byte[] { 'a', 'b', (byte) 0xff, (byte) 0xff }, convert("{value: 'ab', modelMetadata: {dataType: 'string', byteCount: 4}}"));
	}

	@Test
	void unsupportedInputsAreRejected() {
		// Rejected inputs: an int with 3 bytes, the unknown type "date", and a value without
		// modelMetadata.
		assertThrows(Exception.class, () -> convert("{value: 1, modelMetadata: {dataType: 'int', byteCount: 3}}"));
		assertThrows(Exception.class, () -> convert("{value: 1, modelMetadata: {dataType: 'date', byteCount: 1}}"));
		assertThrows(Exception.class, () -> convert("{value: 1}"));
	}
}
