/*
 * Drives the main window that talks to a USB module. The window reads the module's zipped HTML
 * settings page and its raw settings bytes, shows the page in a WebView, and converts between
 * those bytes and the page's form fields by calling JavaScript functions the page provides. A
 * plug-in event enables the controls and starts readSettingsFromModule, which reads on a worker
 * thread and then fills the page on the JavaFX thread once loading succeeds. Transfer and template
 * saving go the other way through getSettingsFromWebview, and a firmware update parses an Intel
 * hex file and writes it. The hardware id, software id, page content and main-program flag are
 * shared state: the read sets them, templates and firmware updates check against them, and a
 * disconnect clears both ids.
 */
package at.galriRel.universalModules.desktop.controller;

import at.galriRel.universalModules.core.CommunicationManager;
import at.galriRel.universalModules.core.UpdateManager;
import at.galriRel.universalModules.core.interfaces.IProgressListener;
import at.galriRel.universalModules.core.interfaces.IStateListener;
import at.galriRel.universalModules.core.model.CommunicationType;
import at.galriRel.universalModules.core.model.ConnectionState;
import at.galriRel.universalModules.core.model.FirmwareContentLine;
import at.galriRel.universalModules.core.model.UpdateInfo;
import at.galriRel.universalModules.core.util.DataTypeHandler;
import at.galriRel.universalModules.core.util.ErrorHandler;
import at.galriRel.universalModules.desktop.Main;
import at.galriRel.universalModules.desktop.dialog.AboutDialog;
import at.galriRel.universalModules.desktop.dialog.FirmwareUpdateDialog;
import at.galriRel.universalModules.desktop.dialog.ProgressDialog;
import at.galriRel.universalModules.desktop.model.LanguageResource;
import at.galriRel.universalModules.desktop.model.TemplateStore;
import at.galriRel.universalModules.desktop.model.WebFormModelMetadata;
import at.galriRel.universalModules.desktop.model.WebInputElement;
import at.galriRel.universalModules.desktop.model.WebInputModelMetadata;
import at.galriRel.universalModules.desktop.util.ApplicationSettings;
import at.galriRel.universalModules.desktop.util.CommunicationDriver;
import at.galriRel.universalModules.desktop.util.LocalizationHandler;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Dialogs;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.xml.bind.DatatypeConverter;

import netscape.javascript.JSObject;

import org.apache.commons.lang3.ArrayUtils;

