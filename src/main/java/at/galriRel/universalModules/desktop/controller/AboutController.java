package at.galriRel.universalModules.desktop.controller;

import at.galriRel.universalModules.core.util.ErrorHandler;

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
		
		aboutLabel.setText("Version 1.0 | Contoso Devices");
	}
	
	/**
	 * Any failure, such as a malformed URI or a platform without desktop browse support, is only
	 * logged, so the click simply does nothing visible.
	 */
	private void openUrl(String url)
	{
		try {		
			URI uri = new URI(url);
			Desktop.getDesktop().browse(uri);
		}		
		catch (Exception ex)
		{
			ErrorHandler.logStackTrace(ex);
		}
	}
}
