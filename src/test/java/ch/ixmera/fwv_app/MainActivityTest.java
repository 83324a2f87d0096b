/*
 * Checks MainActivity's setup and lifecycle. Starting removes two callback handles from the
 * Firebase messaging preferences and registers three channels. Resume and pause toggle the
 * companion's sichtbar flag, with a route search only while a player is active.
 */
package ch.ixmera.fwv_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.MediaRouter2;

import ch.ixmera.fwv_app.schopf.SchopfRoutenDienst;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {
    @Test
    public void configureFlutterEngineRemovesTheCallbackHandlesAndRegistersTheThreeChannels() {
        final SharedPreferences handles = app.getSharedPreferences("io.flutter.firebase.messaging.callback", 0);
        // Only the two handle keys are removed; 'anderes' shows that other keys survive.
        handles.edit().putLong("callback_handle", 1).putLong("user_callback_handle", 2).putLong("anderes", 3).commit();

        final MainActivity activity = starten();

        assertFalse(handles.contains("callback_handle"));
        assertFalse(handles.contains("user_callback_handle"));
        assertTrue(handles.contains("anderes"));
        for (final String kanal : new String[]{"altdaten", "kontakte", "update"}) {
            // An unknown method answers 'nicht-implementiert', which shows the channel has a
            // handler.
            assertEquals(kanal, "nicht-implementiert", DartSeite.aufrufen(activity, kanal, "unbekannt", null));
        }
    }

    @Test
    public void resumeAndPauseSetSichtbarAndSearchTheRouteOnlyWithAnActivePlayer() {
        final ActivityController<MainActivity> activity =
                Robolectric.buildActivity(MainActivity.class).create().start().resume();
        assertTrue(MainActivity.Companion.getSichtbar());
        assertEquals(0, routenSuchen());
        activity.pause();
        assertFalse(MainActivity.Companion.getSichtbar());

        // Token and 'laeuft' make SchopfPlayer.aktiv true, so the next resume starts one route
        // search.
        app.getSharedPreferences("schopf_player", 0).edit().putString("t", "spieler").putBoolean("laeuft", true).commit();
        activity.resume();
        assertEquals(1, routenSuchen());
        // Calling suchen while a search runs adds no second callback record.
        SchopfRoutenDienst.Companion.suchen(app);
        assertEquals(1, routenSuchen());
        activity.pause();
        // Pausing removes the callback again.
        assertEquals(0, routenSuchen());
    }

    private int routenSuchen() {
        // Reads MediaRouter2's private list of route callbacks.
        return ReflectionHelpers.<List<?>>getField(MediaRouter2.getInstance(app), "mRouteCallbackRecords").size();
    }
}
