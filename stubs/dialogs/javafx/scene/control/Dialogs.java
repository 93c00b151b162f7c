/*
 * STAND-IN: ersetzt die Klasse javafx.scene.control.Dialogs aus dem separaten Dialogs-Jar der
 * JavaFX-2-Zeit, das kein Registry mehr anbietet. Nur die vom Programm aufgerufenen Teile, auf
 * Basis von JavaFX' Alert.
 */
package javafx.scene.control;

import javafx.stage.Stage;

public class Dialogs {

	public enum DialogOptions {
		YES_NO, OK
	}

	public enum DialogResponse {
		YES, NO, OK, CLOSED
	}

	public static void showErrorDialog(Stage owner, String message, String masthead, String title) {
		createAlert(Alert.AlertType.ERROR, owner, message, masthead, title).showAndWait();
	}

	/**
	 * YES_NO zeigt Ja und Nein, OK nur OK. Ein geschlossener Dialog liefert CLOSED.
	 */
	public static DialogResponse showConfirmDialog(Stage owner, String message, String masthead, String title, DialogOptions options) {
		Alert alert = createAlert(Alert.AlertType.CONFIRMATION, owner, message, masthead, title);
		if (options == DialogOptions.YES_NO)
			alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
		else
			alert.getButtonTypes().setAll(ButtonType.OK);

		ButtonType result = alert.showAndWait().orElse(null);
		if (result == ButtonType.YES)
			return DialogResponse.YES;
		if (result == ButtonType.NO)
			return DialogResponse.NO;
		if (result == ButtonType.OK)
			return DialogResponse.OK;
		return DialogResponse.CLOSED;
	}

	private static Alert createAlert(Alert.AlertType type, Stage owner, String message, String masthead, String title) {
		Alert alert = new Alert(type, message);
		if (owner != null)
			alert.initOwner(owner);
		alert.setHeaderText(masthead);
		alert.setTitle(title);
		return alert;
	}
}
