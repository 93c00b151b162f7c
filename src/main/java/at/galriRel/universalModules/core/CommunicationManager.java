/*
 * Drives a framed request/reply protocol with a module over an ICommunicationService. Each
 * operation registers its own IReceiveListener, writes a frame starting with 0xAA, then blocks on
 * that listener's monitor until the listener calls notify or a timeout ends the wait. Most
 * exchanges are bracketed by openModule and closeModule, and writeFirmware chains the erase in
 * callBootloaderAndRemoveFlash, per-line writeData calls and a closing frame while reporting
 * progress from 0 to 100. Retries recurse into the same method and are counted in the shared
 * currentRetryCounter, which callers save and restore around openModule because openModule resets
 * it. A communication service must be set before any operation runs.
 */
package at.galriRel.universalModules.core;

import at.galriRel.universalModules.core.interfaces.ICommunicationService;
import at.galriRel.universalModules.core.interfaces.IProgressListener;
import at.galriRel.universalModules.core.interfaces.IReceiveListener;
import at.galriRel.universalModules.core.model.ActionState;
import at.galriRel.universalModules.core.model.CommunicationType;
import at.galriRel.universalModules.core.model.FirmwareContentLine;
import at.galriRel.universalModules.core.model.TransmitionData;
import at.galriRel.universalModules.core.util.DataTypeHandler;
import at.galriRel.universalModules.core.util.ErrorHandler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Obtained through getInstance; all its operations share one communication service, one progress
 * listener and one retry counter.
 */
public class CommunicationManager {

	private static CommunicationManager instance = null;
	/**
	 * Milliseconds passed to each service write; RECEIVE_TIMEOUT bounds how long a caller waits
	 * for a reply.
	 */
	private static final int SEND_TIMEOUT = 1000;
	private static final int RECEIVE_TIMEOUT = 3000;
	/**
	 * Counts retries after the first failed attempt, so an operation is tried at most RETRY_MAX +
	 * 1 = 4 times before its exception propagates.
	 */
	private static final int RETRY_MAX = 3;
	/**
	 * Raised on each retry and reset to 0 when an operation succeeds or gives up; nested
	 * openModule calls also reset it, hence the save/restore around them.
	 */
	private int currentRetryCounter = 0;
	private ICommunicationService communicationService;
	private IProgressListener progressListener;

	/**
	 * Lazily creates the single instance on first use.
	 */
	public static CommunicationManager getInstance() {
		if (instance == null)
			instance = new CommunicationManager();

		return instance;
	}

	/**
	 * Sends the two-byte ACK frame without opening the module or waiting for a reply; with no
	 * reply awaited, writeData counts the write itself as success.
	 */
	public void writeAcknowledge(int pxId) throws Exception {
		// 0xAA = open flag, 0x0A = ACK
		writeData(new TransmitionData((byte) 0xAA, (byte) 0x0A), false, false, CommunicationType.Module, true);
	}

	public void writeNotAcknowledge(int pxId) throws Exception {
		// 0xAA = open flag, 0x15 = NACK
		writeData(new TransmitionData((byte) 0xAA, (byte) 0x15), false, false, CommunicationType.Module, true);
	}

	/**
	 * Opens the module and sends control 0x03 with the payload 0xFF plus the low 8 bits of crc
	 * (crc 0x1234 sends 0x34), waiting for an ACK with retries. A failure while closing afterwards
	 * is swallowed, so only the write decides whether this throws.
	 */
	public void writeCompleteFlag(int pxId, int crc) throws Exception {
		writeData(new TransmitionData((byte) 0xAA, 0x02, (byte) 0x03, new byte[] { (byte) 0xFF, (byte) crc }), true, true, CommunicationType.Module, true);
		try {
			closeModule();
		} catch (Exception ee) {

		}
	}

	/**
	 * Same framing as the complete flag, with the caller's bytes as payload and their length as
	 * the length field; the module is opened first and left open.
	 */
	public void writeSettings(byte[] data) throws Exception {
		writeData(new TransmitionData((byte) 0xAA, data.length, (byte) 0x03, data), true, true, CommunicationType.Module, true);
	}

