package at.galriRel.universalModules.core.model;

import at.galriRel.universalModules.core.util.DataTypeHandler;

/**
 * @description: Abbildung des UniversalServicePakets.
 */
public class TransmitionData {
    // Variable for start byte
    private byte startByte;
    // Variable for package length
    private int contentLength;
    // Variable for control byte
    private byte controlByte;
    // Variable for content
    private byte[] content;
    // Variable for checksum
    private int checkSum;

    /**
     * @description: Konstruktor mit parameterloser Initalisierung.
     */
    public TransmitionData() {

    }

    /**
     * @param startByte:     Anfangsbyte des Service-Paketes.
     * @param contentLength: Groesse der contentBytes im Service Paket.
     * @param controlByte:   OperationByte des Paketes.
     * @param contentBytes:  Inhalt des Payloads
     * @description: Parametrisierter Konstruktor, berechnet die Checksumme.
     */
    public TransmitionData(byte startByte, int contentLength, byte controlByte, byte[] contentBytes) {
        setStartByte(startByte);
        setContentLength(contentLength);
        setControlByte(controlByte);
        setContent(contentBytes);
        setCheckSum(calcChecksum());
    }

    /**
     * @param startByte:     Anfangsbyte des Service-Paketes.
     * @param controlByte:   OperationByte des Paketes
     * @description: Erzeugt ein Bodyless Paket
     */
    public TransmitionData(byte startByte, byte controlByte) {
        setStartByte(startByte);
        setContentLength(0);
        setControlByte(controlByte);
        setCheckSum(calcChecksum());
    }

    /**
     * @return byte[]; Frame als Byte
     * @description: Erstellt ein Frame als byte-Array.
     */
    public byte[] getDataBytes() {
        byte[] bytes = new byte[6 + getContentLength()];

        bytes[0] = getStartByte();
        bytes[1] = DataTypeHandler.intToByteArray(getContentLength())[1];
        bytes[2] = DataTypeHandler.intToByteArray(getContentLength())[0];
        bytes[3] = getControlByte();

        // Compute content to bytes
        int i = 0;

        for (byte bVal : getContent()) {
            bytes[4 + i] = bVal;
            i++;
        }

        bytes[4 + i] = DataTypeHandler.intToByteArray(getCheckSum())[1];
        bytes[5 + i] = DataTypeHandler.intToByteArray(getCheckSum())[0];

        return bytes;
    }


    /**
     * @return int; Checksum in integer-format.
     */
    public int calcChecksum() {
        long iChecksum = 0;

        iChecksum += ((int) getStartByte() & 0xff);
        iChecksum += getContentLength();
        iChecksum += ((int) getControlByte() & 0xff);

        for (int pData : getContent())
            iChecksum += (pData & 0xff);

        return Integer.parseInt(Integer.toHexString(~((int) (iChecksum & 0xFFFF)) + 1 & 0xFFFF), 16);
    }

    /**
     * @return String; Checksumme als Hex-String
     * @description: Berechnet die Checksumme
     */
    public String calcChecksumAsHex() {
        long iChecksum = 0;

        iChecksum += ((int) getStartByte() & 0xff);
        iChecksum += getContentLength();
        iChecksum += ((int) getControlByte() & 0xff);

        for (int pData : getContent())
            iChecksum += (pData & 0xff);

        return Integer.toHexString(~((int) (iChecksum & 0xFFFF)) + 1 & 0xFFFF);
    }

    /**
     * @return True - Checksumme korrekt
     * @return False - Checksumme nicht korrekt.
     * @description: Ueberprueft, ob Checksumme im korrekt berechnet wurde.
     */
    public boolean isChecksumValid() {
        String check = calcChecksumAsHex();

        return check.equals(Integer.toHexString((getCheckSum() & 0xFFFF)));
    }

    /**
     * @return int; Anfangsbyte des Pakets
     */
    public int getStartByteInt() {
        return (int) getStartByte() & 0xff;
    }

    /**
     * @return byte; Anfangsbyte des Paketes
     */
    public byte getStartByte() {
        return startByte;
    }

    /**
     * @param startByte, Anfangsbyte des Paketes
     */
    public void setStartByte(byte startByte) {
        this.startByte = startByte;
    }

    /**
     * @return Laenge des Content
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * @param contentLength, Parameter fuer die Content Laenge.
     */
    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * @return Wert des Control Bit als integer
     */
    public int getControlByteInt() {
        return (int) getControlByte() & 0xff;
    }

    /**
     * @return OperationByte zur unterscheidung, welches Befehl
     */
    public byte getControlByte() {
        return controlByte;
    }

    /**
     * @param gibt an, welche Operation
     */
    public void setControlByte(byte controlByte) {
        this.controlByte = controlByte;
    }

    /**
     * @return gibt den Contentbereich vom Modul zurück
     */
    public byte[] getContent() {
        if (content == null) {
            return new byte[0];
        }

        return content;
    }

    /**
     * @param Setzt den Inhalt
     */
    public void setContent(byte[] content) {
        this.content = content;

    }

    /**
     * @return Wert des Checksumbyte des Paketes
     */
    public int getCheckSum() {
        return checkSum;
    }

    /**
     * @param setzt den Checksumbyte
     */
    public void setCheckSum(int checkSum) {
        this.checkSum = checkSum;
    }
}
