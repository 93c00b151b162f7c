/*
 * Downloads a semicolon-separated notification list over a URL connection, parses each line into a
 * NotificationInfo and sorts the entries in reverse natural order. getNotifications relies on
 * downloadContent, which returns the text joined by the platform line separator with blank lines
 * removed. getLatestNotification works on any list it is given, picking the highest id.
 */
package at.galriRel.universalModules.core;

import at.galriRel.universalModules.core.model.NotificationInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationManager {
    private static final String NOTIFICATION_FILE_URL = "http://www.module-vendor.example/UniversialModule/Notifications.csv";

	private static NotificationManager instance = null;

	public static NotificationManager getInstance() {
		if (instance == null) {
			instance = new NotificationManager();
		}

		return instance;
	}

	/**
	 * Linear scan for the highest id; on ties the earliest entry wins, and an empty list yields
	 * null.
	 */
	public NotificationInfo getLatestNotification(List<NotificationInfo> notifications) throws Exception {
		if (notifications.size() > 0) {
			NotificationInfo notification = notifications.get(0);

            for (int i = 1; i < notifications.size(); i++) {
                NotificationInfo notification2 = notifications.get(i);

                if (notification2.getId() > notification.getId()) {
                    notification = notification2;
                }
            }

			return notification;
		} else {
			return null;
		}
	}

	public List<NotificationInfo> getNotifications() throws Exception {
		List<NotificationInfo> notifications = new ArrayList<NotificationInfo>();

		// Splits on the platform separator, the same one downloadContent uses to join lines.
		String[] lines = downloadContent(NOTIFICATION_FILE_URL).split(System.getProperty("line.separator"));

		for (String line : lines) {
			String[] values = line.split(";");

			// Lines with 2 or 3 fields are kept and all others skipped; a non-numeric first field
			// makes parseInt throw, failing the whole call.
			if (values.length == 2) {
				notifications.add(new NotificationInfo(Integer.parseInt(values[0]), values[1]));
			} else if (values.length == 3) {
				notifications.add(new NotificationInfo(Integer.parseInt(values[0]), values[1], values[2]));
			}
		}
		
		// Sorted by the reverse of NotificationInfo's natural ordering.
		Collections.sort(notifications, Collections.reverseOrder());

		return notifications;

	}

	/**
	 * Reads the response in the platform's default charset, adding the line separator after every
	 * line, then removes lines holding only spaces or tabs.
	 */
	public String downloadContent(String fileUrl) throws Exception {
		URL url = new URL(fileUrl);
		URLConnection connection = url.openConnection();
		connection.connect();
		String content = "";

		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		StringBuilder builder = new StringBuilder();
		String inputLine = "";
		while ((inputLine = in.readLine()) != null)
			builder.append(inputLine).append(System.getProperty("line.separator"));
		in.close();

		content = builder.toString();

		// drop blank lines
		content = content.replaceAll("(?m)^[ \t]*\r?\n", "");

		return content;
	}

	private List<Byte> convertBytesToList(byte[] in) {
		List<Byte> return_list = new ArrayList<Byte>();
		for (byte b : in)
			return_list.add(b);
		return return_list;
	}
}