	/**
	 * Progress is set to 5, then the erase listener reports 0 to 50, the line upload reports 50 to
	 * 100, and completion forces 100.
	 */
	public void writeFirmware(ArrayList<FirmwareContentLine> fileContent, CommunicationType communicationType) throws Exception {
		setCurrentProgress(5);
		callBootloaderAndRemoveFlash(communicationType);
		System.out.println("Fertig mit callBootloaderAndRemoveFlash, beginne mit Upload");
		
		
		System.out.println("Zeilen: "+ fileContent.size());
		double factor = 50.0 / fileContent.size();

		byte openFlag = getOpenFlag(communicationType);

		for (int i = 0; i < fileContent.size(); i++) {
			// Each line goes out with control 0x31 and a length of its byte count plus 3, awaiting
			// an ACK; retryOnFailure is false, so a NACK, bad checksum or timeout on any line
			// aborts the whole upload by throwing.
			writeData(new TransmitionData(openFlag, fileContent.get(i).getByteCount() + 0x03, (byte) 0x31, fileContent.get(i).getTransferContent()), false, true, communicationType, false);

			setCurrentProgress(50 + (int) (i * factor));
		}
		
		// Control 0x32 ends the upload; unlike the line frames it is retried on failure.
		writeData(new TransmitionData(openFlag, (byte) 0x32), false, true, communicationType, true);
		
		Thread.sleep(500);
		completeCurrentProgress();
	}

	/**
	 * Opens the module, sends request control 0x0B and waits up to RECEIVE_TIMEOUT for a reply
	 * whose content DataTypeHandler turns into a string; the module is closed whether or not a
	 * reply came.
	 */
	public String getHardwareId() throws Exception {
		// openModule resets the retry counter, so keep the current value
		int savedRetryCounter = currentRetryCounter;
		openModule(CommunicationType.Module);
		currentRetryCounter = savedRetryCounter;

		// Final holders let the anonymous listener hand its result and status back to the waiting
		// thread.
		final ActionState state = new ActionState();
		final ArrayList<String> receivedContent = new ArrayList<String>();
		IReceiveListener receiveListener = new IReceiveListener() {

			@Override
			public synchronized void dataStreamReceived(TransmitionData transData) {
				try {
					System.out.print("HardwareId empfangen, wird nun in String konvertiert");
					String res = DataTypeHandler.byteArrayToString(transData.getContent());
					receivedContent.add(res);
					System.out.print("Erfolgreich konvertiert in: " + res);
					state.setIsSuccessful(true);
					// Wakes the caller blocked in receiveListener.wait below; the listener methods
					// are synchronized on the same object the caller waits on.
					this.notify();
					return;
				} catch (Exception ee) {
					state.setIsSuccessful(false);
					state.setMessage(ee.getMessage());
					this.notify();
					return;
				}
			}

			@Override
			public synchronized void dataBytesReceived(byte[] bytes) {
			}

			@Override
			public synchronized void startTimeoutTimer(int timeoutMs) {
			}
		};
		getCommunicationService().setReceiveListener(receiveListener);

		TransmitionData request = new TransmitionData((byte) 0xAA, (byte) 0x0B);
		getCommunicationService().write(request.getDataBytes(), SEND_TIMEOUT);

		// wait releases the listener's lock so dataStreamReceived can run, and returns either on
		// notify or after RECEIVE_TIMEOUT; the state then tells which outcome occurred.
		synchronized (receiveListener) {
			receiveListener.wait(RECEIVE_TIMEOUT);

			System.out.print("HardwareId wurde erfolgreich empfangen, Close wird aufgerufen");

			try {
				closeModule();
			} catch (Exception ee) {

			}
			System.out.print("Geschlossen");

			// On failure the counter is raised and the method recurses, appending the retried
			// string, and get(0) returns the first string stored. At RETRY_MAX the counter is
			// reset and the listener's message becomes the exception.
			if (!state.isSuccessful() && currentRetryCounter == RETRY_MAX) {
				currentRetryCounter = 0;
				throw new Exception(state.getMessage());
			} else if (!state.isSuccessful() && currentRetryCounter != RETRY_MAX) {
				currentRetryCounter++;
				receivedContent.add(getHardwareId());
			}

			System.out.print("Folgendes wird von der Empfangslogik zur\u00fcckgelifert: " + receivedContent.get(0));

			currentRetryCounter = 0;
			return receivedContent.get(0);
		}
	}

