package at.galriRel.universalModules.core.interfaces;

import at.galriRel.universalModules.core.model.TransmitionData;

/**
 * Interface für die Weitergabe von empfangenen Daten oder Bytestreams
 */
public interface IReceiveListener {
    /**
     * @param transmitionData: Daten, welche als Bytestream empfangen wurden
     * @description: Weitergabe des empfangenen TransmitionData-Objektes
     */
    public void dataStreamReceived(TransmitionData transmitionData);

    /**
     * @param bytes: Daten, werden als Rohbytes empfangen
     * @description: Weitergabe der empfangenen Daten als Rohbyte Feld
     */

    public void dataBytesReceived(byte[] bytes);

    /**
     * @param timeout: Timeout des Timers
     * @description: Startet den Timeout-Timer fuer den Datenempfang
     */
    public void startTimeoutTimer(int timeout);
}
