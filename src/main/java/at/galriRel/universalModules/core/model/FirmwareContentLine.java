package at.galriRel.universalModules.core.model;

import at.galriRel.universalModules.core.util.DataTypeHandler;

/**
 * @description: Model für einen Inhalt der Firmware Datei
 */
public class FirmwareContentLine {
    // variable containing the byte count of the whole line
    private int byteCount;
    // variable containing the address
    private int address;
    // variable containing the content-string as hex
    private String contentHex;
    // variable containing the content-string as bytes
    private byte[] contentBytes;
    // variable containing the memory bank
    private int memoryBank;

    /**
     * @param byteCount:  Anzahl der Bytes
     * @param address:    startaddresse des Firmware-Stückes.
     * @param memoryBank: Speicherbank
     * @param contentHex: Fimware-Daten als Hex
     * @throws Exception
     * @description: Konstruktor mit byte Anzahl als ganze Zahl
     * @description: bytecount muss so gross sein wie der hex-String
     */
    public FirmwareContentLine(int byteCount, int address, int memoryBank, String contentHex) throws Exception {
        if (byteCount != (contentHex.length() / 2))
            throw new Exception("ByteCount und Länge des HEX Inhalt stimmen nicht überein.");

        setByteCount(byteCount);
        setAddress(address);
        setMemoryBank(memoryBank);
        setContentHex(contentHex);
        setContentBytes(convertHexToBytes(byteCount, contentHex));
    }

    /**
     * @param byteCount:    Anzahl der Bytes
     * @param address:      startaddresse des Firmware-Stückes.
     * @param memoryBank:   Speicherbank
     * @param contentBytes: Firmware-Daten als Bytes
     * @throws Exception
     * @description: Konstruktor mit byte Anzahl als ganze Zahl
     * @description: bytecount muss so gross wie die groesse des Inhalts sein
     */
    public FirmwareContentLine(int byteCount, int address, int memoryBank, byte[] contentBytes) throws Exception {
        if (byteCount != contentBytes.length)
            throw new Exception("ByteCount und Länge der Bytes stimmen nicht überein.");

        setByteCount(byteCount);
        setAddress(address);
        setMemoryBank(memoryBank);
        setContentBytes(contentBytes);
        setContentHex(convertBytesToHex(contentBytes));
    }

    /**
     * @return byte[]; byte Stream
     * @description: Liefert ein byte Array zuruek mit dem schon fertig formatiertem Inhalt
     */
    public byte[] getTransferContent() {
        byte[] bytes = new byte[byteCount + 3];

        bytes[0] = (byte) (getMemoryBank() & 0xff);
        bytes[1] = DataTypeHandler.intToByteArray(getAddress())[1];
        bytes[2] = DataTypeHandler.intToByteArray(getAddress())[0];

        for (int i = 0; i < getByteCount(); i++) {
            bytes[i + 3] = getContentBytes()[i];
        }

        return bytes;
    }

    /**
     * @param value: Array mit den Bytes
     * @return String; Hex Wert aus den Bytes
     * @description: Wandelt ein Byte Feld in einen Hex-String um
     */
    private String convertBytesToHex(byte[] value) {
        StringBuilder stringBuilder = new StringBuilder(value.length * 2);
        for (byte b : value) {
            String s = String.format("%02x", b);
            stringBuilder.append(s);
        }

        return stringBuilder.toString();
    }

    /**
     * @param byteCount:  Anzahl der Bytes
     * @param valueString: String mit dem Inhalt
     * @return byte[]; die erzeugten Bytes
     * @description: Wandelt einen Hex-String in ein Byte Feld um
     */
    private byte[] convertHexToBytes(int byteCount, String valueString) {
        String[] array = new String[byteCount];
        String temp = "";
        int arrayIndex = 0;

        for (int i = 0; i < valueString.length(); i++) {
            if (i != 0 && i % 2 == 0) {
                array[arrayIndex] = temp;
                arrayIndex++;
                temp = "";
            }
            temp += valueString.charAt(i);
        }

        array[arrayIndex] = temp;

        byte[] result = new byte[byteCount];

        for (int i = 0; i < array.length; i++) {
            result[i] = (byte) Integer.parseInt(array[i], 16);
        }

        return result;
    }

    /**
     * @return int; Anzahl der Bytes eines Pakets.
     */
    public int getByteCount() {
        return byteCount;
    }

    private void setByteCount(int byteCount) {
        this.byteCount = byteCount;
    }

    /**
     * @return int; Main-Adresse eines Pakets.
     */
    public int getAddress() {
        return address;
    }

    private void setAddress(int address) {
        this.address = address;
    }

    /**
     * @return String; enthaelt den HEX String
     */
    public String getContentHex() {
        return contentHex;
    }

    private void setContentHex(String contentHex) {
        this.contentHex = contentHex;
    }

    /**
     * @return byte[]; enthaelt die Bytes vom Modul-Inhalt
     */
    public byte[] getContentBytes() {
        return contentBytes;
    }

    private void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    /**
     * @return Speicherbank
     */
    public int getMemoryBank() {
        return memoryBank;
    }

    private void setMemoryBank(int memoryBank) {
        this.memoryBank = memoryBank;
    }
}
