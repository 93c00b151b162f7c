package at.galriRel.universalModules.core;

import at.galriRel.universalModules.core.model.FirmwareContentLine;
import at.galriRel.universalModules.core.model.UpdateInfo;
import at.galriRel.universalModules.core.util.ErrorHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * @description: Manager zum Laden und Verwalten der Firmware Updates.
 * @singleton
 */
public class UpdateManager {
    private static final String UPDATE_FILE_URL = "http://updates.example/UniversialModule/Versions.csv";
    private static UpdateManager instance = null;

    /**
     * @return UpdateManager; Instanz des singleton Objektes UpdateManager
     * @description: Instanz des singleton Objektes UpdateManager
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }

        return instance;
    }

    /**
     * @param versions: Liste aller Versionen
     * @return UpdateInfo; Version mit der höchsten Version
     * @throws Exception
     * @description: Gibt die aktuellste Version als Objekt zurueck
     */
    public UpdateInfo getLatestFirmwareVersion(List<UpdateInfo> versions) throws Exception {
        if (versions.size() > 0) {
            UpdateInfo maxUpdateInfo = versions.get(0);


            for (int i = 1; i < versions.size(); i++) {
                UpdateInfo testUpdateInfo = versions.get(i);
                int compVersions = UpdateInfo.compareVersion(testUpdateInfo.getVersion(), maxUpdateInfo.getVersion());
                if (compVersions > 0) {
                    maxUpdateInfo = testUpdateInfo;
                }
            }

            return maxUpdateInfo;
        } else {
            return null;
        }
    }

    /**
     * @param version: Aktuelle Version der Software
     * @return String; Link zur aktuellen Softwareversion
     * @throws Exception
     * @description: Kontrolliert, ob eine neue Softwareversion verfuegbar ist und gibt den Link zur neuen Version zurück.
     */
    public String getApplicationUpdateLink(double version) throws Exception {
        String content = downloadContent(UPDATE_FILE_URL, false);
        String[] lines = content.split(System.getProperty("line.separator"));

        for (String line : lines) {
            String[] values = line.split(";");
            if (values.length == 3 && values[0].equals("DesktopApplication")) {
                if (Double.parseDouble(values[1]) > version) return values[2];
                return null;
            }
        }

        return null;
    }

    /**
     * @param moduleHardwareId: Filtert nach Hardware Id des uebertragenen Modules
     * @return List<UpdateInfo>; Liste mit allen gefundenen Versionen zur Hardware Id
     */
    public List<UpdateInfo> getFirmwareVersions(String moduleHardwareId) throws Exception {
        List<UpdateInfo> result = new ArrayList<UpdateInfo>();
        String content = downloadContent(UPDATE_FILE_URL, false);
        String[] lines = content.split(System.getProperty("line.separator"));

        for (String line : lines) {
            String[] values = line.split(";");
            // Hardware-Id; Version, Download-URL
            if (values.length == 3 && values[0].equals(moduleHardwareId))
                result.add(new UpdateInfo(moduleHardwareId, values[1], values[2]));
        }

        Collections.sort(result, Collections.reverseOrder());

        return result;
    }

    /**
     * @param fileName:    Dateiname.
     * @param unzipIfFile: True for if the value is true, the file will be unzipped
     * @description: Lesen des Inhaltes eines lokalen Files.
     * @return String; Content des Files
     * @throws Exception
     */
    public String openContent(String fileName, boolean unzipIfFile) throws Exception {
        File file = new File(fileName);
        String content = "";

        if (unzipIfFile) {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            content = decompressFirmwareFile(in);
        } else {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName));

            String mLine = "";
            StringBuilder stringBuilder = new StringBuilder();
            String ls = System.getProperty("line.separator");

            while ((mLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(mLine);
                stringBuilder.append(ls);
            }

            bufferedReader.close();

            content = stringBuilder.toString();
        }

