/*
 * Records, in the current user's Preferences node for this package, when a notification was last
 * shown and when it may next be shown (one day later), and answers whether that next time has
 * passed. notificationShown stores both instants as yyyyMMddHHmmss strings;
 * isTimeToShowNotification reads back only the next-display value.
 */
package com.telnedor.businesscrypto.signer.config;

import com.evintia.utils.DateTimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

public class NotificationPreferences {

    private static final String LAST_DISPLAY_TIME_KEY = "lastdisplay";

    private static final String NEXT_DISPLAY_TIME_KEY = "nextdisplay";

    private static final String DATETIME_FORMAT = "yyyyMMddHHmmss";

    public void notificationShown() {
        DateFormat formatter = getDateFormatter();
        Date now = new Date();
        Date nextDisplay = DateTimeUtils.addDaysToDate(now, 1);
        Preferences preferences = getPreferences();
        preferences.put(LAST_DISPLAY_TIME_KEY, formatter.format(now));
        preferences.put(NEXT_DISPLAY_TIME_KEY, formatter.format(nextDisplay));
    }

    public boolean isTimeToShowNotification() {
        Preferences preferences = getPreferences();
        // A missing key yields null, which the parse below fails on, so a user with no stored
        // value lands in the catch.
        String nextTimePref = preferences.get(NEXT_DISPLAY_TIME_KEY, null);
        DateFormat formatter = getDateFormatter();
        try {
            Date nextDisplay = formatter.parse(nextTimePref);
            Date now = new Date();
            // The comparison is strict: at exactly the stored instant the answer is still false.
            return now.after(nextDisplay);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * A new formatter is built per call because SimpleDateFormat keeps mutable parsing state.
     */
    private DateFormat getDateFormatter() {
        return new SimpleDateFormat(DATETIME_FORMAT);
    }

    private Preferences getPreferences() {
        return Preferences.userNodeForPackage(NotificationPreferences.class);
    }

}
