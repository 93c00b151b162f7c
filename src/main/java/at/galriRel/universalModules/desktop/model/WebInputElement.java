/*
 * Pairs a value with input model metadata and encodes that value into a fixed-length byte array
 * whose data type and length come from the metadata. The no-argument constructor leaves both
 * fields null, so setModelMetadata must be called before convertToByteStream, which throws
 * otherwise.
 */
package at.galriRel.universalModules.desktop.model;

import at.galriRel.universalModules.core.util.DataTypeHandler;

public class WebInputElement {
	private WebInputModelMetadata modelMetadata;
	private Object value;

	public WebInputElement() {
	}

	public WebInputElement(Object value, WebInputModelMetadata modelMetadata) {
		this.setValue(value);
		this.setModelMetadata(modelMetadata);
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public WebInputModelMetadata getModelMetadata() {
		return modelMetadata;
	}

	public void setModelMetadata(WebInputModelMetadata modelMetadata) {
		this.modelMetadata = modelMetadata;
	}

	public byte[] convertToByteStream() throws Exception {
		if (modelMetadata == null) {
			throw new Exception("ModelMeta was not defined");
		}

		// The buffer length comes from getByteCount, and bytes a branch does not write stay 0; a
		// count of 0 makes the boolean branch fail with an index error.
		byte returnBytes[] = new byte[modelMetadata.getByteCount()];

		if (modelMetadata.getDataType().equals("boolean")) {
			// BOOLEAN 000 = False 001 True (gibt nur ein Byte)

			if ((Boolean) getValue()) {
				returnBytes[0] = 1;
			} else {
				returnBytes[0] = 0;
			}

		} else if (modelMetadata.getDataType().equals("int")) {
			// INT

			System.out.println("Value" + getValue());
			// Accepts a numeric String, a Double rounded to nearest (2.5 becomes 3), or anything
			// else cast to int, which needs an Integer and throws ClassCastException for other
			// types.
			int val;
			if (getValue() instanceof String) {
				val = Integer.parseInt((String) getValue());
			} else if (getValue() instanceof Double) {
				val = (int) Math.round((Double) getValue());
			} else {
				val = (int) getValue();
			}

			if (modelMetadata.getByteCount() == 1) {
				// Keeps only the low 8 bits, so 300 is written as 44.
				returnBytes[0] = (byte) val;
			} else if (modelMetadata.getByteCount() == 2) {
				// Writes element 1 of intToByteArray's result first and element 0 second, the
				// reverse of that array's order.
				returnBytes[0] = DataTypeHandler.intToByteArray(val)[1];
				returnBytes[1] = DataTypeHandler.intToByteArray(val)[0];
			} else {
				throw new Exception("Es werden nur max 2 Bytes bei Integer unterstützt");
			}
		} else if (modelMetadata.getDataType().equals("string")) {
			// Replaces the buffer with the result of copyByteArray on the ASCII bytes, the target
			// length and the byte value 255; a null value throws NullPointerException here.
			returnBytes = DataTypeHandler.copyByteArray(((String) getValue()).getBytes("ASCII"),
					modelMetadata.getByteCount(), (byte) 255);
		} else {
			throw new Exception("ERROR wurde keine unterstützter Datentype angegeben");
		}

		return returnBytes;
	}
}