        // remove empty lines
        content = content.replaceAll("(?m)^[ \t]*\r?\n", "");
        return content;
    }

    /**
     * @param downloadUrl: URL.
     * @param unzip:       true = der Inhalt wird entpackt
     * @description: Download des Inhaltes von einem Server.
     * @return String; Content des Files
     * @throws Exception
     */
    public String downloadContent(String downloadUrl, boolean unzip) throws Exception {
        URL url = new URL(downloadUrl);
        URLConnection connection = url.openConnection();
        connection.connect();
        BufferedReader bufferedReader;
        String line = "";
        StringBuilder stringBuilder;
        String content = "";

        if (unzip) {
            content = decompressFirmwareFile(connection.getInputStream());
        } else {
            bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            stringBuilder = new StringBuilder();
            String ls = System.getProperty("line.separator");

            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }

            bufferedReader.close();

            content = stringBuilder.toString();
        }

        // remove empty lines
        content = content.replaceAll("(?m)^[ \t]*\r?\n", "");
        return content;
    }

    /**
     * @param inputStream: Hex-Datei eines komprimierten Archivs
     * @return Hex-Datei als String
     * @throws Exception
     * @description: Entpackt alle Eintraege des Archivs in einen String.
     */
    private String decompressFirmwareFile(InputStream inputStream) throws Exception {
        try {
            ZipInputStream zis = new ZipInputStream(inputStream);
            StringBuilder stringBuilder = new StringBuilder();
            byte[] buffer = new byte[1024];
            int count = 0;

            while (zis.getNextEntry() != null) {
                while ((count = zis.read(buffer, 0, 1024)) >= 0) {
                    stringBuilder.append(new String(buffer, 0, count));
                }
            }

            // Schliesst auch den Datei- oder Verbindungsstrom darunter
            zis.close();

            return stringBuilder.toString();
        } catch (IOException e) {
            throw new Exception("Error during decompressing the website from the module.", e);
        }
    }

    /**
     * @param hardwareId:   HardwareId aus der Liste
     * @param firmwareFile: Inhalt der Firmware-Datei
     * @return true wenn Firmwaredatei und Modul zusammen kompatibel sind.
     */
    public boolean checkModuleCompatibility(String hardwareId, String firmwareFile) {
        try {
            String[] lines = firmwareFile.split(System.getProperty("line.separator"));
            String moduleHardwareId = lines[lines.length - 1].replace("\n", "").replace("\r", "");

            return hardwareId.equals(moduleHardwareId);
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * @param hexFileContent: Inhalt des Dateiarrays.
     * @return ArrayList<FirmwareContentLine>; Liste aus FirmwareContentLine Objekten
     * @throws Exception
     * @description: Transformiert den Inhalt einer Intel-Hex Datei und gibt das Ergebnis in einer Liste zurueck.
     */
    public ArrayList<FirmwareContentLine> transformIntelHexContent(String hexFileContent) throws Exception {
        ArrayList<FirmwareContentLine> intelHexFile = new ArrayList<FirmwareContentLine>();

        try {
            int currentMemoryBank = 0;

            for (String line : hexFileContent.split(System.getProperty("line.separator"))) {
                String startcode = line.substring(0, 1);
                String recordType = line.substring(7, 9);

                if (startcode.equals(":")) {
                    if (recordType.equals("04"))
                        currentMemoryBank = Integer.parseInt(line.substring(9, 13), 16);
                    else if (recordType.equals("00")) {
                        int byteCount = Integer.parseInt(line.substring(1, 3), 16);
                        int address = Integer.parseInt(line.substring(3, 7), 16);
                        String contentHex = line.substring(9, 9 + (byteCount * 2));
                        intelHexFile.add(new FirmwareContentLine(byteCount, address, currentMemoryBank, contentHex));
                    } else if (recordType.equals("01"))
                        break;
                }
            }
        } catch (Exception ex) {
            ErrorHandler.logStackTrace(ex);
            throw new Exception("Fehler beim Umwandeln einer Intel-Hex Zeile in FirmwareContentLine Objekt.", ex);
        }

        // Collect & combine all bytes with sequential addresses
        try {
            ArrayList<FirmwareContentLine> firmwareLines = new ArrayList<FirmwareContentLine>();

            // Initialise first value
            List<Byte> combinedContent = convertBytesToList(intelHexFile.get(0).getContentBytes());
            int currentAddress = intelHexFile.get(0).getAddress();
            int currentByteCount = intelHexFile.get(0).getByteCount();
            int currentMemoryBank = intelHexFile.get(0).getMemoryBank();

            for (int i = 1; i < intelHexFile.size(); i++) {
                if (currentAddress + currentByteCount != intelHexFile.get(i).getAddress()) {
                    if (currentByteCount > 0) {
                        // addresses not sequential, add content to lines container and reset values (addresses not sequential)
                        firmwareLines.add(new FirmwareContentLine(currentByteCount, currentAddress, currentMemoryBank, convertByteListToByteArray(combinedContent)));
                    }

                    currentAddress = intelHexFile.get(i).getAddress();
                    currentByteCount = intelHexFile.get(i).getByteCount();
                    combinedContent = convertBytesToList(intelHexFile.get(i).getContentBytes());
                    currentMemoryBank = intelHexFile.get(i).getMemoryBank();
                } else if (currentMemoryBank != intelHexFile.get(i).getMemoryBank()) {
                    // memory bank is different, add content to lines container and reset values (different memory bank)
                    firmwareLines.add(new FirmwareContentLine(currentByteCount, currentAddress, currentMemoryBank, convertByteListToByteArray(combinedContent)));

                    currentAddress = intelHexFile.get(i).getAddress();
                    currentByteCount = intelHexFile.get(i).getByteCount();
                    combinedContent = convertBytesToList(intelHexFile.get(i).getContentBytes());
                    currentMemoryBank = intelHexFile.get(i).getMemoryBank();
                } else if (currentByteCount + intelHexFile.get(i).getByteCount() >= 512) {
                    // addresses sequential AND bytecount reaches 512 bytes, fill byteArray to get 512 bytes, add to list and reset values
                    int missingBytes = 512 - currentByteCount;

                    for (int contentLength = 0; contentLength < missingBytes; contentLength++) {
                        combinedContent.add(intelHexFile.get(i).getContentBytes()[contentLength]);
                    }

                    firmwareLines.add(new FirmwareContentLine(currentByteCount + missingBytes, currentAddress, currentMemoryBank, convertByteListToByteArray(combinedContent)));
                    currentAddress = intelHexFile.get(i).getAddress() + missingBytes;
                    currentByteCount = intelHexFile.get(i).getByteCount() - missingBytes;
                    currentMemoryBank = intelHexFile.get(i).getMemoryBank();
                    combinedContent = convertBytesToList(Arrays.copyOfRange(intelHexFile.get(i).getContentBytes(), missingBytes, intelHexFile.get(i).getByteCount()));

                } else {
                    // addresses sequential AND bytecount smaller than 512 bytes
                    for (byte b : intelHexFile.get(i).getContentBytes())
                        combinedContent.add(b);

                    currentByteCount = currentByteCount + intelHexFile.get(i).getByteCount();
                    currentMemoryBank = intelHexFile.get(i).getMemoryBank();
                }
            }

            // add last object
            firmwareLines.add(new FirmwareContentLine(currentByteCount, currentAddress, currentMemoryBank, convertByteListToByteArray(combinedContent)));

            return firmwareLines;

        } catch (Exception ex) {
            ErrorHandler.logStackTrace(ex);
            throw new Exception("Fehler beim Transformieren des Intel-Hex Inhalt in andere Zeilen Größe.", ex);
        }
    }

    /**
     * @param listBytes: Liste mit Byte Objekten.
     * @return byte[]; erzeugtes byte Feld
     * @description: Wandelt eine Liste mit Byte Objekten in ein byte[] um
     */
    private byte[] convertByteListToByteArray(List<Byte> listBytes) {
        byte[] bytes = new byte[listBytes.size()];

        for (int i = 0; i < listBytes.size(); i++) {
            bytes[i] = listBytes.get(i);
        }

        return bytes;
    }

    /**
     * @param fileBytes: byte Feld
     * @return List<Byte>; Liste aus ByteObjekten
     * @description: Umwandeln eines byte arrays in eine Liste aus Byte objekten
     */
    private List<Byte> convertBytesToList(byte[] fileBytes) {
        List<Byte> list = new ArrayList<Byte>();
        for (byte b : fileBytes)
            list.add(b);

        return list;
    }
}