	/**
	 * Same open, request, wait, close and retry sequence as getHardwareId, with request control
	 * 0x0D.
	 */
	public String getSoftwareId() throws Exception {
		int savedRetryCounter = currentRetryCounter;
		openModule(CommunicationType.Module);
		currentRetryCounter = savedRetryCounter;

		final ActionState state = new ActionState();
		final ArrayList<String> receivedContent = new ArrayList<String>();
		IReceiveListener receiveListener = new IReceiveListener() {

			@Override
			public synchronized void dataStreamReceived(TransmitionData transData) {
				try {
					System.out.print("SoftwareId empfangen, wird nun in String konvertiert");
					String res = DataTypeHandler.byteArrayToString(transData.getContent());
					receivedContent.add(res);
					System.out.print("Erfolgreich konvertiert in: " + res);
					state.setIsSuccessful(true);
					this.notify();
					return;
				} catch (Exception ee) {
					state.setIsSuccessful(false);
					state.setMessage(ee.getMessage());
					this.notify();
					return;
				}
			}

			@Override
			public synchronized void dataBytesReceived(byte[] bytes) {
			}

			@Override
			public synchronized void startTimeoutTimer(int timeoutMs) {
			}
		};
		getCommunicationService().setReceiveListener(receiveListener);

		TransmitionData request = new TransmitionData((byte) 0xAA, (byte) 0x0D);
		getCommunicationService().write(request.getDataBytes(), SEND_TIMEOUT);

		synchronized (receiveListener) {
			receiveListener.wait(RECEIVE_TIMEOUT);

			System.out.print("SoftwareId wurde erfolgreich empfangen, Close wird aufgerufen");

			try {
				closeModule();
			} catch (Exception ee) {

			}
			System.out.print("Geschlossen");

			if (!state.isSuccessful() && currentRetryCounter == RETRY_MAX) {
				currentRetryCounter = 0;
				throw new Exception(state.getMessage());
			} else if (!state.isSuccessful() && currentRetryCounter != RETRY_MAX) {
				currentRetryCounter++;
				receivedContent.add(getSoftwareId());
			}

			System.out.print("Folgendes wird von der Empfangslogik zur\u00fcckgelifert: " + receivedContent.get(0));

			currentRetryCounter = 0;
			return receivedContent.get(0);
		}
	}

	/**
	 * Same sequence as getHardwareId with request control 0x0C, but returns the raw content bytes
	 * without converting them or checking the checksum.
	 */
	public byte[] readWebsite() throws Exception {
		int savedRetryCounter = currentRetryCounter;
		openModule(CommunicationType.Module);
		currentRetryCounter = savedRetryCounter;

		final ActionState state = new ActionState();
		final ArrayList<byte[]> receivedContent = new ArrayList<byte[]>();
		IReceiveListener receiveListener = new IReceiveListener() {

			@Override
			public synchronized void dataStreamReceived(TransmitionData transData) {
				System.out.println("--GetWebsite: Daten wurden empfangen und werden nun \u00fcberpr\u00fcft");
				try {
					System.out.println("--GetWebsite: Datenstruktur wird inititalisiert");
					receivedContent.add(transData.getContent());
					System.out.println("--GetWebsite: Datenstruktur wurde inititalisiert");
					state.setIsSuccessful(true);
					System.out.println("--GetWebsite: Status wurde inititalisiert");
					this.notify();
					return;
				} catch (Exception ee) {
					System.out.println("--GetWebsite: Es gab einen Fehler");
					state.setIsSuccessful(false);
					state.setMessage(ee.getMessage());
					this.notify();
					return;
				}
			}

			@Override
			public synchronized void dataBytesReceived(byte[] bytes) {
			}

			@Override
			public synchronized void startTimeoutTimer(int timeoutMs) {
			}
		};
		getCommunicationService().setReceiveListener(receiveListener);

		TransmitionData request = new TransmitionData((byte) 0xAA, (byte) 0x0C);
		getCommunicationService().write(request.getDataBytes(), SEND_TIMEOUT);

		synchronized (receiveListener) {
			System.out.println("--GetWebsite: Warte auf Antwort");

			receiveListener.wait(RECEIVE_TIMEOUT);
			
			System.out.println("--GetWebsite: Fertig (entweder Timeout oder durch Listener)");

			try {
				closeModule();
			} catch (Exception ee) {

			}

			if (!state.isSuccessful() && currentRetryCounter == RETRY_MAX) {
				System.out.println("--GetWebsite: Zu oft wiederholt, es wird beendet");
				currentRetryCounter = 0;
				throw new Exception(state.getMessage());
			} else if (!state.isSuccessful() && currentRetryCounter != RETRY_MAX) {
				System.out.println("--GetWebsite: Fehler, es wird nochmal probiert");
				currentRetryCounter++;
				receivedContent.add(readWebsite());
			}

			System.out.println("--GetWebsite: Empfang abgeschlossen. Ergebnis wird zur\u00fcckgeliefert");
			currentRetryCounter = 0;
			return receivedContent.get(0);
		}
	}

