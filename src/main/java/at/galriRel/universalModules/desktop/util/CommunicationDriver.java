/*
 * Drives a serial link through jSSC as a lazily created singleton implementing
 * ICommunicationService. open walks the ports, opens each at 115200 baud and keeps the first on
 * which a CommunicationManager can open and close a module. A loop started by
 * startUnpluggedPluggedHandling polls every 500 ms, reopening when no port is open and closing
 * when the port vanishes or a test-open fails. Incoming bytes go raw to the receive listener and
 * are also assembled into frames, completed by their length field or a 3 second timeout, then
 * parsed into TransmitionData.
 */
package at.galriRel.universalModules.desktop.util;

import at.galriRel.universalModules.core.CommunicationManager;
import at.galriRel.universalModules.core.interfaces.ICommunicationService;
import at.galriRel.universalModules.core.interfaces.IReceiveListener;
import at.galriRel.universalModules.core.interfaces.IStateListener;
import at.galriRel.universalModules.core.model.CommunicationType;
import at.galriRel.universalModules.core.model.ConnectionState;
import at.galriRel.universalModules.core.model.TransmitionData;
import at.galriRel.universalModules.core.util.DataTypeHandler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import jssc.SerialNativeInterface;
import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.commons.lang3.ArrayUtils;

public class CommunicationDriver implements ICommunicationService {
	/**
	 * Null whenever no port is held; open reassigns it for every candidate port and close sets it
	 * back to null.
	 */
	private SerialPort serialPort;
	private ConnectionState connectionState;
	private CommunicationType communicationType;
	private IStateListener stateListener;
	private IReceiveListener receiveListener;

	private Thread unpluggedPluggedThread;
	/**
	 * Frame buffer shared by the serial event thread and the timeout timer thread;
	 * receivingInProgress marks that a frame has started and further chunks are appended.
	 */
	private byte[] receivedData;
	private boolean receivingInProgress = false;

	private static CommunicationDriver instance = null;

	/**
	 * Creates the instance on first call; the receive path looks up the listener through this
	 * method, so frames always go to the singleton's listener.
	 */
	public static CommunicationDriver getInstance() {
		if (instance == null) {
			instance = new CommunicationDriver();
		}
		return instance;
	}

	public void startUnpluggedPluggedHandling() {

		// The loop has no exit condition, so the thread runs until the process ends, and each call
		// starts one more such thread.
		unpluggedPluggedThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					// Prüfen ob noch ein SerialPort zur Verfügung steht
					if (serialPort != null && serialPort.isOpened()) {

						// Prüfen ob gerade ein gültiger Serialport vorhanden ist
						// Verfügbare Ports
						String[] portNames;

						// On macOS only /dev/cu.* devices are listed; other systems use jSSC's
						// default listing.
						if (SerialNativeInterface.getOsType() == SerialNativeInterface.OS_MAC_OS_X) {
							portNames = SerialPortList.getPortNames("/dev/", Pattern.compile("cu.*"));
						} else {
							portNames = SerialPortList.getPortNames();
						}

						// Prüfen ob der aktuelle Port in der Liste mit verfügbaren Ports vorhanden ist
						boolean portAvailable = false;
						for (int i = 0; i < portNames.length; i++) {
							if (portNames[i].equals(serialPort.getPortName())) {
								portAvailable = true;
								break;
							}
						}

						// close also sets the state to Closed, so the next pass takes the reopen
						// branch below.
						if (portAvailable == false) {
							try {
								close(); // Port ist nicht mehr vorhanden. Port schließen
							} catch (Exception e) {
							}
						} else {
							// Alle Ports probeweise öffnen; schlägt das Öffnen fehl und ist es nicht der
							// aktuell genutzte (belegte) Port, wird der aktuelle Port geschlossen
							if (SerialNativeInterface.getOsType() != SerialNativeInterface.OS_MAC_OS_X) {
								for (int i = 0; i < portNames.length; i++) {
									try {
										SerialPort testOpening = new SerialPort(portNames[i]);
										testOpening.openPort();
										testOpening.closePort();
									} catch (SerialPortException ex) {
										// Hier wird die Beschreibung des Fehlers genutzt
										String errorInformation = ex.getExceptionType();

										if (portNames[i].equals(serialPort.getPortName())
												&& errorInformation.equals("Port busy")) {
											break;
										} else {
											try {
												close(); // Port schließen
												break;
											} catch (Exception e) {
											}
										}
									}
								}
							}
						}

					}
					// Es ist kein gültiger Serialport vorhanden >> Port öffnen
					else {
						try {
							// Failures are ignored; the attempt repeats on the next pass.
							open();
						} catch (Exception ex) {
							// Open Port failed
						}
					}
					try {
						// Poll interval of the plug detection loop.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
		});

