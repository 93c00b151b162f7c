/*
 * JavaFX entry point that prepares and shows the main window, then runs two startup checks.
 * Startup restores the language, then takes an exclusive lock on a file in the temp directory so a
 * second copy exits, then loads the root layout from FXML with the stylesheet and resource bundle.
 * Window size is read from and written back to user Preferences. After the window shows, an update
 * prompt and a notification prompt run, each gated by values in the same Preferences node. A
 * failure while building the layout ends the process; failures in the checks are only logged.
 */
package at.galriRel.universalModules.desktop;

import at.galriRel.universalModules.core.NotificationManager;
import at.galriRel.universalModules.core.UpdateManager;
import at.galriRel.universalModules.core.model.NotificationInfo;
import at.galriRel.universalModules.core.util.ErrorHandler;
import at.galriRel.universalModules.desktop.controller.AboutController;
import at.galriRel.universalModules.desktop.controller.RootLayoutController;
import at.galriRel.universalModules.desktop.util.LocalizationHandler;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Calendar;
import java.util.Date;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Dialogs;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Main extends Application {

    private Stage stage;
	
	/**
	 * Represents the main window of the application. All Layouts are built on this object and
	 * attached onto it (initial one: RootLayout.fxml)
	 */
	private Stage primaryStage;
	/**
	 * Assigned in start once the FXML has loaded, so it is null before start runs or if loading
	 * fails.
	 */
	public static VBox rootLayout;

	/**
	 * The current Version of this Application
     */
	public static final double VERSION = 1.0;

	/**
	 * Application entry
	 */
	public static void main(String[] args) {
        // Creates the Application instance and calls start on the JavaFX application thread.
        launch(args);
	}

	/**
	 * Initializing the JavaFX stage
	 */
	@Override
	public void start(Stage primaryStage) {
		
		try {
            // Runs first because the FXML loader and every dialog below read the resource bundle;
            // a failure here is only logged and startup goes on.
            LocalizationHandler.restoreModuleLanguage();
        } catch (Exception e) {
            ErrorHandler.logStackTrace(e);
        }
		
		// setting properties
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle("Sample Devices - UniversalModules");

        // check if instance is already running
        try {
            boolean alreadyRunning;
            String lockName = "lockingFile";

            // lockInstance returns true when this process got the lock, so false means another
            // process holds it.
            alreadyRunning = !lockInstance(lockName);

            if(alreadyRunning) {
                // notify the user and terminate the program
                Dialogs.showErrorDialog(stage, LocalizationHandler.getResourceBundle().getString("other_instance_running"), LocalizationHandler.getResourceBundle().getString("error"), "");
                // Exits before any layout is loaded, so the second instance never shows a window.
                System.exit(0);
            }
        }catch (Exception e){
            // if logic is not working we ignore it
        }

		// load main application layout from fxml file
		try {
            // The path is resolved relative to Main's package, so the FXML and the stylesheet must
            // sit beside this class's package on the classpath.
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("view/RootLayout.fxml"));
            loader.setResources(LocalizationHandler.getResourceBundle());
			rootLayout = loader.load();

            // show the scene containing the root layout
			Scene scene = new Scene(rootLayout);
            scene.getStylesheets().add(Main.class.getResource("application.css").toExternalForm());
			primaryStage.setScene(scene);

            // Restore window width and height
            try {
                // Every preference key in this class (Width, Height, AvoidUpdateQuestion,
                // LatestShownNotificationId) lives in this one node, keyed by
                // RootLayoutController's package.
                Preferences prefs = Preferences.userNodeForPackage(RootLayoutController.class);
                // The defaults are 700 high and 1200 wide.
                double height = prefs.getDouble("Height", 700);
                double width = prefs.getDouble("Width", 1200);

                // If reading the preferences throws, the stage keeps its default size.
                primaryStage.setHeight(height);
                primaryStage.setWidth(width);
            } catch (Exception e){}

            // Shutdown onClose
            primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    // Exiting the JVM also runs the shutdown hook from lockInstance, which
                    // releases and deletes the lock file.
                    System.exit(0);
                }
            });


            // Store width or height on change
            primaryStage.widthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
                    try {
                        Preferences prefs = Preferences.userNodeForPackage(RootLayoutController.class);
                        // Fires on every width change while resizing, so the last size seen is
                        // what the next start restores.
                        prefs.putDouble("Width", primaryStage.getWidth());
                    } catch (Exception e){

                    }
                }
            });

            primaryStage.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneHeight, Number newSceneHeight) {
                    try {
                        Preferences prefs = Preferences.userNodeForPackage(RootLayoutController.class);
                        prefs.putDouble("Height", primaryStage.getHeight());
                    } catch (Exception e){

                    }
                }
            });

			// Pass stage to controller to make changes to the components
			final RootLayoutController rootLayoutController = loader.getController();
			// The controller exists only after load() and gets the stage before it is shown.
			rootLayoutController.setProperties(primaryStage);
			primaryStage.show();
		} catch (Exception e) {
			// Layout failures are fatal: message, then full trace, then exit.
			System.out.print(e.getMessage());
            System.out.println();
            ErrorHandler.logStackTrace(e);
			System.exit(0);
		}
		
		// Check for Updates
		try {
			// Get possible newer version
			UpdateManager updateManager = new UpdateManager();
			// A null or empty link means no newer version than VERSION is offered.
			String updateLink = updateManager.getApplicationUpdateLink(VERSION);

            Preferences prefs = Preferences.userNodeForPackage(RootLayoutController.class);
            // Holds epoch milliseconds until which the update question is suppressed; the default
            // 0 means it was never postponed.
            long nextUserQuestion = prefs.getLong("AvoidUpdateQuestion", 0);

            // Example: declining at time T stores T plus 30 days, so launches before then skip the
            // prompt and later launches ask again.
            if(nextUserQuestion == 0 || new java.util.Date().getTime() > nextUserQuestion){
                if(updateLink == null || updateLink.isEmpty()) {
                    // no update found, reset the postponed question
                    prefs.remove("AvoidUpdateQuestion");

                } else {
                    // ask user to download the newer version
                    Dialogs.DialogResponse response = Dialogs.showConfirmDialog(
                            this.stage, LocalizationHandler.getResourceString("update_available_long"), LocalizationHandler.getResourceString("update_available"), "Update", Dialogs.DialogOptions.YES_NO
                    );

                    // Accepting opens the link and stores nothing, so the prompt comes back on the
                    // next start while the update is still offered.
                    if (response == Dialogs.DialogResponse.YES) {
                        AboutController.openUrl(updateLink);
                    } else {
                        // postpone to ask the user for 30 days
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new java.util.Date());
                        // Adding 30 to the day of month rolls over into the following month as
                        // needed, giving a point 30 days ahead.
                        cal.add(Calendar.DAY_OF_MONTH, 30);
                        prefs.putLong("AvoidUpdateQuestion", cal.getTime().getTime());
                    }
                }

            }

		} catch (Exception ex) {
			// Update-check failures are logged and startup moves on to the notification check.
			ErrorHandler.logStackTrace(ex);
		}
		
		// Check for notifications
		try {
			NotificationManager notificationManager = new NotificationManager();
			NotificationInfo latestNotification = notificationManager.getLatestNotification(notificationManager.getNotifications());
			
			if (latestNotification != null) {
                Preferences prefs = Preferences.userNodeForPackage(RootLayoutController.class);

                // Defaults to 0, so on a first run any notification with a positive id counts as
                // new.
                long latestNotificationId = prefs.getLong("LatestShownNotificationId", 0);

                // Example: stored id 4 and latest id 5 shows the message and stores 5; on the next
                // start 5 is not greater than 5, so it is skipped.
                if (latestNotification.getId() > latestNotificationId){
                    if (latestNotification.getUrl() == null || latestNotification.getUrl().isEmpty()) {
                        Dialogs.showConfirmDialog(this.stage, latestNotification.getMessage(), LocalizationHandler.getResourceString("new_notification"), LocalizationHandler.getResourceString("new_notification"), Dialogs.DialogOptions.OK);
                    } else {
                        Dialogs.DialogResponse response = Dialogs.showConfirmDialog(this.stage, latestNotification.getMessage() + " " + LocalizationHandler.getResourceString("open_details_question"), LocalizationHandler.getResourceString("new_notification"), LocalizationHandler.getResourceString("new_notification"), Dialogs.DialogOptions.YES_NO);
                        if (response == Dialogs.DialogResponse.YES) {
                            AboutController.openUrl(latestNotification.getUrl());
                        }
                    }

                    // Stored whatever the user answered, so each notification is shown once unless
                    // something throws before this line.
                    prefs.putLong("LatestShownNotificationId", latestNotification.getId());
                }
			}
		} catch (Exception ex) {
			ErrorHandler.logStackTrace(ex);
		}
	}

    /**
     * Creates or opens the named file in the Java temp directory and tries a non-blocking
     * exclusive lock on its channel; tryLock returns null when another process holds the lock.
     * Returns true only when the lock is taken; null and any exception give false. The
     * RandomAccessFile stays open on success because the lock is tied to its channel.
     */
    private static boolean lockInstance(final String lockFile) {
        try {
            final File file = new File(System.getProperty("java.io.tmpdir"), lockFile);
            final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            final FileLock fileLock = randomAccessFile.getChannel().tryLock();
            if (fileLock != null) {
                // The hook releases the lock, closes the file and deletes it when the JVM shuts
                // down, so the next launch can lock it again.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        try {
                            fileLock.release();
                            randomAccessFile.close();
                            file.delete();
                        } catch (Exception e) {
                            System.out.println("Unable to remove lock file: " + lockFile);
                        }
                    }
                });
                return true;
            }
        } catch (Exception e) {
            System.out.println("Unable to create and/or lock file: " + lockFile);
        }
        return false;
    }
}
