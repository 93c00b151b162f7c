/*
 * Opens a modal utility window with the firmware update view and hands its
 * FirmwareUpdateController this stage and the hardware id, which starts the version lookup.
 * Callers show the dialog and then call getSelectedUpdateInfo, which yields null unless the user
 * confirmed with Install or Enter. The main window's root layout is disabled while the dialog is
 * showing and enabled again when it hides.
 */
package at.galriRel.universalModules.desktop.dialog;

import at.galriRel.universalModules.core.model.UpdateInfo;
import at.galriRel.universalModules.core.util.ErrorHandler;
import at.galriRel.universalModules.desktop.Main;
import at.galriRel.universalModules.desktop.controller.FirmwareUpdateController;
import at.galriRel.universalModules.desktop.model.StageResult;
import at.galriRel.universalModules.desktop.util.LocalizationHandler;

import java.io.IOException;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class FirmwareUpdateDialog extends Stage
{
	private FirmwareUpdateController controller;
	
	public FirmwareUpdateDialog(Stage owningStage, final String currHardwareId)
	{
		try
		{
			this.initOwner(owningStage);
	        this.initModality(Modality.APPLICATION_MODAL);
	        this.initStyle(StageStyle.UTILITY);
	        
	     // Position dialog relative to main window
	        this.setX((owningStage.getX() + owningStage.getWidth()) / 2);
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
		                     "view/FirmwareUpdateView.fxml"));	
			loader.setResources(LocalizationHandler.getResourceBundle());
			
			GridPane viewPanel = (GridPane)loader.load();
			
			controller = (FirmwareUpdateController)loader.getController();
			// setProperties needs the injected controls, so it can only run after loader.load();
			// it also starts the background version fetch before the dialog is even shown.
			controller.setProperties(this, currHardwareId);
			
			final Scene scene = new Scene(viewPanel, 600, 290);
			scene.getStylesheets().add(Main.class.getResource("application.css").toExternalForm());
			this.setTitle(LocalizationHandler.getResourceString("check_update"));
			this.setScene(scene);
			
			scene.setOnKeyPressed(new EventHandler<KeyEvent>()
		    {				
				@Override
				public void handle(KeyEvent event) 
				{
					// Escape and Enter mirror the Cancel and Install buttons, and both close the
					// stage.
					if(event.getCode() == KeyCode.ESCAPE)
						controller.cancelCommand();
					 
					if(event.getCode() == KeyCode.ENTER)
						controller.installCommand();
				}
			});
					
		} catch (IOException e) {
			ErrorHandler.logStackTrace(e);
		}
	}
	
	public UpdateInfo getSelectedUpdateInfo()
	{
		// The controller's result starts as Cancel, so closing through the window frame also gives
		// null here.
		if(controller.getDialogResult() == StageResult.Cancel)
			return null;
		
		return controller.getSelectedUpdateInfo();
	}
}
