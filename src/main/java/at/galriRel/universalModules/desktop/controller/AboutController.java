package at.galriRel.universalModules.desktop.controller;

import at.galriRel.universalModules.core.util.ErrorHandler;
import at.galriRel.universalModules.desktop.Main;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;

/**
 * Controller for the about view. The three fields are injected by FXMLLoader by matching fx:id
 * names in the view, so renaming a field means renaming it in the FXML too.
 */
public class AboutController implements Initializable{
	
	@FXML
	private Hyperlink neuhausLink;
	
	@FXML
	private Hyperlink lexonLink;
	
	@FXML
	private Label aboutLabel;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		neuhausLink.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
				openUrl("http://www.contoso-devices.example/");				
			}
		});
		
		lexonLink.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
				openUrl("http://www.partner-site.example/");
			}
		});
		
		aboutLabel.setText("Version " + Main.VERSION + " | Contoso Devices");
	}
	
	/**
	 * Opens the address in the browser on a background thread: on Linux the call waits for the GTK
	 * lock that the JavaFX Application Thread holds. Any failure, such as a malformed URI or a
	 * platform without desktop browse support, is only logged, so nothing visible happens.
	 */
	public static void openUrl(final String url)
	{
		new Thread(new Runnable() {
			public void run() {
				try {
					URI uri = new URI(url);
					Desktop.getDesktop().browse(uri);
				}
				catch (Exception ex)
				{
					ErrorHandler.logStackTrace(ex);
				}
			}
		}).start();
	}
}
