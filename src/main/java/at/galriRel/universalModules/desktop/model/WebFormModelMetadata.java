/*
 * Mutable bean with no behaviour of its own: it carries a type string, three strings named as
 * function names for getting a value, setting a value and getting input metadata, and three
 * integers called count, size and startingCodeByte. Nothing is validated, and the strings start as
 * null and the integers as 0 until a setter runs.
 */
package at.galriRel.universalModules.desktop.model;

public class WebFormModelMetadata {
	private String type;
	private String functionNameForGettingValue;
	private String functionNameForSettingValue;
	private String functionNameForGettingInputMetadata;
	/**
	 * These three ints have no range check, so negative values are stored exactly as given.
	 */
	private int count;
	private int size;
	private int startingCodeByte;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFunctionNameForGettingValue() {
		return functionNameForGettingValue;
	}

	public void setFunctionNameForGettingValue(String functionNameForGettingValue) {
		this.functionNameForGettingValue = functionNameForGettingValue;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getStartingCodeByte() {
		return startingCodeByte;
	}

	public void setStartingCodeByte(int startingCodeByte) {
		this.startingCodeByte = startingCodeByte;
	}

	public String getFunctionNameForSettingValue() {
		return functionNameForSettingValue;
	}

	public void setFunctionNameForSettingValue(String functionNameForSettingValue) {
		this.functionNameForSettingValue = functionNameForSettingValue;
	}

	public String getFunctionNameForGettingInputMetadata() {
		return functionNameForGettingInputMetadata;
	}

	public void setFunctionNameForGettingInputMetadata(String functionNameForGettingInputMetadata) {
		this.functionNameForGettingInputMetadata = functionNameForGettingInputMetadata;
	}
}
