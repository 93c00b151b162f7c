package at.galriRel.universalModules.core.model;

/**
 * @description: Model einer Benachrichtigung aus der Notifications.csv
 */
public class NotificationInfo implements Comparable<NotificationInfo> {
    // variable for the notification id
    private int id;
    // variable for the message
    private String message;
    // variable for the optional link
    private String url;

    /**
     * @param id:      Id der Benachrichtigung
     * @param message: Text der Benachrichtigung
     * @description: Konstruktor ohne Link.
     */
    public NotificationInfo(int id, String message) {
        this(id, message, null);
    }

    /**
     * @param id:      Id der Benachrichtigung
     * @param message: Text der Benachrichtigung
     * @param url:     Link zu den Details
     * @description: Konstruktor mit allen Werten.
     */
    public NotificationInfo(int id, String message, String url) {
        this.id = id;
        this.message = message;
        this.url = url;
    }

    /**
     * @return int; Id der Benachrichtigung
     */
    public int getId() {
        return id;
    }

    /**
     * @return String; Text der Benachrichtigung
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return String; Link zu den Details oder null
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param notification: zu vergleichende Benachrichtigung
     * @return int; Vergleich nach der Id
     */
    @Override
    public int compareTo(NotificationInfo notification) {
        return Integer.compare(getId(), notification.getId());
    }
}
