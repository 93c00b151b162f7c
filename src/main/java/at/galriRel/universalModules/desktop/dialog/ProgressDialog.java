/*
 * Builds an undecorated modal window in code rather than FXML, with a fixed localized title, a
 * caller-supplied message and a progress bar. The bar is either determinate, starting at zero and
 * advanced through setProgress, or indeterminate. Like the other dialogs, it disables the main
 * window's root layout while showing and enables it again on hide. It has no close control of its
 * own, so the caller must hide it.
 */
package at.galriRel.universalModules.desktop.dialog;

import at.galriRel.universalModules.desktop.Main;
import at.galriRel.universalModules.desktop.util.LocalizationHandler;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class ProgressDialog extends Stage
{
	/**
	 * Assigned exactly once in the constructor, in one of two forms depending on determinate.
	 */
	final ProgressBar progressBar;	
	
	public ProgressDialog(final Stage owningStage, final String message, final boolean determinate)
	{
		this.initOwner(owningStage);
        this.initModality(Modality.APPLICATION_MODAL);
        this.initStyle(StageStyle.UNDECORATED);
       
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
 
        final Group rootGroup = new Group();
        // The Group serves only to create the scene; setRoot below swaps in contentBox, while the
        // 250 by 150 scene size stays.
        final Scene scene = new Scene(rootGroup, 250, 150, Color.WHITE);
        this.setScene(scene);        
        
        VBox contentBox = new VBox();		
		contentBox.setStyle("-fx-background-color:#e5e5e5; -fx-border-width: 2.0; -fx-border-color: #42454c;");
        
		GridPane titlePane = new GridPane();
		titlePane.setAlignment(Pos.CENTER);
		titlePane.setStyle("-fx-background-color:#42454c;");        	
    	// Each of the three panes gets a fixed 50 pixel row, and three such rows add up to the 150
    	// pixel scene height.
    	titlePane.getRowConstraints().add(new RowConstraints(50));   	
    	Label titleLabel = new Label(LocalizationHandler.getResourceBundle().getString("please_wait"));
    	titleLabel.setFont(Font.font("\"Segoe UI\", Helvetica, Arial, sans-serif", FontWeight.BOLD, 20));
    	titleLabel.setStyle("-fx-text-fill: #FFFFFF;");
    	titlePane.add(titleLabel, 0, 0);
    	
    	GridPane messagePane = new GridPane();
    	messagePane.setAlignment(Pos.CENTER);
    	messagePane.getRowConstraints().add(new RowConstraints(50));
    	Label messageLabel = new Label(message);
    	messageLabel.setFont(Font.font("\"Segoe UI\", Helvetica, Arial, sans-serif", FontWeight.BOLD, 15));
    	messageLabel.setStyle("-fx-text-fill: #42454c;");
    	messagePane.add(messageLabel, 0, 0);
    	
    	GridPane barPane = new GridPane();
    	barPane.setAlignment(Pos.CENTER);
    	barPane.getRowConstraints().add(new RowConstraints(50));
    	
    	if(determinate)
    		progressBar = new ProgressBar(0.0);
    	else
    		progressBar = new ProgressBar();
    	
    	progressBar.setStyle("-fx-accent: #33b5e5;");
        progressBar.setMinHeight(30);
        // The bar follows the box width minus 20, so in the 250 pixel box it is 230 pixels wide.
        progressBar.prefWidthProperty().bind(contentBox.widthProperty().subtract(20));
    	barPane.add(progressBar, 0, 0);
    	
    	contentBox.getChildren().addAll(titlePane, messagePane, barPane);
        scene.setRoot(contentBox);
	}
	
	// Progress is given in percent (0-100)
	public void setProgress(double percent)
	{
		// ProgressBar uses a 0.0 to 1.0 scale, so 45 percent becomes 0.45.
		progressBar.setProgress(percent / 100);
	}
}
