/*
 * Checks the 'altdaten' channel, which reads and deletes what two older preference files hold.
 */
package ch.ixmera.fwv_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

public class AltdatenTest extends AppTest {
    @Test
    public void lesenPrefersTheEncryptedStoreLeavesBlanksOutAndSendsFlagsAsText() {
        // The first file wins over the fallback ('neu' over 'alt'). A blank name in it hides the
        // fallback's name, and booleans arrive as the text 'true' or 'false'.
        app.getSharedPreferences("fwv_members_prefs", 0).edit()
                .putString("auth_token", "neu").putString("user_name", " ")
                .putBoolean("contacts_sync_enabled", true).commit();
        app.getSharedPreferences("fwv_members_prefs_fallback", 0).edit()
                .putString("auth_token", "alt").putString("user_name", "Anna").putString("user_email", "anna@example.org")
                .putBoolean("contacts_sync_enabled", false).putBoolean("contacts_sync_asked", false).commit();

        assertEquals(Map.of("auth_token", "neu", "user_email", "anna@example.org",
                        "contacts_sync_enabled", "true", "contacts_sync_asked", "false"),
                DartSeite.aufrufen(starten(), "altdaten", "lesen", null));
    }

    @Test
    public void lesenWithoutAnOldStoreIsNullAndLoeschenRemovesBothStores() {
        final MainActivity activity = starten();
        // When neither file holds data, lesen answers null, not an empty map.
        assertNull(DartSeite.aufrufen(activity, "altdaten", "lesen", null));

        // A key present in only one file still appears in the merged map.
        app.getSharedPreferences("fwv_members_prefs", 0).edit().putString("qr_token", "qr").commit();
        app.getSharedPreferences("fwv_members_prefs_fallback", 0).edit().putString("event_id", "7").commit();
        assertEquals(Map.of("qr_token", "qr", "event_id", "7"), DartSeite.aufrufen(activity, "altdaten", "lesen", null));

        // loeschen answers null, and the null that lesen returns next shows both files were
        // emptied.
        assertNull(DartSeite.aufrufen(activity, "altdaten", "loeschen", null));
        assertNull(DartSeite.aufrufen(activity, "altdaten", "lesen", null));
    }
}
