/*
 * Checks NotificationManager: getNotifications loads Notifications.csv through HttpTestServer,
 * which the program reaches as its HTTP proxy, and getLatestNotification picks one entry from a
 * list.
 */
package at.galriRel.universalModules.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import at.galriRel.universalModules.core.model.NotificationInfo;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NotificationManagerTest {

	@Test
	void latestNotificationComesFromTheServersList() throws Exception {
		// Ids in mixed order, an empty line and the one-field line "kaputt" test sorting and the
		// dropping of bad lines; only the id 7 line has a third field, the link.
		String csv = "3;Drei\n\n7;Sieben;http://www.module-vendor.example/details\nkaputt\n5;Fuenf\n";
		HttpServer server = HttpTestServer.start(Map.of("/UniversialModule/Notifications.csv", csv.getBytes()));
		try {
			NotificationManager manager = new NotificationManager();
			List<NotificationInfo> notifications = manager.getNotifications();

			// Hoechste Id zuerst, Zeilen mit falscher Feldanzahl fallen weg
			assertEquals(Arrays.asList(7, 5, 3), notifications.stream().map(NotificationInfo::getId).toList());
			NotificationInfo latest = manager.getLatestNotification(notifications);
			assertEquals("Sieben", latest.getMessage());
			assertEquals("http://www.module-vendor.example/details", latest.getUrl());
			// After sorting, index 1 is id 5, whose line has only two fields, so its link is null.
			assertNull(notifications.get(1).getUrl());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void latestNotificationKeepsTheEarliestOnTiesAndIsNullForNone() throws Exception {
		NotificationManager manager = new NotificationManager();
		NotificationInfo first = new NotificationInfo(4, "a");
		List<NotificationInfo> notifications = Arrays.asList(new NotificationInfo(1, "x"), first, new NotificationInfo(4, "b"));

		// NotificationInfo does not override equals, so this checks for the very object: the
		// earlier of the two id 4 entries.
		assertEquals(first, manager.getLatestNotification(notifications));
		// An empty list has no latest notification and yields null.
		assertNull(manager.getLatestNotification(List.of()));
	}
}
