/*
 * Enumerates the two outcomes, Ok and Cancel, that callers can tell apart.
 */
package at.galriRel.universalModules.desktop.model;

public enum StageResult {
	Ok, Cancel
}
