/*
 * Callback contract reporting that an operation ended, with a success flag and a message.
 */
package at.galriRel.universalModules.desktop.interfaces;

public interface IFinishedEvent {
	void finished(boolean success, String message);
}
