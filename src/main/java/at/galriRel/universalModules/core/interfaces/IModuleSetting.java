package at.galriRel.universalModules.core.interfaces;

import java.util.List;

/**
 * Interface für die Einstellungen der Module.
 */
public interface IModuleSetting
{
	public void setProperties(Object parameters);
	
	/**
	 * @param moduleData: Byte Feld, das mehrere Payload Daten enthaelt.
	 * @throws Exception
	 * @description: Setzen des Payloads
	 */
	public void setReceiveData(byte[] moduleData) throws Exception;
	
	public byte[] getTransferContent() throws Exception;
	
	/**
	 * @param packetNumber: Index des zu uebertragenden Paketes.
	 * @return byte[]; Byte Feld des zu uebertragenden Payloads
	 * @throws Exception
	 */
	public byte[] getTransferContent(int packetNumber) throws Exception;
	
	/**
	 * @param parameter: zu vergleichende Parameter eines anderen Modules
	 * @return List<Integer>; Liste aller gefundenen Daten Indizes.
	 * @description: Vergleicht eigene Parameter mit den uebergebenen Parametern.
	 * @description: Die Daten Indizes der veraenderten Parameter werden retourniert.
	 */
	public List<Integer> getChangedPacketNumbers(Object parameter);
	
	/**
	 * @return List<Integer>; Indizes der zu uebertragenden verschiedenen Parameter.
	 * @description: Indizes der verschiedenen zu uebertragener Datensaetze.
	 */
	public List<Integer> getAllPacketNumbers();
	
	/**
	 * @return true - Es werden mehrere Pakete zum Uebertragen benoetigt
	 * @return false - Es werden keine mehrere Pakete zum Uebertragen benoetigt
	 */
	public boolean requireMultiPackets();
}