public class RootLayoutController implements Initializable, Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Owner window for every dialog shown here; it stays null until setProperties is called.
	 */
	private Stage stage;

	/**
	 * Registered with CommunicationDriver in configureCommunication. Both branches post their work
	 * through Platform.runLater, so the controls are only touched on the JavaFX application
	 * thread, whichever thread reports the change.
	 */
	IStateListener usbStateListener = new IStateListener()
	{
		@Override
		public void stateChanged(ConnectionState state)
		{
			// Only Opened counts as connected; every other ConnectionState is handled as a
			// disconnect.
			if (state == ConnectionState.Opened)
			{
				// USB Modul ist eingesteckt worden
				Platform.runLater(new Runnable()
				{
					public void run()
					{
						stateImage.setImage(new Image(Main.class.getResourceAsStream("ressource/connectionConnected.png")));

						// Steuerelemente für verbundenen Chip aktivieren, nachher Einstellung readen
						setModuleToConnected();
						// readSettingsFromModule posts its own runnable, so the read starts only
						// after this runnable has enabled the controls and returned.
						readSettingsFromModule();
					}
				});
			} else
			{
				// USB Modul ist getrennt worden
				Platform.runLater(new Runnable()
				{
					public void run()
					{
						// The disconnect branch swaps in the disconnected icon and then resets
						// controls, ids and page through setModuleToNotConnected.
						stateImage.setImage(new Image(Main.class.getResourceAsStream("ressource/connectionDisconnected.gif")));

						// Steuerelemente deaktivieren und Ansicht zurücksetzen
						setModuleToNotConnected();
					}
				});
			}
		}
	};

	/**
	 * Taken from the WebView in initialize; every executeScript call below assumes the module page
	 * with its JavaScript functions is currently loaded.
	 */
	private WebEngine webEngine;
	/**
	 * Set from CommunicationManager at the end of a successful read and reset to null on
	 * disconnect; loadTemplate and updateFirmwareCommand compare against it.
	 */
	private String currentModuleHardwareId;
	/**
	 * Set and cleared together with the hardware id; a loaded template must match both.
	 */
	private String currentModuleSoftwareId;
	/**
	 * HTML of the last page read from the module, kept so that loadTemplate can reload the same
	 * page before writing template values into it.
	 */
	private String currentDecompressedWebsiteContent;
	/**
	 * True when the last read returned at least one settings byte; it decides whether the page is
	 * filled with values and whether the transfer button stays enabled.
	 */
	private boolean currentModuleHasMainProgramm;

	@FXML
	private ImageView saveImageView;
	@FXML
    private ImageView stateImage;
    @FXML
    private ImageView loadingImageView;
    @FXML
    private WebView webview;
    @FXML
    private Button refreshSettingsButton;
    @FXML
    private Button transferSettingsButton;
    @FXML
    private Button updateFirmewareButton;
	@FXML
	private Menu fileMenu;
	@FXML
	private MenuItem saveTemplateMenu;
	@FXML
	private MenuItem loadTemplateMenu;
	@FXML
	private MenuItem closeMenu;
	@FXML
	private Menu helpMenu;
	@FXML
	private MenuItem manualMenu;
	@FXML
	private MenuItem aboutMenu;
    @FXML
    private TitledPane generalOptionTitlePane;
	@FXML
	private Label connectedHardwareName;
	@FXML
	private Label connectedHardwareLabel;
	@FXML
	private Label connectedSoftwareLabel;
	@FXML
	private Label connectedSoftwareName;

	/**
	 * Order matters: webEngine must be assigned before setModuleToNotConnected, which loads a page
	 * through it, and the language pass only changes labels once a module language has been
	 * stored.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		// Auf verbundenen Chip reagieren, entsprechend Button-Enable etc hier setzen
		configureCommunication();

		// Übersetzung setzen
		setLanguageForFxmlElements();

		// WebEngine der Webview holen
		this.webEngine = webview.getEngine();

		// Settingsfenster soll als Bootstrap dargestellt werden
		String userStyleSheetUrl = Main.class.getResource("ressource/bootstrap-min-css").toString();
		// The user stylesheet applies to every page the engine loads afterwards, both the module
		// page and the bundled placeholder.
		this.webEngine.setUserStyleSheetLocation(userStyleSheetUrl);

		// Brücke für Aufrufe aus JavaScript erstellen
		final JavaBridge javaBridge = new JavaBridge();

		// JavaScript Objekt in Websit bereitstellen, nachdem Load Worker die Seite geladen hat
		webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>()
		{
			// This listener stays registered for the lifetime of the window and fires on every
			// load, including the placeholder page.
			public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState)
			{
				// Only a finished load has a usable window object; intermediate states such as
				// SCHEDULED or RUNNING are ignored.
				if (newState != Worker.State.SUCCEEDED)
					return;
				
				JSObject window = (JSObject) webEngine.executeScript("window");
				// Each successful load creates a fresh window object, so the bridge is set again
				// under the name javaBridge every time instead of once.
				window.setMember("javaBridge", javaBridge);
			}
		});
		
		// Alles deaktivieren, da noch keiner verbunden ist
		setModuleToNotConnected();
	}

	/**
	 * Must be called before any dialog is opened so that the dialogs get this stage as owner.
	 */
	public void setProperties(Stage stage)
	{
		this.stage = stage;
	}

    @FXML
    public void saveTemplate()
    {
        // Saves the settings currently entered in the page, rather than those stored on the
        // module, together with the ids of the module last read, using Java serialization.
        try
        {
            // Dialog anzeigen
            FileChooser chooser = new FileChooser();
            // Reuses the last chosen directory as the start location; setLastSelectedPath below
            // keeps it up to date.
            if (ApplicationSettings.getLastSelectedFile() != null)
                chooser.setInitialDirectory(ApplicationSettings.getLastSelectedFile());
            chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Binary Files", "*.bin"));
            // A cancelled dialog returns null and ends the method without saving anything.
            File file = chooser.showSaveDialog(this.stage);
            if (file == null)
                return;
            
            // Pfad (erneut) speichern und sicherstellen dass Endung angehängt wurde
            ApplicationSettings.setLastSelectedPath(file.getParent());
            String fileName = file.getAbsolutePath();
            // The suffix check ignores case: "config" becomes "config.bin", while "CONFIG.BIN" is
            // kept as it is.
            if (!fileName.toLowerCase().endsWith(".bin"))
            	fileName += ".bin";
            
            // Speichern der Vorlage
            byte[] settings = getSettingsFromWebview();
	        // Stores the ids of the module last read, so that loadTemplate can reject the template
	        // when another hardware or software is connected.
	        TemplateStore template = new TemplateStore(settings, currentModuleHardwareId, currentModuleSoftwareId);
	        try (FileOutputStream fileOutputStream = new FileOutputStream(fileName);
	        	ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream))
	        {
	        	// try-with-resources closes both streams whether or not writing the object
	        	// succeeds.
	        	outputStream.writeObject(template);
	        }
        } 
        catch (Exception ex)
        {
            // Any failure, from reading the page to writing the file, ends here with a logged
            // stack trace and the generic error dialog.
            ErrorHandler.logStackTrace(ex);
            Dialogs.showErrorDialog(this.stage, LocalizationHandler.getResourceString("error_occurred"), LocalizationHandler.getResourceString("error"), "");
        }
    }

    @FXML
    public void loadTemplate()
    {
        // Reads a TemplateStore file, checks its ids against the connected module and then reloads
        // the module page with the template's bytes instead of the module's.
        try
        {
        	// Dialog anzeigen
            FileChooser chooser = new FileChooser();
            if (ApplicationSettings.getLastSelectedFile() != null)
                chooser.setInitialDirectory(ApplicationSettings.getLastSelectedFile());
            chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Binary Files", "*.bin"));
            // A cancelled open dialog returns null and leaves the current page untouched.
            File file = chooser.showOpenDialog(this.stage);
            if (file == null)
                return;
            // Pfad (erneut) speichern
            ApplicationSettings.setLastSelectedPath(file.getParent());
            
            // Laden der Vorlage
	        final TemplateStore template;
	        try (FileInputStream fileInputStream = new FileInputStream(file);
	        	ObjectInputStream inputStream = new ObjectInputStream(fileInputStream)
	        {
	        	// Restricts the classes the stream may resolve to TemplateStore, byte[] and
	        	// String, so a file whose object graph names any other class fails before that
	        	// class is loaded.
	        	@Override
	        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	        	{
	        		String name = desc.getName();
	        		// The InvalidClassException propagates to the outer catch, which logs it and
	        		// shows the generic error dialog.
	        		if (!name.equals(TemplateStore.class.getName()) && !name.equals(byte[].class.getName()) && !name.equals(String.class.getName()))
	        			throw new InvalidClassException(name, "Unexpected class in template file");
	        		return super.resolveClass(desc);
	        	}
	        })
	        {
	        	// The cast fails with ClassCastException if the top-level object is a byte[] or
	        	// String, which the outer catch also reports.
	        	template = (TemplateStore)inputStream.readObject();
	        }
	        
	        // Validierung ob Daten auch passen
	        if (template == null)
	        {
	        	// A file that holds a serialized null passes the class check and is rejected here.
	        	Dialogs.showErrorDialog(this.stage, LocalizationHandler.getResourceString("error_occurred"), LocalizationHandler.getResourceString("error"), "");
	        	return;
	        }
	        else if (!template.getHardwareId().equals(currentModuleHardwareId) || !template.getSoftwareId().equals(currentModuleSoftwareId))
	        {
	        	// The message adds the ids of the connected module so the user sees which template
	        	// would fit; since the ids are null after a disconnect, equals returns false and
	        	// this branch is taken then as well.
	        	Dialogs.showErrorDialog(this.stage, LocalizationHandler.getResourceString("template_software_hardware_incompatible") + " Hardware-ID: " + currentModuleHardwareId + ", Software-ID: " + currentModuleSoftwareId, LocalizationHandler.getResourceString("error"), "");
	        	return;
	        }
	        
	        // Nach Laden der Website Settings setzen
            Platform.runLater(new Runnable()
            {
                // The page is reloaded from currentDecompressedWebsiteContent, so the form
                // restarts from its own defaults before the template bytes are applied.
                public void run()
                {
                    try
                    {
                    	// The listener is attached before loadContent so the SUCCEEDED transition
                    	// of this load cannot be missed.
                    	webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>()
                        {
                            public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState)
                            {
                                if (newState != Worker.State.SUCCEEDED)
                                    return;
                                
                                // Daten in Websit übertragen
                                if (currentModuleHasMainProgramm)
                                {
                                	// Without a main program the page is only reloaded; the
                                	// template bytes are not written into it.
                                	refreshSettingsInWebview(template.getSettings());
                                	setLanguageInWebview();
                                }
                                // One-shot listener: it removes itself so later loads, such as the
                                // next module read, do not apply this template again.
                                webEngine.getLoadWorker().stateProperty().removeListener(this);
                            }
                        });
                        // Starts the asynchronous load; the listener above does the remaining work
                        // once it completes.
                        webEngine.loadContent(currentDecompressedWebsiteContent);
                    }
                    catch (Exception ex)
                    {
                        // Errors raised while scheduling the reload are only printed and logged;
                        // no dialog is shown.
                        System.out.println("#Fehler beim Aktualisieren der Websiten");
                        ErrorHandler.logStackTrace(ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ErrorHandler.logStackTrace(ex);
            Dialogs.showErrorDialog(this.stage, LocalizationHandler.getResourceString("error_occurred"), LocalizationHandler.getResourceString("error"), "");
        }
    }
    
    @FXML
    public void closeApplication()
    {
        // Ends the JVM at once with status 0, without closing the window or the USB communication
        // first.
        System.exit(0);
    }

    @FXML
    public void showAboutDialog()
    {
    	try
    	{
    		// Failures while building or showing the About dialog are only logged.
    		AboutDialog about = new AboutDialog(stage);
            about.show();
    	}
    	catch (Exception ex)
    	{
    		ErrorHandler.logStackTrace(ex);
    	}
    }
    
    @FXML
    public void showManual()
    {
    	// Hands the manual address to AboutController.openUrl.
    	AboutController.openUrl("http://www.manual.example/universal-modules/");
    }
    
    @FXML
    public void refreshSettingsCommand() throws Exception
    {
    	// Re-reads page and settings from the module, which replaces any unsaved edits in the
    	// page.
    	readSettingsFromModule();
    }

    @FXML
    public void transferSettingsCommand()
    {
        transferSettingsToModule();
    }

    @FXML
    public void updateFirmwareCommand()
    {
        // Before the dialog opens, checks that the module on the bus is still the one last read;
        // the chosen firmware is then loaded, checked for compatibility, parsed and written.
        try
        {
            // Prüfen, ob noch derselbe Chip verbunden ist
            String connectedHwId = CommunicationManager.getInstance().getHardwareId();
            // currentModuleHardwareId is null after a disconnect, so this check also fails when no
            // read has completed.
            if (!connectedHwId.equals(currentModuleHardwareId))
            {
            	System.out.println("HardwareId ungültig: " + connectedHwId + " != " + currentModuleHardwareId);
                Dialogs.showErrorDialog(this.stage, LocalizationHandler.getResourceString("invalid_connected_hardware"), LocalizationHandler.getResourceString("error"), "");
                return;
            }

            // Dialog zum Firmwareladen öffnen
            final FirmwareUpdateDialog dialog = new FirmwareUpdateDialog(stage, currentModuleHardwareId);
            // The dialog receives the current hardware id; the work below happens only when the
            // dialog window is hidden.
            dialog.show();
            // Runs on each hide, whether the user picked an update or cancelled.
            dialog.addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>()
            {
            	@Override
            	public void handle(WindowEvent ev)
            	{
            		// Wenn Dialog abgebrochen wurde
                    if (dialog.getSelectedUpdateInfo() == null)
                    	return;
                    
                    // Firmwareinhalt öffenen
                    UpdateInfo selectedInfo = dialog.getSelectedUpdateInfo();
                    // Stays null unless every step up to the hex parsing succeeds; each failure
                    // returns earlier, so only parsed content reaches the transfer.
                    ArrayList<FirmwareContentLine> firmwareContent = null;
                    try
                    {
                    	// Firmwareinhalt auslesen
                    	String content = "";
                		// Local entries are opened from disk, others are downloaded; both calls
                		// pass true as their second argument.
                		if (selectedInfo.isLocal())
                			content = UpdateManager.getInstance().openContent(selectedInfo.getFirmwareUrl(), true);
	                	else
	                		content = UpdateManager.getInstance().downloadContent(selectedInfo.getFirmwareUrl(), true);
                		
                		// Kompatibilität der Firmware mit dem Modul überprüfen
                		if (!UpdateManager.getInstance().checkModuleCompatibility(currentModuleHardwareId, content))
                		{
                			// The incompatibility is logged and also reported to the user through
                			// the runLater-based showErrorDialog helper.
                			ErrorHandler.logMessage(LocalizationHandler.getResourceString("no_compatible_firmware"));
                			showErrorDialog(LocalizationHandler.getResourceString("error"), LocalizationHandler.getResourceString("no_compatible_firmware"));
                			return;
                		}
                		
                		// Inhalt verarbeiten
                		firmwareContent = UpdateManager.getInstance().transformIntelHexContent(content);
                    }
                    catch (Exception ex)
                    {
                    	// Read, download and parse errors all show the same read-firmware message.
                    	ErrorHandler.logStackTrace(ex);
                    	showErrorDialog(LocalizationHandler.getResourceString("error"), LocalizationHandler.getResourceString("error_read_firmware"));
                        return;
                    }
		                
            		// Firmwareupdate durchführen
					if (firmwareContent != null)
						transferFirmwareToModule(firmwareContent);				
                 }
            });
        }
        catch (Exception ex)
        {
            // Covers errors raised while reading the hardware id or creating and showing the
            // dialog.
            ErrorHandler.logStackTrace(ex);
            Platform.runLater(new Runnable()
            {
                public void run()
                {
                    // Posted through runLater so it runs on the FX thread.
                    Dialogs.showErrorDialog(stage, LocalizationHandler.getResourceString("error_occurred"), LocalizationHandler.getResourceString("error"), "");
                }
            });
        }
    }
    
    /**
     * Instance exposed to each loaded page as window.javaBridge, so page script can call back into
     * the controller.
     */
    public class JavaBridge // Braucht public Convetion um gefunden zu werden
    {
    	/**
    	 * Receives the language chosen in the page as a code and a JSON array of LanguageResource,
    	 * stores it and relabels the FXML controls.
    	 */
    	public void setJavaLanguage(int languageCode, String json) // Sprache in Website wurde gesetzt
        {
            try
            {
            	// Sprache übernehmen
            	LanguageResource[] langResources = (new Gson()).fromJson(json, LanguageResource[].class);
            	// Stores the language under the code the page passed, which setLanguageInWebview
            	// later reads back as LocalizationHandler.moduleLanguageId.
            	LocalizationHandler.storeModuleLanguage(languageCode, Arrays.asList(langResources));
            	setLanguageForFxmlElements();
            }
            catch (Exception ex)
            {
            	System.out.println("Fehler beim Speichern der Sprache");
                // Exceptions stay here, so nothing is thrown back into the page's JavaScript.
                ErrorHandler.logStackTrace(ex);
            }
        }
    }
    
    private void setLanguageForFxmlElements()
    {
    	// Without a stored module language the controls keep the text defined in the FXML.
    	if (!LocalizationHandler.isModuleLanguageAvailable())
    		return;

    	// Every label text comes from LocalizationHandler, which the module page fills through
    	// setJavaLanguage or setLanguageInWebview.
    	refreshSettingsButton.setText(LocalizationHandler.getResourceString("refresh_settings"));
		transferSettingsButton.setText(LocalizationHandler.getResourceString("transfer_settings"));
		updateFirmewareButton.setText(LocalizationHandler.getResourceString("check_firmware"));
		generalOptionTitlePane.setText(LocalizationHandler.getResourceString("general_options"));
		fileMenu.setText(LocalizationHandler.getResourceString("file"));
		closeMenu.setText(LocalizationHandler.getResourceString("close"));
		helpMenu.setText(LocalizationHandler.getResourceString("help"));
		manualMenu.setText(LocalizationHandler.getResourceString("manual"));
		aboutMenu.setText(LocalizationHandler.getResourceString("about"));
		connectedHardwareLabel.setText(LocalizationHandler.getResourceString("connected_hardware"));
		connectedSoftwareLabel.setText(LocalizationHandler.getResourceString("connected_software"));
    }
    
    private void setLanguageInWebview()
    {
    	// Nur wenn eine Modulsprache verfügbar ist
    	if (!LocalizationHandler.isModuleLanguageAvailable())
    		return;

    	try
    	{
    		// Pushes the stored language id into the page; the id is placed inside a single-quoted
    		// JavaScript string literal.
    		webEngine.executeScript("setWebLanguage('" + LocalizationHandler.moduleLanguageId + "')");
	    	
			// Übersetzungsdaten abfragen
	    	String langResourcesJson = (String)webEngine.executeScript("getLanguageResources('" + LocalizationHandler.moduleLanguageId + "')");
	    	// Gson maps the returned JSON array onto LanguageResource objects.
	    	LanguageResource[] langResources = (new Gson()).fromJson(langResourcesJson, LanguageResource[].class);
	    	
	    	// Sprache übernehmen
	    	LocalizationHandler.storeModuleLanguage(LocalizationHandler.moduleLanguageId, Arrays.asList(langResources));
	    	// Same store-and-relabel path as JavaBridge.setJavaLanguage, started from Java after a
	    	// load instead of from the page.
	    	setLanguageForFxmlElements();
    	}
    	catch (Exception ex) { ErrorHandler.logStackTrace(ex); }
    }
    
	/**
	 * Decodes the module's settings bytes into page values. The page's form metadata is walked in
	 * order while a cursor moves through data: a container block holds getCount() slots of
	 * getSize() bytes each, and a single block holds its fields back to back. The order and widths
	 * must match what getSettingsFromWebview writes.
	 */
	private void refreshSettingsInWebview(byte[] data)
	{
		// getFormModelMetadataAsJson is a function of the loaded module page; its JSON array
		// defines block order, type, count, size and function names.
		String json = (String)webEngine.executeScript("getFormModelMetadataAsJson()");
		Gson gson = new Gson();
		
		WebFormModelMetadata[] metadatas = gson.fromJson(json, WebFormModelMetadata[].class);
		// Byte offset of the current block inside data.
		int currentByteCursor =0;
		for (WebFormModelMetadata metadata : metadatas)
    	{
			// Each block names its own page function that describes its fields: data type and byte
			// count, in storage order.
			json = (String)webEngine.executeScript(metadata.getFunctionNameForGettingInputMetadata() + "()");
			WebInputModelMetadata[] inputMetadatas = (new Gson()).fromJson(json, WebInputModelMetadata[].class);
			
			// The block type is compared case-insensitively; blocks that are neither container nor
			// single are skipped without moving the cursor.
			if (metadata.getType().toLowerCase().equals("container"))
			{
				for (int i = 0; i < metadata.getCount(); i++)
		    	{
		    		// Slot i covers bytes cursor+i*size up to cursor+(i+1)*size; with cursor 0 and
		    		// size 10, slot 2 is bytes 20 to 29. copyOfRange pads with zeros past the end
		    		// of data. After the loop the cursor moves by count*size whether or not any
		    		// slot was occupied.
		    		byte[] container = Arrays.copyOfRange(data, currentByteCursor + (i * metadata.getSize()), currentByteCursor + ((i+1) * metadata.getSize()));
		    		// Byte 1 is the occupied flag; getSettingsFromWebview writes 1 for filled rows
		    		// and 0xff for unused slots, so only filled slots are pushed to the page.
		    		if (DataTypeHandler.byteToInt(container[1]) == 1) // Nur überschreiben wenn das Modul belegt ist
		    		{
		    			// Field data begins after the code byte at index 0 and the flag at index
		    			// 1.
		    			int startIndex = 2; // Code byte und Belegt byte überspringen
			    		ArrayList<WebInputElement> inputElements = new ArrayList<WebInputElement>();
			    		for (WebInputModelMetadata inputMetadata : inputMetadatas)
			    		{
			    			if (inputMetadata.getDataType().equals("boolean"))
			    			{
			    				// Masked to 0..255; 1 gives true and 0 gives false, while any
			    				// other value adds no element for this field.
			    				int val = ((int)container[startIndex]) & 0xff; // Need unsigned
			    				if (val == 1)
			    					inputElements.add(new WebInputElement(true, inputMetadata));
			    				else if (val == 0)
			    					inputElements.add(new WebInputElement(false, inputMetadata));
			    			}
			    			else if (inputMetadata.getDataType().equals("int"))
			    			{
			    				// One- and two-byte integers are decoded by DataTypeHandler; for
			    				// two bytes the second stored byte is passed first. Other widths
			    				// are logged and get no element.
			    				if (inputMetadata.getByteCount() == 1)
				    				inputElements.add(new WebInputElement(DataTypeHandler.byteToInt(container[startIndex]), inputMetadata));
				    			else if (inputMetadata.getByteCount() == 2)
				    				inputElements.add(new WebInputElement(DataTypeHandler.byteToInt(container[startIndex+1], container[startIndex]), inputMetadata));
				    			else
				    				ErrorHandler.logMessage("refreshSettingsInWebview: Es werden nur max 2 Bytes bei Integer unterstützt");
			    			}
			    			else if (inputMetadata.getDataType().equals("string"))
			    			{
			    				// A string field that DataTypeHandler reports as empty becomes "";
			    				// otherwise its full byte range is converted.
			    				if (DataTypeHandler.isEmpty(Arrays.copyOfRange(container, startIndex, startIndex + inputMetadata.getByteCount())))
			    					inputElements.add(new WebInputElement("", inputMetadata));
			    				else
			    				{
			    					byte[] temp = Arrays.copyOfRange(container, startIndex, startIndex + inputMetadata.getByteCount());
				    				inputElements.add(new WebInputElement(DataTypeHandler.byteArrayToString(temp), inputMetadata));
			    				}
			    			}
			    			else
			    				ErrorHandler.logMessage("refreshSettingsInWebview: Kein unterstützter Datentype angegeben");
			    			
			    			// Advances by the declared width even for unsupported types or skipped
			    			// values, keeping later fields aligned.
			    			startIndex += inputMetadata.getByteCount();
			    		}
			    		
			    		// Speichern in Website
			    		String settingsJson = (new Gson()).toJson(inputElements);
			    		// One setter call per occupied slot; the JSON is embedded in a
			    		// single-quoted string literal passed to the page function named by the
			    		// metadata.
			    		webEngine.executeScript(metadata.getFunctionNameForSettingValue() + "('" + settingsJson + "')");
		    		}
					// else -> Module ist leer, daher keine Einstllungen überschreiben
		    	}
				
				// CurrentByteCursor erhöhen
				currentByteCursor += (metadata.getCount() * metadata.getSize());
			}
			else if (metadata.getType().toLowerCase().equals("single"))
			{
				// Einstellungen auslesen
	    		int startIndex = currentByteCursor;
	    		// Same decoding as a container slot, but reading data directly at the cursor, with
	    		// no code or occupied byte in front.
	    		ArrayList<WebInputElement> inputElements = new ArrayList<WebInputElement>();
	    		for (WebInputModelMetadata inputMetadata : inputMetadatas)
	    		{
	    			if (inputMetadata.getDataType().equals("boolean"))
			    			{
			    				// Masked to 0..255; values other than 0 or 1 add no element.
			    				int val = ((int)data[startIndex]) & 0xff; // Need unsigned
			    				if (val == 1)
			    					inputElements.add(new WebInputElement(true, inputMetadata));
			    				else if (val == 0)
			    					inputElements.add(new WebInputElement(false, inputMetadata));
			    			}
	    			else if (inputMetadata.getDataType().equals("int"))
	    			{
	    				// Unlike the container branch, widths other than 1 or 2 and unsupported
	    				// types are skipped without a log message.
	    				if (inputMetadata.getByteCount() == 1)
		    				inputElements.add(new WebInputElement(DataTypeHandler.byteToInt(data[startIndex]), inputMetadata));
		    			else if (inputMetadata.getByteCount() == 2)
		    				inputElements.add(new WebInputElement(DataTypeHandler.byteToInt(data[startIndex+1], data[startIndex]), inputMetadata));
	    			}
	    			else if (inputMetadata.getDataType().equals("string"))
	    			{
	    				if (DataTypeHandler.isEmpty(Arrays.copyOfRange(data, startIndex, startIndex + inputMetadata.getByteCount())))
	    					inputElements.add(new WebInputElement("", inputMetadata));
	    				else
	    				{
		    				byte[] temp = Arrays.copyOfRange(data, startIndex, startIndex + inputMetadata.getByteCount());
		    				inputElements.add(new WebInputElement(DataTypeHandler.byteArrayToString(temp), inputMetadata));
	    				}
	    			}
	    			// The cursor ends after the last field, so with fields of 1, 2 and 16 bytes
	    			// starting at 40 the next block starts at 59.
	    			startIndex += inputMetadata.getByteCount();
	    		}
	    		
	    		// CurrentByteCursor weitersetzen
	    		currentByteCursor = startIndex;
	    		
	    		// Speichern in Website
	    		String settingsJson = (new Gson()).toJson(inputElements);
	    		// A single block always calls its setter once, even when no element was decoded.
	    		webEngine.executeScript(metadata.getFunctionNameForSettingValue() + "('" + settingsJson + "')");
			}
			// else -> Nicht unterstützter Modultyp
    	}
	}
    
    /**
     * The page function's result is cast to String and counts as an error only when it reads
     * "true", in any case.
     */
    private boolean hasWebviewValidationErrors()
    {
    	String json = (String)webEngine.executeScript("hasValidationError()");
    	return json.toLowerCase().equals("true");
    }
    
    private void refreshValidationMessagesInWebview()
    {
    	// Lets the page recompute its error and warning messages; transferSettingsToModule calls
    	// this before asking for the error state.
    	webEngine.executeScript("refreshErrorAndWarningMessages()");
    }
    
    private void scrollToTopInWebview()
    {
    	// Used after a failed validation so the user sees the messages at the top of the page.
    	webEngine.executeScript("scrollToTop()");
    }

	/**
	 * Encodes the page's current values into one byte array in the same block order and layout
	 * that refreshSettingsInWebview decodes. Each block's bytes are appended with
	 * ArrayUtils.addAll, which treats a null array as empty, so the result is null when no block
	 * contributes bytes.
	 */
	private byte[] getSettingsFromWebview() throws Exception
    {
    	String json = (String)webEngine.executeScript("getFormModelMetadataAsJson()");
		Gson gson = new Gson();
		
		// Für jede erzeugte Tabelle oder Einzelsetting im Interface
		byte[] streamData = null;
		// Counts processed blocks and only appears in the debug output.
		int runner = 0;
		WebFormModelMetadata[] metadatas = gson.fromJson(json, WebFormModelMetadata[].class);
    	for (WebFormModelMetadata metadata : metadatas)
    	{
    		runner++;
    		if (metadata.getType().toLowerCase().equals("container"))
    		{
    			// Wenn eine Tabelle ausgefüllt wurde, ihre Daten kopieren
        		json = (String)webEngine.executeScript(metadata.getFunctionNameForGettingValue() + "()");
        		// One row per filled table row; rows not filled in are not returned and are padded
        		// further down.
        		WebInputElement[][] elements2d = (new Gson()).fromJson(json, WebInputElement[][].class);
        		
        		// Daten auslesen
        		byte[] data = null;
        		for (int i = 0; i < elements2d.length; i++)
        		{
        			// Code byte und belegt byte
        			byte[] header = new byte[2];
        			// The code byte is the block's starting code plus the slot index, cut to eight
        			// bits, because + binds tighter than &: starting code 16 with i=2 gives 18,
        			// and 255 with i=1 gives 0.
        			header[0] = (byte)(i + metadata.getStartingCodeByte() & 0xff);
        			// Marks the slot as occupied, which is the value refreshSettingsInWebview
        			// checks for.
        			header[1] = 1;
        			
	        		// Jede Row des 2D Arrays bauen (ist dann eine Zeile aus der Tabelle im HTML)
	        		byte[] stream = ArrayUtils.addAll(header, new byte[0]);
	        		for (int j = 0; j < elements2d[i].length; j++)
	        		{
	        			System.out.println("---container:convertToByteStream----");
	        			System.out.println("i-index: " + i + ", j-index: " + j + ", runner: " + runner);
	        			// The header plus all field bytes of a row must come to getSize() bytes,
	        			// because the reading side slices slots at fixed multiples of the size.
	        			stream = ArrayUtils.addAll(stream, elements2d[i][j].convertToByteStream());
	        		}
	        		// Rows are appended in the page's order, so row i lands in slot i.
	        		data = ArrayUtils.addAll(data, stream);
        		}
	    		
        		// Anfügen, dass die Arrays immer gleich voll sind (wurden nur ausgefüllte angefordert), Rest nach dem CodeByte wird mit 0xff ausgefüllt
	    		for (int i = elements2d.length; i < metadata.getCount(); i++)
	    		{
	    			// Pads the block up to getCount() slots; with count 4 and one filled row,
	    			// slots 1 to 3 are written as padding.
	    			byte[] unused = new byte[metadata.getSize()];
	    			unused[0] = (byte)(i + metadata.getStartingCodeByte() & 0xff);
	    			for (int j = 1; j < metadata.getSize(); j++)
	    				unused[j] = (byte)0xff;
	    			data = ArrayUtils.addAll(data, unused);
	    		}
        		
        		// Container Daten anfügen
        		streamData = ArrayUtils.addAll(streamData, data);
    		}
    		else if (metadata.getType().toLowerCase().equals("single"))
    		{
	    		// Nur anfügen
	    		// Wenn ein Einzelsetting ausgefüllt wurde, ihre Daten kopieren
        		json = (String)webEngine.executeScript(metadata.getFunctionNameForGettingValue() + "()");
        		// A single block returns a flat array of elements, encoded one after the other
        		// without a header.
        		WebInputElement[] elements = (new Gson()).fromJson(json, WebInputElement[].class);
        		
        		// Daten auslesen
        		byte[] data = null;
        		// Each element supplies its own bytes through convertToByteStream, so the field
        		// widths are decided there.
        		for (int j = 0; j < elements.length; j++)
        			data = ArrayUtils.addAll(data, elements[j].convertToByteStream());
        		
        		// Speichern
        		streamData = ArrayUtils.addAll(streamData, data);
    		}
    	}
    	// The result is written to the module by transferSettingsToModule or stored in a template
    	// by saveTemplate.
    	return streamData;
    }

	/**
	 * Makes CommunicationDriver the service behind the CommunicationManager singleton, registers
	 * usbStateListener and starts plug/unplug handling; from then on the listener can fire at any
	 * time.
	 */
	private void configureCommunication()
	{
		try
		{
			CommunicationManager.getInstance().setCommunicationService(CommunicationDriver.getInstance());
			CommunicationDriver.getInstance().setStateListener(usbStateListener);
			CommunicationDriver.getInstance().startUnpluggedPluggedHandling();
		}
		catch (Exception ex)
		{
			ErrorHandler.logStackTrace(ex);
			// Reported through the runLater-based helper, so the dialog appears after initialize
			// has returned.
			showErrorDialog(LocalizationHandler.getResourceString("error"), LocalizationHandler.getResourceString("usb_access_error"));
		}
	}

	/**
	 * Writes parsed firmware to the module while a progress dialog shows the reported progress,
	 * then re-reads page and settings because new firmware can change both.
	 */
	private void transferFirmwareToModule(final ArrayList<FirmwareContentLine> firmwareContent)
	{
		// Threading
        Platform.runLater(new Runnable()
        {
            // Runs on the FX thread, which the dialogs require; the transfer itself is moved to a
            // separate thread below so the window keeps responding.
            public void run()
            {
                // Sicherstellen das USB offen ist
                if (!CommunicationDriver.getInstance().isOpen())
                {
                    // Stops before any dialog or thread is created when the USB connection is
                    // closed.
                    Dialogs.showErrorDialog(stage, LocalizationHandler.getResourceString("usb_access_error"), LocalizationHandler.getResourceString("error"), "");
                    return;
                }

                // Erstellen und anzeigen des Dialogs
                final ProgressDialog progressDialog = new ProgressDialog(stage, LocalizationHandler.getResourceString("install_firmware"), true);
                progressDialog.sizeToScene();
                progressDialog.show();

                // Aktion
                new Thread(new Runnable()
                {
                    public void run()
                    {
	            		try
	            		{
	            			// Fortschritt an Dialog übergeben
                        	IProgressListener progressListener = new IProgressListener()
                            {
                                // Forwards every value reported during the write straight to the
                                // dialog.
                                public void progressChanged(int progress)
                                {
                                    if (progressDialog != null)
                                        progressDialog.setProgress(progress);
                                }

                                // Completion needs no handling; closing the dialog is done after
                                // writeFirmware returns.
                                public void progressCompleted()
                                {
                                }
                            };
                            // The listener is set on the singleton before the write starts and
                            // stays registered after it.
                            CommunicationManager.getInstance().setProgressListener(progressListener);

	            			// Firmware übertragen
	            			System.out.println("#Firmware wird übertragen");
	                        // Blocks this worker thread until the whole firmware is written to the
	                        // module target.
	                        CommunicationManager.getInstance().writeFirmware(firmwareContent, CommunicationType.Module);
	                        System.out.println("#Firmware übertragen");

	                        // Bei Abschluss Dialog schließen und Einstellungen neu lesen
	                        Platform.runLater(new Runnable()
	                        {
	                        	public void run()
	                        	{
			                        progressDialog.close();
			                        // Reading after the write refreshes ids, page and settings for
			                        // the newly installed firmware.
			                        readSettingsFromModule();
	                        	}
	                        });
	                    }
	                    catch (Exception ex)
	                    {
	                        // On failure the dialog is closed and a generic error is shown, both
	                        // on the FX thread.
	                        ErrorHandler.logStackTrace(ex);
	                        Platform.runLater(new Runnable()
	                        {
	                            public void run()
	                            {
	                                progressDialog.close();
	                                Dialogs.showErrorDialog(stage, LocalizationHandler.getResourceString("error_occurred"), LocalizationHandler.getResourceString("error"), "");
	                                return;
	                            }
	                        });
	                    }
                    }
                }).start();
            }
	    });
	}	
	
	/**
	 * Validates the page, reads the settings bytes on the calling thread, because the WebEngine
	 * has to be used on the FX thread, and then writes them on a worker thread behind a progress
	 * dialog.
	 */
	private void transferSettingsToModule()
	{
		// Validieren vor dem Speichern
		refreshValidationMessagesInWebview();
		// The messages are refreshed first so that the error check and the visible messages refer
		// to the same state.
		if (hasWebviewValidationErrors())
		{
			// On validation errors nothing is sent to the module.
			scrollToTopInWebview();
			return;
		}
		
		// Daten aus der Website auslesen
		final byte[] settings;
		try
		{
			// A final local, so the worker thread can use the bytes captured here.
			settings = getSettingsFromWebview();
		}
		catch (Exception ex)
		{
			ErrorHandler.logStackTrace(ex);
			showErrorDialog(LocalizationHandler.getResourceString("error"), LocalizationHandler.getResourceString("error_occurred"));
			return;
		}

        // Threading
        Platform.runLater(new Runnable()
        {
            public void run()
            {
                // Sicherstellen das USB offen ist
                if (!CommunicationDriver.getInstance().isOpen())
                {
                    // Checked when the runnable runs, so a disconnect in between is also caught.
                    Dialogs.showErrorDialog(stage, LocalizationHandler.getResourceString("usb_access_error"), LocalizationHandler.getResourceString("error"), "");
                    return;
                }

                // Erstellen und anzeigen des Dialogs
                final ProgressDialog progressDialog = new ProgressDialog(stage, LocalizationHandler.getResourceString("write_data"), true);
                progressDialog.sizeToScene();
                progressDialog.show();

                // Fortschrittsbalken länger laufen lassen
                final Thread progressRunner = new Thread(new Runnable()
                {
                    public void run()
                    {
                    	try
                    	{
                    		int progress = 1;
                            // An interrupt that arrives between sleeps is seen here; one that
                            // arrives during sleep ends the loop through InterruptedException.
                            while (!Thread.currentThread().isInterrupted())
                            {
                            	// Copied into a final local because each posted runnable needs its
                            	// own value.
                            	final int currentProgress = progress;
                            	Platform.runLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        progressDialog.setProgress(currentProgress);
                                    }
                                });
                            	progress++;
                                Thread.sleep(130);
                            }
                    	}
                    	catch (InterruptedException ex) { }
                    }
                });
                progressRunner.start();

                // Aktion
                new Thread(new Runnable()
                {
                    public void run()
                    {
	            		try
	            		{
	            			// Einstellungen übertragen
	            			CommunicationManager.getInstance().writeSettings(settings);
	            			System.out.println("#Settings übertragen");
	            			// Stops the simulated progress once the write has returned.
	            			progressRunner.interrupt();
	                        
	                        // Bei Abschluss Ladebalken schließen
	                        Platform.runLater(new Runnable()
	                        {
	                        	public void run()
	                        	{
			                        // Closing happens on the FX thread through runLater.
			                        progressDialog.close();
	                        	}
	                        });
	                    }
	                    catch (Exception ex)
	                    {
	                        ErrorHandler.logStackTrace(ex);
	                        Platform.runLater(new Runnable()
	                        {
	                            public void run()
	                            {
	                                progressDialog.close();
	                                // Write errors close the dialog and show the write-settings
	                                // error message.
	                                Dialogs.showErrorDialog(stage, LocalizationHandler.getResourceString("write_settings_error"), LocalizationHandler.getResourceString("error"), "");
	                                return;
	                            }
	                        });
	                        // Stops the progress thread on the failure path as well, then leaves
	                        // the worker.
	                        progressRunner.interrupt();
	                        return;
	                    }
	                    Platform.runLater(new Runnable()
	                    {
	                    	public void run()
	                    	{
	                    		// Closes the progress dialog once more after the write completed.
	                    		progressDialog.close();
	                    	}
	                    });
                    }
                }).start();
            }
	    });
	}
	
	/**
	 * Loads everything from the module in three stages: an FX-thread check and progress dialog, a
	 * worker thread that reads page, settings and ids, and an FX-thread step that loads the page
	 * and fills it with the bytes once loading succeeds.
	 */
	private void readSettingsFromModule()
	{
        // Threading
        Platform.runLater(new Runnable()
        {
            public void run()
            {
                // Sicherstellen das USB offen ist
                if (!CommunicationDriver.getInstance().isOpen())
                {
                    // Without an open USB connection only the error is shown and the fields keep
                    // their previous values.
                    Dialogs.showErrorDialog(stage, LocalizationHandler.getResourceString("usb_access_error"), LocalizationHandler.getResourceString("error"), "");
                    return;
                }

                // Erstellen und anzeigen des Dialogs
                final ProgressDialog progressDialog = new ProgressDialog(stage, LocalizationHandler.getResourceString("get_data"), true);
                progressDialog.sizeToScene();
                progressDialog.show();

                // Fortschrittsbalken länger laufen lassen
                final Thread progressRunner = new Thread(new Runnable()
                {
                    public void run()
                    {
                    	try
                    	{
                    		int progress = 1;
                            while (!Thread.currentThread().isInterrupted())
                            {
                            	final int currentProgress = progress;
                            	Platform.runLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        progressDialog.setProgress(currentProgress);
                                    }
                                });
                            	progress++;
                                Thread.sleep(130);
                            }
                    	}
                    	catch (InterruptedException ex) { }
                    }
                });
                progressRunner.start();

                // Aktion
                new Thread(new Runnable()
                {
                    public void run()
                    {
	            		// Final, so the FX-thread listener below can fill the page from it.
	            		final byte[] settingsBytes;

	                    try
	                    {
	                    	// Website auslesen
	                    	byte[] websiteBytes = CommunicationManager.getInstance().readWebsite();
	                        System.out.println("#Webseite wurde empfangen");
	                        // These fields are written on this worker thread and read later by the
	                        // runnables posted to the FX thread.
	                        currentDecompressedWebsiteContent = decompressWebsiteFromModule(websiteBytes);

	                        // Settings auslesen
	                        settingsBytes = CommunicationManager.getInstance().readSettings();
	                        System.out.println("#Emfangene Settings:");
	                        // Debug output that prints every received byte as a hex value on its
	                        // own line.
	                        for (byte by : settingsBytes)
	                        	System.out.println("0x" + DatatypeConverter.printHexBinary(new byte[] { by }));
	                        System.out.println();

	                        // Bei keinen Settings Modul als solchen erkennen (Übertragen-Button wird im FX-Thread deaktiviert)
	                        if (settingsBytes.length == 0)
	                        {
	                        	// An empty reply means the module has no main program, so the page
	                        	// is shown without values and the transfer button gets disabled.
	                        	currentModuleHasMainProgramm = false;
	                        }
                        	else
                        	{
                        		// Any non-empty reply counts as a module with a main program.
                        		currentModuleHasMainProgramm = true;
	                        }
	                        
	                        // Hardware- und Softwareversion saven
	                        currentModuleHardwareId = CommunicationManager.getInstance().getHardwareId();
	                        // The ids are read after the page and settings, once both reads have
	                        // succeeded.
	                        currentModuleSoftwareId = CommunicationManager.getInstance().getSoftwareId();

	                        // OK - Daten aktualisieren
	                        Platform.runLater(new Runnable()
	                        {
	                            public void run()
	                            {
	                                try
	                                {
	                                	// Overrides the enabling done by setModuleToConnected
	                                	// according to the main-program flag.
	                                	transferSettingsButton.setDisable(!currentModuleHasMainProgramm);

	                                	// Nach Laden der Website die Website füllen
	                                	webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>()
	                                    {
	                                        // One-shot listener like in loadTemplate, attached
	                                        // before loadContent so this load's SUCCEEDED state
	                                        // cannot be missed.
	                                        public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState)
	                                        {
	                                            if (newState != Worker.State.SUCCEEDED)
	                                                return;
	                                            // The id labels are updated only after the page has
	                                            // loaded.
	                                            connectedHardwareName.setText(currentModuleHardwareId);
	                                            connectedSoftwareName.setText(currentModuleSoftwareId);

	                                            // Daten in Websit übertragen
	                                            if (currentModuleHasMainProgramm)
	                                            {
	                                            	// Fills the page, refreshes its validation messages
	                                            	// for the loaded values, then syncs the language, so
	                                            	// the labels follow the module's stored language.
	                                            	refreshSettingsInWebview(settingsBytes);
	                                            	refreshValidationMessagesInWebview();
	                                            	setLanguageInWebview();
	                                            }
	                                            // Removes itself so later loads, such as the
	                                            // placeholder page after a disconnect, do not
	                                            // reapply these bytes.
	                                            webEngine.getLoadWorker().stateProperty().removeListener(this);
	                                        }
	                                    });
	                                    // Starts the asynchronous load of the page read from the
	                                    // module.
	                                    webEngine.loadContent(currentDecompressedWebsiteContent);
	                                }
	                                catch (Exception ex)
	                                {
	                                    // Failures while starting the load reset the window to the
	                                    // disconnected view.
	                                    System.out.println("#Fehler beim Lesen der Websiten");
	                                    ErrorHandler.logStackTrace(ex);
	                                    Platform.runLater(new Runnable()
	                                    {
	                                        public void run()
	                                        {
	                                            setModuleToNotConnected();
	                                        }
	                                    });
	                                    ErrorHandler.logStackTrace(ex);
	                                    // The finally block below still runs after this return.
	                                    return;
	                                }
	                                finally
	                                {
		                                // Fortschrittsanzeige stoppen und Ladebalken schließen
		                                progressRunner.interrupt();
		                                // Runs on both paths, so the progress thread is stopped
		                                // and the dialog closed even when the load fails.
		                                Platform.runLater(new Runnable()
		                                {
		                                    public void run()
		                                    {
		                                        progressDialog.close();
		                                    }
		                                });
	                                }
	                            }
	                        });
	                    }
	                    catch (Exception ex)
	                    {
	                        // Read or unzip failures end the progress, reset the window and show
	                        // the read-settings error.
	                        ErrorHandler.logStackTrace(ex);
	                        Platform.runLater(new Runnable()
	                        {
	                            public void run()
	                            {
	                                progressDialog.close();
	                                setModuleToNotConnected();
	                                Dialogs.showErrorDialog(stage, LocalizationHandler.getResourceString("read_settings_error"), LocalizationHandler.getResourceString("error"), "");
	                                return;
	                            }
	                        });
	                        // Stops the simulated progress after the reset has been posted.
	                        progressRunner.interrupt();
	                    }
                    }
                }).start();
            }
	    });
	}
	
	/**
	 * Resets the window to the disconnected view and must run on the FX thread, because it touches
	 * controls and the WebEngine. Clearing both ids makes the template and firmware checks fail
	 * until the next successful read.
	 */
	private void setModuleToNotConnected()
	{
		// Standard-Text setzen, bei keinem Modul verbunden
    	connectedHardwareName.setText(LocalizationHandler.getResourceString("not_connected"));
		// Both id labels show the localized not-connected text.
		connectedSoftwareName.setText(LocalizationHandler.getResourceString("not_connected"));
		currentModuleHardwareId = null;
		currentModuleSoftwareId = null;

    	// Buttons deaktivieren
		refreshSettingsButton.setDisable(true);
		transferSettingsButton.setDisable(true);
		updateFirmewareButton.setDisable(true);

		// Menüs deaktivieren
		saveTemplateMenu.setDisable(true);
		loadTemplateMenu.setDisable(true);

    	URL url = Main.class.getResource("ressource/noSettings.html");
		// Loads the bundled placeholder page; the bridge listener from initialize also injects
		// javaBridge into it.
		webEngine.load(url.toExternalForm());
	}
	
	/**
	 * Enables all connection-dependent controls; readSettingsFromModule later disables the
	 * transfer button again when the module has no main program.
	 */
	private void setModuleToConnected()
	{
		// Buttons aktivieren
		refreshSettingsButton.setDisable(false);
		transferSettingsButton.setDisable(false);
		updateFirmewareButton.setDisable(false);

		// Menüs aktivieren
		saveTemplateMenu.setDisable(false);
		loadTemplateMenu.setDisable(false);
	}

	/**
	 * Concatenates the bytes of all zip entries in order and decodes them as UTF-8 only at the
	 * end, so a multi-byte character split across two buffer reads stays intact. Input with no
	 * entries gives an empty string.
	 */
	private String decompressWebsiteFromModule(byte[] compressedData) throws Exception
	{
    	try
    	{
	        // Das Zip-Steam als solches erzeugen
	        ZipInputStream stream = new ZipInputStream(new ByteArrayInputStream(compressedData));

	        // Zip-Files auslesen, die Bytes zusammenklauben und erst am Ende als UTF-8 lesen
	        ByteArrayOutputStream websitebuilder = new ByteArrayOutputStream();
	        // With entries of 1500 and 300 bytes the loop reads 1024 and 476 bytes, then 300, and
	        // ends with 1800 bytes in total.
	        byte[] buffer = new byte[1024];
	        int read = 0;
	        // The inner read returns -1 at the end of each entry, which moves on to the next
	        // entry.
	        while (stream.getNextEntry() != null)
	            while ((read = stream.read(buffer, 0, 1024)) >= 0)
	                websitebuilder.write(buffer, 0, read);

	        // The stream is not closed; it only wraps an in-memory byte array.
	        return websitebuilder.toString("UTF-8");
    	}
    	catch (IOException ex)
    	{
    		// Only IOException is wrapped in an Exception with a fixed message; the cause is kept
    		// for the stack trace.
    		throw new Exception("Error during decompressing the website from the module.", ex);
    	}
	}
	
	/**
	 * Helper that can be called from any thread: the dialog is posted to the FX thread. Its
	 * parameters are title then text, while Dialogs.showErrorDialog takes the message before the
	 * title.
	 */
	private void showErrorDialog(final String title, final String text)
	{
		Platform.runLater(new Runnable()
        {
            public void run()
            {
                Dialogs.showErrorDialog(stage, text, title, "");
            }
        });
	}
}