	/**
	 * Same sequence with request control 0x02; here the reply's checksum is checked, and a bad
	 * checksum counts as a failure that triggers a retry.
	 */
	public byte[] readSettings() throws Exception {
		int savedRetryCounter = currentRetryCounter;
		openModule(CommunicationType.Module);
		currentRetryCounter = savedRetryCounter;

		final ActionState state = new ActionState();
		final ArrayList<byte[]> receivedContent = new ArrayList<byte[]>();
		IReceiveListener receiveListener = new IReceiveListener() {

			@Override
			public synchronized void dataStreamReceived(TransmitionData transData) {
				if (transData.isChecksumValid()) {
					try {
						receivedContent.add(transData.getContent());
						state.setIsSuccessful(true);
						System.out.print("readSettings: Erfolgreich");
						this.notify();
						return;
					} catch (Exception ee) {
						System.out.print("readSettings: Exception getting content");
						ErrorHandler.logStackTrace(ee);
						state.setIsSuccessful(false);
						state.setMessage(ee.getMessage());
						this.notify();
						return;
					}
				} else {
					System.out.print("readSettings: Invalid Checksum");
					state.setIsSuccessful(false);
					state.setMessage("readSettings: Invalid Checksum");
					this.notify();
					return;
				}
			}

			@Override
			public synchronized void dataBytesReceived(byte[] bytes) {

			}

			@Override
			public synchronized void startTimeoutTimer(int timeoutMs) {
			}
		};
		getCommunicationService().setReceiveListener(receiveListener);

		TransmitionData request = new TransmitionData((byte) 0xAA, (byte) 0x02);
		getCommunicationService().write(request.getDataBytes(), SEND_TIMEOUT);

		synchronized (receiveListener) {
			receiveListener.wait(RECEIVE_TIMEOUT);

			try {
				System.out.print("Verbindung schliessen");
				closeModule();
				System.out.print("Verbindung wurde geschlossen");
			} catch (Exception ee) {
				System.out.print("Fehler beim Verbindung schliessen");
			}

			if (!state.isSuccessful() && currentRetryCounter == RETRY_MAX) {
				currentRetryCounter = 0;
				throw new Exception(state.getMessage());
			} else if (!state.isSuccessful() && currentRetryCounter != RETRY_MAX) {
				currentRetryCounter++;
				receivedContent.add(readSettings());
			}

			System.out.print("Settings wurde empfangen");
			System.out.print("Laenge:  " + receivedContent.get(0).length);

			currentRetryCounter = 0;
			return receivedContent.get(0);
		}
	}

