package at.galriRel.universalModules.core.model;

/**
 * @description: Ergebnis eines Datenaustausches mit dem Modul (Erfolg und Fehlermeldung).
 */
public class ActionState {
    // variable whether the action was successful, starts as not successful
    private boolean isSuccessful = false;
    // variable containing the error message
    private String message;

    /**
     * @return true - Aktion war erfolgreich
     */
    public boolean isSuccessful() {
        return isSuccessful;
    }

    public void setIsSuccessful(boolean isSuccessful) {
        this.isSuccessful = isSuccessful;
    }

    /**
     * @return String; Fehlermeldung der Aktion
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
