package at.galriRel.universalModules.core.model;

/**
 * Class representing Firmware Upload/Version Information.
 *
 * @category Model
 */
public class UpdateInfo implements Comparable<UpdateInfo> {
    // variable for the FirmwareHardwareID
    private String HardwareId;
    // variable for the FirmwareVersion
    private String Version;
    // variable for the FirmwareFileUrl
    private String FirmwareUrl;
    // variable whether the firmware file is local
    private boolean isLocal;

    /**
     * @description: Konstruktor fuer Default Objekt
     */
    public UpdateInfo() {

    }

    /**
     * @param firmwareUrl
     * @param isLocal
     * @description: Konstruktor nur mit Firmware-Url und isLocal.
     */
    public UpdateInfo(String firmwareUrl, boolean isLocal) {
        setFirmwareUrl(firmwareUrl);
        setLocal(isLocal);
    }

    /**
     * @param hardwareId
     * @param version
     * @param firmwareUrl
     * @description: Konstruktor, der Parameter isLocal wird mit false initialisiert.
     */
    public UpdateInfo(String hardwareId, String version, String firmwareUrl) {
        setHardwareId(hardwareId);
        setVersion(version);
        setFirmwareUrl(firmwareUrl);
        setLocal(false);
    }

    /**
     * @param hardwareId
     * @param version
     * @param firmwareUrl
     * @param isLocal
     * @description: Konstruktor mit allen Werten.
     */
    public UpdateInfo(String hardwareId, String version, String firmwareUrl, boolean isLocal) {
        setHardwareId(hardwareId);
        setVersion(version);
        setFirmwareUrl(firmwareUrl);
        setLocal(isLocal);
    }

    /**
     * @return String; Hardware Id des Modules
     */
    public String getHardwareId() {
        return HardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.HardwareId = hardwareId;
    }

    /**
     * @return String; Versionsnummer (z.B. 1.0)
     */
    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        this.Version = version;
    }

    /**
     * @return String; URL oder Dateiname
     */
    public String getFirmwareUrl() {
        return FirmwareUrl;
    }

    public void setFirmwareUrl(String url) {
        this.FirmwareUrl = url;
    }

    /**
     * @return Boolean; true = lokale Intel-Hex Datei; false = Download von Url
     */
    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    /**
     * @param updatedVersions: zu vergleichende Version
     * @return int; 0:gleich 1:groesser -1:kleinere
     */
    @Override
    public int compareTo(UpdateInfo updatedVersions) {
        try {
            int z = compareVersion(this.getVersion(), updatedVersions.getVersion());

            if (z != 0)
                return z;

            return compareVersion(this.getVersion(), updatedVersions.getVersion());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @param currentVersion:  Aktuelle Version
     * @param compareToVersion: Zum vergleichende Version
     * @return int; 0:gleich 1: Version groesser -1: Version kleiner
     * @throws Exception
     * @description: Vergleich zweier Versionsnummern.
     */
    public static int compareVersion(String currentVersion, String compareToVersion) throws Exception {
        String[] arr1 = currentVersion.split("\\.");
        String[] arr2 = compareToVersion.split("\\.");

        if (arr1.length != 2 || arr2.length != 2)
            throw new Exception("Invalid module verison");

        if (Integer.parseInt(arr1[0]) == Integer.parseInt(arr2[0]) && Integer.parseInt(arr1[1]) == Integer.parseInt(arr2[1]))
            return 0;

        if (Integer.parseInt(arr1[0]) < Integer.parseInt(arr2[0]))
            return -1;

        if (Integer.parseInt(arr1[0]) > Integer.parseInt(arr2[0]))
            return 1;

        if (Integer.parseInt(arr1[1]) < Integer.parseInt(arr2[1]))
            return -1;

        if (Integer.parseInt(arr1[1]) > Integer.parseInt(arr2[1]))
            return 1;

        return 0;

    }
}