	/**
	 * Opens the module, sends control 0x30 and waits while the module reports erase progress; it
	 * succeeds only once a report says all units are erased, and it never retries.
	 */
	private void callBootloaderAndRemoveFlash(CommunicationType communicationType) throws Exception {
		int savedRetryCounter = currentRetryCounter;
		openModule(communicationType);
		currentRetryCounter = savedRetryCounter;

		final ActionState state = new ActionState();

		IReceiveListener receiveListener = new IReceiveListener() {

			private Timer timer;
			private TimerTask timerTask;
			private int timeoutMs;

			@Override
			public synchronized void dataStreamReceived(TransmitionData transData) {
				if (transData.isChecksumValid()) {
					try {
						if(transData.getContent() != null && transData.getContent().length >= 4){
							byte[] content = transData.getContent();
							
							// Bytes 0 and 1 carry the erased count and bytes 2 and 3 the total;
							// each pair goes to DataTypeHandler.byteToInt with the second byte
							// first.
							int current = DataTypeHandler.byteToInt(content[1], content[0]);
							int max = DataTypeHandler.byteToInt(content[3], content[2]);
							
							// Maps erase progress onto 0 to 50: 25 of 100 gives 12, the 12.5 being
							// truncated.
							setCurrentProgress((int) (current * (50.0 / max)));
							
							System.out.println("Gel\u00f6scht "+current +" von "+max);
							
							if(current == max){
								System.out.println("Alle gel\u00f6scht");
								setComplete(true, "");
							} else{
								// Intermediate reports keep the caller waiting; only current ==
								// max, an error or the timer completes the wait.
								return;
							}
						} else{
							setComplete(false, "callBootloaderAndRemoveFlash: Zu wenig Daten (4 Byte werden erwartet)");
						}
					} catch (Exception ee) {
						setComplete(false, ee.getMessage());
					}
				} else {
					setComplete(false, "callBootloaderAndRemoveFlash: Invalid Checksum");
				}
			}

			@Override
			public synchronized void dataBytesReceived(byte[] bytes) {
				// Any incoming bytes restart the timer, so the timeout measures silence on the
				// line rather than the total erase time.
				setTimeout();
			}

			@Override
			public synchronized void startTimeoutTimer(int timeoutMs) {
				this.timeoutMs = timeoutMs;
				setTimeout();
			}

			// Cancels any pending timer and schedules a fresh one that fails the operation after
			// timeoutMs.
			private synchronized void setTimeout() {
				if (timerTask != null)
					timerTask.cancel();

				if (timer != null) {
					timer.purge();
					timer.cancel();
				}

				timer = new Timer();
				timerTask = new TimerTask() {

					@Override
					public void run() {
						setComplete(false, "Receive-Timeout");
					}

				};

				timer.schedule(timerTask, timeoutMs);
			}

			// Stops the timer so it cannot complete the operation a second time, records the
			// outcome and wakes the caller; the timer thread also reaches this through the
			// synchronized method.
			private synchronized void setComplete(boolean status, String msg) {
				if (timerTask != null)
					timerTask.cancel();

				if (timer != null) {
					timer.purge();
					timer.cancel();
				}

				state.setIsSuccessful(status);
				state.setMessage(msg);
				this.notify();
			}
		};

		getCommunicationService().setReceiveListener(receiveListener);

		byte openFlag = getOpenFlag(communicationType);
		TransmitionData tmp = new TransmitionData(openFlag, (byte) 0x30);
		synchronized (receiveListener) {
			// Inside the lock, so that frames arriving before wait() are not lost.
			getCommunicationService().write(tmp.getDataBytes(), 7000);

			receiveListener.startTimeoutTimer(7000);

			// Waits without a limit; the 7000 ms inactivity timer is what ends an exchange in
			// which the module falls silent.
			receiveListener.wait();

			// Any failure throws at once, without touching the retry counter.
			if (!state.isSuccessful()) {
				throw new Exception(state.getMessage());
			} else {
				System.out.println("callBootloaderAndRemoveFlash abgeschlossen");
			}

			currentRetryCounter = 0;
		}
	}

