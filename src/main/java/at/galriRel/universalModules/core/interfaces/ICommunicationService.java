package at.galriRel.universalModules.core.interfaces;

/**
 * Interface für die Kommunikation mit Modulen oder Dongles.
 */
public interface ICommunicationService {
    /**
     * Öffnen der Verbindung.
     */
    public void open() throws Exception;

    /**
     * Schließen der Verbindung.
     */
    public void close() throws Exception;

    /**
     * @param bytes: Bytes, die geschrieben werden sollen.
     * @param timeout: Zeitlimit fuer das Schreiben in Millisekunden
     * @return int; Anzahl der erfolgreich geschriebenen Bytes.
     * @throws Exception
     * @description: Schreiben von Daten ueber die Verbindung
     */
    public int write(byte[] bytes, int timeout) throws Exception;

    /**
     * @param stateListener: Objekt, welches IStateListener implementiert
     * @description: Setzt den StateListener
     */
    public void setStateListener(IStateListener stateListener);

    /**
     * @param receiveListener: Objekt, welches IReceiveListener implementiert
     * @description: Setzt den ReceiveListener
     */
    public void setReceiveListener(IReceiveListener receiveListener);
}
