/*
 * Drives the firmware update dialog, where the user picks either a version offered online for the
 * connected hardware or a local firmware file, and the caller reads the choice back after the
 * window closes. setProperties must run once, after FXML injection. It stores the stage, resets
 * the result to Cancel, wires the listeners, reads the device's current software id and starts a
 * background thread that fetches the version list. Install and cancel only record a StageResult
 * and close the stage, so the owning dialog decides afterwards whether to use
 * getSelectedUpdateInfo. Scene updates from the background thread go through Platform.runLater.
 */
package at.galriRel.universalModules.desktop.controller;

import at.galriRel.universalModules.core.CommunicationManager;
import at.galriRel.universalModules.core.UpdateManager;
import at.galriRel.universalModules.core.model.UpdateInfo;
import at.galriRel.universalModules.desktop.model.StageResult;
import at.galriRel.universalModules.desktop.util.ApplicationSettings;
import at.galriRel.universalModules.desktop.util.LocalizationHandler;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialogs;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class FirmwareUpdateController implements Initializable
{	
	// TextFields
	@FXML
	private TextField currentVersionTxt;
	
	// ComboBoxes
	@FXML
	private ComboBox<String> availableVersionComboBox;
	
	// GridPane
	@FXML
	private GridPane progressGridPane;
	
	// RadioButtons
	@FXML
	private ToggleGroup typeToggleGroup;
	@FXML
	private RadioButton onlineTypeRb;
	@FXML
	private RadioButton localTypeRb;
	 
	// TextFields
	@FXML
	private TextField selectedPath;
	
	// Buttons
	@FXML
	private Button browseBtn;
	
	// Labels and buttons
	@FXML
	private Label currentFirmwareLabel;
	@FXML
	private Label typeLabel;
	@FXML
	private Label availableFirmwareLabel;
	@FXML
	private Label pathLabel;
	@FXML
	private Button installBtn;
	@FXML
	private Button cancelBtn;
	@FXML
	private Label checkUpdateLabel;
	
	// Other Variables
	private List<UpdateInfo> availableVersions;
	private Stage stage;
	/**
	 * Follows the combo box selection and is returned for online updates; it stays null until the
	 * list has loaded and an entry is selected.
	 */
	private UpdateInfo selectedUpdateInfo;	
	/**
	 * Set to Cancel in setProperties, so any way of closing the window other than installCommand
	 * reports Cancel.
	 */
	private StageResult dialogResult;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {}
	
	public void setProperties(final Stage stage, final String currHardwareId)
	{
		this.stage = stage;
		dialogResult = StageResult.Cancel;
				
		setLanguageForFxmlElements();
		
		availableVersionComboBox.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> ov, String t, String t1) {								
				// Combo box items are added in the same order as availableVersions, so the
				// selected index maps straight to its UpdateInfo; selecting the third version
				// string picks availableVersions.get(2).
				selectedUpdateInfo = availableVersions.get(availableVersionComboBox.getSelectionModel().getSelectedIndex());
			}    
		});
		
		typeToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> ov, Toggle toggle, Toggle toggle1) {								
				// Online mode enables only the version list, and local mode only the path field
				// and browse button, so the inputs that getSelectedUpdateInfo ignores cannot be
				// edited.
				if(onlineTypeRb.isSelected())
				{
					availableVersionComboBox.setDisable(false);
					selectedPath.setDisable(true);
					browseBtn.setDisable(true);
				}
				else
				{
					selectedPath.setDisable(false);
					browseBtn.setDisable(false);
					availableVersionComboBox.setDisable(true);
				}
			}    
		});
		
		try{
			// A failure here leaves the field empty and posts a generic error dialog, but the
			// version lookup below still starts.
			currentVersionTxt.setText(CommunicationManager.getInstance().getSoftwareId());
		} catch (Exception e){
			Platform.runLater(
					new Runnable(){
							@Override
							public void run() { 
								System.out.println("#Fehler beim Lesen der Software Version");
								Dialogs.showErrorDialog(stage, LocalizationHandler.getResourceString("error_occurred"),LocalizationHandler.getResourceString("error"),"");
							}
						}
					);
		}
		
		Runnable loadVersionsTask = new Runnable()
		{
			@Override
			public void run()
			{
				// The worker thread must not touch the scene graph, so showing and hiding the
				// progress pane is posted to the FX thread.
				Platform.runLater(new Runnable(){
					@Override
					public void run() {
						progressGridPane.setVisible(true);
					}
				});
				
				try {
					availableVersions = UpdateManager.getInstance().getFirmwareVersions(currHardwareId);
					
					// With a null or empty list the combo box stays empty and the progress pane is
					// just hidden, with no message shown.
					if(availableVersions != null && availableVersions.size() > 0)
					{
						Platform.runLater(new Runnable(){
							@Override
							public void run() 
							{
								for(UpdateInfo info : availableVersions)
									availableVersionComboBox.getItems().add(info.getVersion());
															
								// Selecting the first entry fires the value listener, so
								// selectedUpdateInfo is filled without user action.
								availableVersionComboBox.getSelectionModel().select(0);
							}
						});
					}
					
					Platform.runLater(new Runnable(){
						@Override
						public void run() {
							progressGridPane.setVisible(false);
						}
					});
				}
				catch(Exception ex)
				{
					// Any failure while fetching hides the progress pane and shows the
					// no_firmware_available message.
					Platform.runLater(new Runnable(){
						@Override
						public void run() {
							progressGridPane.setVisible(false);
							Dialogs.showErrorDialog(stage, LocalizationHandler.getResourceString("no_firmware_available"),LocalizationHandler.getResourceString("error"),"");
						}
					});
				}				
			}			
		};
		
		// The lookup runs off the FX thread so the dialog stays responsive while versions are
		// fetched.
		new Thread(loadVersionsTask).start();	
	}
	
	@FXML
	public void browseCommand()
	{		
		try 
		{
			FileChooser chooser = new FileChooser();
			
			// Reopens the chooser at the last remembered location; only files matching *.neh are
			// listed.
			if(ApplicationSettings.getLastSelectedFile() != null)
				chooser.setInitialDirectory(ApplicationSettings.getLastSelectedFile());
			
			chooser.getExtensionFilters().addAll(
							new FileChooser.ExtensionFilter("Contoso-Firmware", "*.neh"));
			
			File file = chooser.showOpenDialog(stage);
			
			// Cancelling the chooser yields null and keeps the previously entered path.
			if (file == null)
				return;
			else
			{
				selectedPath.setText(file.getAbsolutePath());
				ApplicationSettings.setLastSelectedPath(file.getAbsolutePath());
			}
				
		} catch (Exception ex)
		{
			Platform.runLater(new Runnable(){
				@Override
				public void run() {
					progressGridPane.setVisible(false);
					Dialogs.showErrorDialog(stage, LocalizationHandler.getResourceString("open_error"),LocalizationHandler.getResourceString("error"),"");
				}
			});
			
		}
	}
	
	@FXML
	public void installCommand()
	{
		dialogResult = StageResult.Ok;
		stage.close();
	}
	
	@FXML
	public void cancelCommand()
	{
		dialogResult = StageResult.Cancel;
		stage.close();
	}
	
	public UpdateInfo getSelectedUpdateInfo()
	{		
		// In local mode a new UpdateInfo is built from the path text as it stands, which is empty
		// if nothing was browsed or typed.
		if(onlineTypeRb.isSelected())
			return selectedUpdateInfo;
		else
			return new UpdateInfo(selectedPath.getText(), true);
	}
	
	public StageResult getDialogResult()
	{
		return dialogResult;
	}
	
	private void setLanguageForFxmlElements()
	{
		// Without module language strings the texts from the FXML file are left unchanged.
		if(!LocalizationHandler.isModuleLanguageAvailable())
			return;
				
		currentFirmwareLabel.setText(LocalizationHandler.getResourceString("current_firmware"));
		typeLabel.setText(LocalizationHandler.getResourceString("type"));
		onlineTypeRb.setText(LocalizationHandler.getResourceString("online"));
		localTypeRb.setText(LocalizationHandler.getResourceString("local"));
		availableFirmwareLabel.setText(LocalizationHandler.getResourceString("available_firmware"));
		pathLabel.setText(LocalizationHandler.getResourceString("path"));
		browseBtn.setText(LocalizationHandler.getResourceString("browse"));
		installBtn.setText(LocalizationHandler.getResourceString("install"));
		cancelBtn.setText(LocalizationHandler.getResourceString("cancel"));
		checkUpdateLabel.setText(LocalizationHandler.getResourceString("check_update"));		
	}
}
