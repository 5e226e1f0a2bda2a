/*
 * Checks NotificationPreferences against the user Preferences node of its package. With no stored
 * nextdisplay a notification is due, and notificationShown stores a next time that is not yet due.
 */
package com.telnedor.businesscrypto.signer.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.prefs.Preferences;

import org.junit.Test;

public class NotificationPreferencesTest {

	@Test
	public void aNotificationIsDueWhenNothingIsStoredAndOnceTheNextTimeHasPassed() throws Exception {
		Preferences preferences = Preferences.userNodeForPackage(NotificationPreferences.class);
		preferences.remove("nextdisplay");
		NotificationPreferences notificationPreferences = new NotificationPreferences();
		assertTrue(notificationPreferences.isTimeToShowNotification());

		notificationPreferences.notificationShown();
		assertFalse(notificationPreferences.isTimeToShowNotification());

		// A stored value that has already passed makes the notification due again. The key is
		// removed afterwards so the next run starts empty.
		preferences.put("nextdisplay", "20200101000000");
		assertTrue(notificationPreferences.isTimeToShowNotification());
		preferences.remove("nextdisplay");
	}
}