		unpluggedPluggedThread.start();
	}

	@Override
	public void open() throws Exception {
		String[] portNames;

		if (SerialNativeInterface.getOsType() == SerialNativeInterface.OS_MAC_OS_X) {
			portNames = SerialPortList.getPortNames("/dev/", Pattern.compile("cu.*"));
		} else {
			portNames = SerialPortList.getPortNames();
		}

		boolean usbDeviceFound = false;
		CommunicationType foundUsbDeviceType = CommunicationType.Unknown;
		for (int i = 0; i < portNames.length; i++) {

			System.out.println("## Auf folgenden Port wurde ein Device gefunden: " + portNames[i]);

			try {
				// Stored in the field before probing because the CommunicationManager writes
				// through this driver, and write uses this field.
				serialPort = new SerialPort(portNames[i]);

				serialPort.openPort();// Open port
				// The receive listener is installed before the probe so the module's reply can be
				// received.
				configureSendingReceiving(115200);

				// Prüfen ob am Port ein Modul antwortet
				CommunicationManager communicationManager = new CommunicationManager();
				communicationManager.setCommunicationService(this);
				// Any exception from the probe means no module answered; close then releases the
				// port and marks the state Closed.
				communicationManager.openModule(CommunicationType.Module, false, 100);
				communicationManager.closeModule(CommunicationType.Module);

				usbDeviceFound = true;
				// DefaultDongle is the only type this method reports for a found device.
				foundUsbDeviceType = CommunicationType.DefaultDongle;

			} catch (Exception ex) {
				usbDeviceFound = false;

				close();
			}

			if (usbDeviceFound) {
				break;
			}
		}

		// With no ports at all the state stays as it was; if every probe failed, close has already
		// set it to Closed.
		if (usbDeviceFound) {
			setConnectionState(ConnectionState.Opened, foundUsbDeviceType);
		}

	}

	/**
	 * 8 data bits, 1 stop bit, parity 0; CTS and DSR events are subscribed but their branches do
	 * nothing.
	 */
	private void configureSendingReceiving(int baudRate) throws Exception {

		// Set port parameters(Baudrate,databit,stopbit,Parity)
		serialPort.setParams(baudRate, 8, 1, 0);

		// Preparing a mask
		int mask = SerialPort.MASK_RXCHAR + SerialPort.MASK_CTS + SerialPort.MASK_DSR;

		serialPort.setEventsMask(mask);// Set mask

		// Empfangen von Daten
		serialPort.addEventListener(new SerialPortEventListener() {
			// Timer and task persist across events of this listener; the timeout task nulls timer
			// and a new frame start recreates it.
			Timer timer = new Timer();
			TimerTask timerTask;

			@Override
			public void serialEvent(SerialPortEvent event) {
				if (event.isRXCHAR()) {// If data is available
					try {

						// Reads exactly the number of bytes the event reports as available.
						byte buffer[] = serialPort.readBytes(event.getEventValue());

						// Every raw chunk is forwarded at once, independent of frame assembly.
						if (CommunicationDriver.getInstance().getReceiveListener() != null) {
							CommunicationDriver.getInstance().getReceiveListener().dataBytesReceived(buffer);
						}

						// Wenn noch keine Daten empfangen wurden.
						if (receivingInProgress == false) {
							receivingInProgress = true;
							// Den Timer des vorigen Frames beenden, sonst verarbeitet seine Timeout-Aufgabe
							// später diesen Frame
							if (timer != null)
								timer.cancel();
							timerTask = null;
							timer = new Timer();
							// The first chunk becomes the whole buffer; later chunks are appended
							// to it.
							receivedData = buffer;

							System.out.println("##########################");
							System.out.println("# Start Datenempfang. Folgendes wurde empfangen");

							for (byte b : buffer) {
								System.out.println("0x" + DatatypeConverter.printHexBinary(new byte[] { b }));
							}
							System.out.println();
						} else {
							System.out.println("# Weitere Daten wurden empfangen:");
							for (byte b : buffer) {
								System.out.println("0x" + DatatypeConverter.printHexBinary(new byte[] { b }));
							}
							System.out.println();

							// Hinzufügen weitere Daten werden erwartet
							receivedData = ArrayUtils.addAll(receivedData, buffer);

							// Stop Timer
							if (timerTask != null) {
								// The pending timeout is cancelled and, if the frame is still
								// short, rescheduled below, so the 3 seconds count from the latest
								// chunk.
								timerTask.cancel();
							}
						}

						// Prüfen ob alle Daten empfangen wurden
						if (isDataStreamComplete(receivedData)) {
							// ## Hier werden alle Daten empfangen
							receivingInProgress = false;

							System.out.println("# Datenempfang abgeschlossen:");
							for (byte b : receivedData) {
								System.out.println("0x" + DatatypeConverter.printHexBinary(new byte[] { b }));
							}
							System.out.println();
							System.out.println("##########################");

							// Complete frames are parsed right away on the serial event thread.
							processReceivingData(receivedData);
						}
						// Evtl. sind noch weitere daten zu erwarten
						else {
							// Einen Timer starten um das Timeout des Empfangs zu prüfen
							timerTask = new TimerTask() {
								@Override
								public void run() {
									// ## Hier wird ein Timeout vom Datenempfang simuliert
									receivingInProgress = false;
									// Runs on the Timer thread and hands over whatever was
									// collected, even a truncated frame.
									timer = null;

									System.out.println("# Datenempfang abgeschlossen:");
									for (byte b : receivedData) {
										System.out.println("0x" + DatatypeConverter.printHexBinary(new byte[] { b }));
									}
									System.out.println();
									System.out.println("##########################");

									processReceivingData(receivedData);
								}
							};
							// Timeout of 3000 ms after the latest chunk.
							timer.schedule(timerTask, 3 * 1000);
						}
					} catch (SerialPortException ex) {
						System.out.println(ex.getMessage());
					}
				}
				// Event wenn sich eines der Signale ändert
				else if (event.isCTS()) {
				} else if (event.isDSR()) {
				}
			}
		});

	}

	/**
	 * Expects a total length of 6 plus the content length read from bytes 1 and 2; a content
	 * length of 4 completes at exactly 10 bytes. A longer stream never matches and is handed over
	 * only by the timeout.
	 */
	private boolean isDataStreamComplete(byte[] receivedData) {

		// Fewer than 3 bytes do not yet contain the length field.
		if (receivedData.length < 3) {
			return false;
		}

		int calculatedContentLength = DataTypeHandler.byteToInt(receivedData[2], receivedData[1]);
		int minimumStreamLenght = 1 + 5 + calculatedContentLength; // Start byte / control byte / 2 length bytes/
																	// checksum

		if (receivedData.length == minimumStreamLenght) {
			return true;
		} else {
			return false;
		}

	}

	private void processReceivingData(byte[] receivedData) {
		try {
			System.out.println("%%L\u00e4nge der empfangenene Daten: " + receivedData.length);
			// Only buffers of at least 6 bytes starting with 0x55 are parsed, and only when a
			// receive listener is set; others are dropped silently.
			if (receivedData.length >= 6 && receivedData[0] == 0x55) {
				if (getInstance().getReceiveListener() != null) {

					TransmitionData receivedStream = new TransmitionData();

					System.out.println("%%Bytes in Struktur einlesen");
					// Bytes in Struktur einlesen
					receivedStream.setStartByte(receivedData[0]);
					// Layout: start byte at 0, content length from bytes 1 and 2, control byte at
					// 3, content from 4, two checksum bytes at the end.
					receivedStream.setContentLength(DataTypeHandler.byteToInt(receivedData[2], receivedData[1]));
					receivedStream.setControlByte(receivedData[3]);
					if (receivedStream.getContentLength() == 0) {
						// With no content the checksum sits directly at bytes 4 and 5.
						receivedStream.setCheckSum(DataTypeHandler.byteToInt(receivedData[5], receivedData[4]));
					} else {
						byte content[] = new byte[receivedStream.getContentLength()];

						for (int i = 0; i < receivedStream.getContentLength(); i++) {

							// Guards against truncated frames delivered by the timeout; missing
							// content bytes stay 0.
							if (receivedData.length > i + 4) {
								content[i] = receivedData[i + 4];
							}
						}
						receivedStream.setContent(content);
						// For a 10-byte frame with content length 4, the content is bytes 4 to 7
						// and the checksum comes from bytes 9 and 8, passed in that order.
						receivedStream.setCheckSum(DataTypeHandler.byteToInt(receivedData[receivedData.length - 1],
								receivedData[receivedData.length - 2]));
					}

					System.out.println("%%Empfangsevent ausloesen");
					// Empfangenes Event auslösen
					getInstance().getReceiveListener().dataStreamReceived(receivedStream);

				}
			}
		} catch (Exception e) {
			// Parsing and listener exceptions are only printed, so they never reach the serial
			// event or timer thread.
			System.out.println("Empfangene Daten konnte nicht verabeitet werden.");
			System.out.println(e.getMessage());
		}

	}

	/**
	 * Drops any partly assembled frame so the reply to a write starts in a fresh buffer.
	 */
	private void resetReceiving() {
		receivingInProgress = false;
		receivedData = null;
	}

	@Override
	public void close() throws Exception {
		// Errors, including a null serialPort, are swallowed, so close always ends with serialPort
		// null and the state Closed.
		try {
			serialPort.removeEventListener();
			serialPort.closePort();
		} catch (Exception e) {
		}
		serialPort = null;
		setConnectionState(ConnectionState.Closed, CommunicationType.Unknown);
	}

	@Override
	public int write(final byte[] src, int timeout) throws Exception {
		int resultSize = -1;

		// Returns -1 without sending when no port is open, and 0 once the bytes were written in
		// time.
		if (serialPort != null && serialPort.isOpened()) {
			// Clears the receive buffer and pauses 10 ms before sending.
			resetReceiving();
			Thread.sleep(10);
			// writeBytes blockiert ohne Zeitbegrenzung. Darum wird hier ein Timeout programmiert
			ExecutorService service = Executors.newSingleThreadExecutor();
			try {
				// A write exceeding the timeout surfaces as TimeoutException from get, and a
				// failing write as ExecutionException; both propagate to the caller.
				service.submit(new Callable() {
					public Object call() throws Exception {
						serialPort.writeBytes(src);
						return null;
					}
				}).get(timeout, TimeUnit.MILLISECONDS); // <-- Timeout
			} finally {
				// Auch nach einem Timeout, sonst bleibt der Thread des Executors bestehen
				service.shutdownNow();
			}

			resultSize = 0;
		} else {
			resultSize = -1;
		}
		return resultSize;
	}

	@Override
	public void setStateListener(IStateListener stateListener) {
		this.stateListener = stateListener;
	}

	@Override
	public void setReceiveListener(IReceiveListener receiveListener) {
		this.receiveListener = receiveListener;
	}

	/**
	 * The listener is notified only when the state actually changes; the fields are updated in
	 * every case.
	 */
	private void setConnectionState(ConnectionState connectionState, CommunicationType commType) {
		if (getStateListener() != null) {
			if (getConnectionState() != connectionState) {
				this.connectionState = connectionState;
				this.communicationType = commType;

				getStateListener().stateChanged(connectionState);
			} else {
				this.connectionState = connectionState;
				this.communicationType = commType;
			}
		} else {
			this.connectionState = connectionState;
			this.communicationType = commType;
		}
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}

	public IStateListener getStateListener() {
		return stateListener;
	}

	public CommunicationType getCommunicationType() {
		return communicationType;
	}

	public IReceiveListener getReceiveListener() {
		return receiveListener;
	}

	/**
	 * Reflects the recorded state, not a live check of the port.
	 */
	public boolean isOpen() {
		if (connectionState == ConnectionState.Opened) {
			return true;
		} else {
			return false;
		}
	}
}
