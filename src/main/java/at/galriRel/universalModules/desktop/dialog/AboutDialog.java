/*
 * Shows a modal, non-resizable utility window with the about view, loaded from FXML using the
 * localized resource bundle and the shared stylesheet. While it is showing, the main window's root
 * layout is disabled, and it is enabled again when the window hides; Escape closes it. If loading
 * the view fails, the error is only logged and the stage is left without a scene.
 */
package at.galriRel.universalModules.desktop.dialog;

import at.galriRel.universalModules.core.util.ErrorHandler;
import at.galriRel.universalModules.desktop.Main;
import at.galriRel.universalModules.desktop.util.LocalizationHandler;

import java.io.IOException;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class AboutDialog extends Stage{
	
	private Stage currentStage;
	
	public AboutDialog(Stage owningStage)
	{
		try{
			
			// Kept so the anonymous key handler below can close this stage.
			currentStage = this;
			
			this.initOwner(owningStage);
	        this.initModality(Modality.APPLICATION_MODAL);
	        this.initStyle(StageStyle.UTILITY);
	        this.setResizable(false);	        
	        
	        // Position dialog relative to main window
	        this.setX((owningStage.getX() + owningStage.getWidth()) / 2);
	        // Each coordinate is half of the owner's position plus its size; an owner at x 100
	        // with width 800 puts the left edge at 450.
	        this.setY((owningStage.getY() + owningStage.getHeight()) / 2);
	        
	        addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {					
					Main.rootLayout.setDisable(true);					
				}
	        });
	        
	        addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {				
					Main.rootLayout.setDisable(false);
				}
	        });
	        
			FXMLLoader loader = new FXMLLoader(
					Main.class.getResource(
		                     "view/AboutView.fxml"));
			
			loader.setResources(LocalizationHandler.getResourceBundle());
			
			BorderPane viewPanel = (BorderPane)loader.load();			
			final Scene scene = new Scene(viewPanel, 400, 350);
			 
			scene.getStylesheets().add(Main.class.getResource("application.css").toExternalForm());
			 
			this.setTitle(LocalizationHandler.getResourceBundle().getString("about"));
			this.setScene(scene);
					
			scene.setOnKeyPressed(new EventHandler<KeyEvent>()
		    {				
				@Override
				public void handle(KeyEvent event) 
				{
					if(event.getCode() == KeyCode.ESCAPE)						
						currentStage.close();
				}
			});
			
		} catch (IOException e) {
			ErrorHandler.logStackTrace(e);
		}
	}
}