	/**
	 * Writes one frame and, if asked, waits for an ACK (0x0A) or NACK (0x15); other valid control
	 * bytes are ignored and leave the timer running.
	 */
	private void writeData(TransmitionData data, boolean openFirst, boolean waitForReply, CommunicationType communicationType, boolean retryOnFailure) throws Exception {
		int savedRetryCounter = currentRetryCounter;
		if (openFirst)
			openModule(communicationType);
		currentRetryCounter = savedRetryCounter;

		final ActionState state = new ActionState();

		IReceiveListener receiveListener = new IReceiveListener() {

			private Timer timer;
			private TimerTask timerTask;
			private int timeoutMs;

			@Override
			public synchronized void dataStreamReceived(TransmitionData transData) {
				if (transData.isChecksumValid()) {
					try {
						if (transData.getControlByteInt() == 0x0A) {
							setComplete(true, "");
						} else if (transData.getControlByteInt() == 0x15) {
							setComplete(false, "writeData: NACK Flag received");
						}
					} catch (Exception ee) {
						setComplete(false, ee.getMessage());
					}
				} else {
					setComplete(false, "writeData: Invalid Checksum");
				}
			}

			@Override
			public synchronized void dataBytesReceived(byte[] bytes) {
				setTimeout();
			}

			@Override
			public synchronized void startTimeoutTimer(int timeoutMs) {
				this.timeoutMs = timeoutMs;
				setTimeout();
			}

			private synchronized void setTimeout() {
				if (timerTask != null)
					timerTask.cancel();

				if (timer != null) {
					timer.purge();
					timer.cancel();
				}

				timer = new Timer();
				timerTask = new TimerTask() {

					@Override
					public void run() {
						setComplete(false, "Receive-Timeout");
					}

				};

				timer.schedule(timerTask, timeoutMs);
			}

			private synchronized void setComplete(boolean status, String msg) {
				if (timerTask != null)
					timerTask.cancel();

				if (timer != null) {
					timer.purge();
					timer.cancel();
				}

				state.setIsSuccessful(status);
				state.setMessage(msg);
				this.notify();
			}
		};

		// The listener is installed and the RECEIVE_TIMEOUT timer started before writing; when no
		// reply is awaited the listener is never installed.
		if (waitForReply) {
			getCommunicationService().setReceiveListener(receiveListener);
			receiveListener.startTimeoutTimer(RECEIVE_TIMEOUT);
		}

		synchronized (receiveListener) {
			// Inside the lock, so that a reply arriving during the write waits for wait() and is
			// not lost.
			getCommunicationService().write(data.getDataBytes(), SEND_TIMEOUT);

			if (waitForReply) {
				receiveListener.wait();
			} else {
				state.setIsSuccessful(true);
			}

			// With retryOnFailure the frame is resent recursively, reopening first when openFirst
			// is set, up to RETRY_MAX times; without it the first failure throws.
			if (!state.isSuccessful() && retryOnFailure == true) {
				if (!state.isSuccessful() && currentRetryCounter == RETRY_MAX) {
					currentRetryCounter = 0;
					throw new Exception(state.getMessage());
				} else if (!state.isSuccessful() && currentRetryCounter != RETRY_MAX) {
					currentRetryCounter++;
					writeData(data, openFirst, waitForReply, communicationType, retryOnFailure);
				}
			} else if (!state.isSuccessful() && retryOnFailure == false) {
				throw new Exception(state.getMessage());
			}

			currentRetryCounter = 0;
		}
	}

	/**
	 * Default open: retries enabled, with RECEIVE_TIMEOUT as the wait limit.
	 */
	public int openModule(CommunicationType communicationType) throws Exception {
		return openModule(communicationType, true, RECEIVE_TIMEOUT);
	}

