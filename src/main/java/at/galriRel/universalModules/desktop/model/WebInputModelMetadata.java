package at.galriRel.universalModules.desktop.model;

/**
 * Describes one input of the module page: its data type ("boolean", "int" or "string") and the
 * number of bytes it takes in the settings.
 */
public class WebInputModelMetadata {
	private String dataType;
	private int byteCount;

	public String getDataType() {
		return dataType;
	}

	public int getByteCount() {
		return byteCount;
	}
}