	/**
	 * Sends control 0x06 with two zero payload bytes and waits up to timeout; returns the reply's
	 * control byte, either 0x0A or 12, both of which count as success.
	 */
	public int openModule(CommunicationType communicationType, boolean retryOnFailureWriteParameter, int timeout) throws Exception {

		final ActionState state = new ActionState();
		final ArrayList<Integer> ackFlag = new ArrayList<Integer>();

		IReceiveListener receiveListener = new IReceiveListener() {

			@Override
			public synchronized void dataStreamReceived(TransmitionData transData) {
				if (transData.isChecksumValid()) {
					// 12 is accepted besides 0x0A and stored in ackFlag so the caller can tell the
					// two replies apart.
					if (transData.getControlByteInt() == 0x0A || transData.getControlByteInt() == 12) {
						state.setIsSuccessful(true);
						ackFlag.add(transData.getControlByteInt());
						this.notify();
					} else if (transData.getControlByteInt() == 0x15) {
						state.setIsSuccessful(false);
						state.setMessage("NACK Flag received");
						this.notify();
					} else {
						// Other valid control bytes wake the caller but leave state unchanged.
						this.notify();
					}
				} else {
					state.setIsSuccessful(false);
					state.setMessage("Invalid Checksum");
					this.notify();
				}
			}

			@Override
			public synchronized void dataBytesReceived(byte[] bytes) {
			}

			@Override
			public synchronized void startTimeoutTimer(int timeoutMs) {
			}
		};
		getCommunicationService().setReceiveListener(receiveListener);

		byte openFlag = getOpenFlag(communicationType);
		TransmitionData tmp = new TransmitionData(openFlag, 0x02, (byte) 0x06, new byte[] { (byte) 0x00, (byte) 0x00 });
		getCommunicationService().write(tmp.getDataBytes(), SEND_TIMEOUT);

		synchronized (receiveListener) {
			receiveListener.wait(timeout);

			// With retryOnFailureWriteParameter false the first failure throws; the retry uses the
			// one-argument overload, which always has retries enabled.
			if (!state.isSuccessful() && (!retryOnFailureWriteParameter || currentRetryCounter == RETRY_MAX)) {
				currentRetryCounter = 0;
				throw new Exception(state.getMessage());
			} else if (!state.isSuccessful() && currentRetryCounter != RETRY_MAX) {
				currentRetryCounter++;
				ackFlag.add(openModule(communicationType));
			}

			currentRetryCounter = 0;
			return ackFlag.get(0);
		}
	}

	public void closeModule() throws Exception {
		closeModule(CommunicationType.Module);
	}

	/**
	 * Sends control 0x17 and waits up to RECEIVE_TIMEOUT; an ACK succeeds, while a NACK or bad
	 * checksum throws, and no retry is made.
	 */
	public void closeModule(CommunicationType communicationType) throws Exception {
		final ActionState result = new ActionState();
		IReceiveListener receiveListener = new IReceiveListener() {

			@Override
			public synchronized void dataStreamReceived(TransmitionData transData) {
				if (transData.isChecksumValid()) {
					if (transData.getControlByteInt() == 0x0A) {
						result.setIsSuccessful(true);
					} else if (transData.getControlByteInt() == 0x15) {
						result.setIsSuccessful(false);
						result.setMessage("NACK Flag received");
					}

					this.notify();
				} else {
					result.setIsSuccessful(false);
					result.setMessage("Invalid Checksum");
					this.notify();
				}
			}

			@Override
			public synchronized void dataBytesReceived(byte[] bytes) {
			}

			@Override
			public synchronized void startTimeoutTimer(int timeoutMs) {
			}
		};
		getCommunicationService().setReceiveListener(receiveListener);

		byte openFlag = getOpenFlag(communicationType);
		TransmitionData tmp = new TransmitionData(openFlag, (byte) 0x17);
		getCommunicationService().write(tmp.getDataBytes(), SEND_TIMEOUT);

		synchronized (receiveListener) {
			receiveListener.wait(RECEIVE_TIMEOUT);

			if (!result.isSuccessful()) {
				throw new Exception(result.getMessage());
			}
		}
	}

	/**
	 * Does nothing while no progress listener is set.
	 */
	private void setCurrentProgress(int value) {
		if (getProgressListener() != null)
			getProgressListener().progressChanged(value);
	}

	/**
	 * Signals completion before setting the bar to 100.
	 */
	private void completeCurrentProgress() {
		if (getProgressListener() != null) {
			getProgressListener().progressCompleted();
			getProgressListener().progressChanged(100);
		}
	}

	/**
	 * Returns 0xAA for every communication type, so the parameter does not change the frame.
	 */
	private byte getOpenFlag(CommunicationType communicationType) {
		return (byte) 0xAA;
	}

	public ICommunicationService getCommunicationService() {
		return communicationService;
	}

	public void setCommunicationService(ICommunicationService communicationService) {
		this.communicationService = communicationService;
	}

	public IProgressListener getProgressListener() {
		return progressListener;
	}

	public void setProgressListener(IProgressListener progressListener) {
		this.progressListener = progressListener;
	}
}
