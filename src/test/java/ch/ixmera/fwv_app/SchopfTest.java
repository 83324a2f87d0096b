/*
 * Robolectric tests of the Schopf player. Each test presses the button by sending a command as an
 * ordered broadcast to SchopfKnopfEmpfaenger, then checks the effects: the requests the server
 * recorded, SchopfPlayer's aktiv state, SchopfRoutenDienst's session, the notification's button
 * title and the SchopfPlayer log. A command reaches the server only once the token t is stored in
 * the schopf_player preferences, so each test writes or omits it first. The last test plays the
 * system's side of the route service through SystemSeite.
 */
package ch.ixmera.fwv_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.IMediaRoute2ProviderService;
import android.media.IMediaRoute2ProviderServiceCallback;
import android.media.MediaRoute2ProviderInfo;
import android.media.MediaRoute2ProviderService;
import android.media.RoutingSessionInfo;
import android.os.Looper;
import android.os.Process;

import ch.ixmera.fwv_app.schopf.SchopfDiagnose;
import ch.ixmera.fwv_app.schopf.SchopfKnopfEmpfaenger;
import ch.ixmera.fwv_app.schopf.SchopfPlayer;
import ch.ixmera.fwv_app.schopf.SchopfRoutenDienst;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

public class SchopfTest extends AppTest {
    /** Sends the button's command and waits until the broadcast is finished. */
    private void knopf(final String befehl) {
        // A one-element array, because the anonymous receiver below can only capture effectively
        // final locals.
        final boolean[] fertig = {false};
        // setClass makes the intent explicit, so only SchopfKnopfEmpfaenger gets the command; the
        // receiver passed here is the ordered broadcast's result receiver, which Android runs only
        // after every receiver has finished the broadcast, so fertig turns true only then.
        app.sendOrderedBroadcast(new Intent(befehl).setClass(app, SchopfKnopfEmpfaenger.class), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        fertig[0] = true;
                    }
                }, null, 0, null, null);
        DartSeite.warten(() -> fertig[0]);
    }

    private boolean erhalten(final String... teile) {
        // True when a single recorded request contains every part, so all parts must appear in the
        // same path and body: erhalten("/kiosk/schopf/befehl", "\"t\":\"spieler\"") needs both in
        // one entry. An empty record gives false.
        return server.received.stream().anyMatch(meldung -> List.of(teile).stream().allMatch(meldung::contains));
    }

    private String knopfTitel() {
        final Notification benachrichtigung =
                shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        return benachrichtigung.actions[0].title.toString();
    }

    @Test
    public void spielenAndPauseReachTheServerTheSessionAndTheNotification() {
        // commit returns only after writing, so the token is in place before the first button
        // press.
        app.getSharedPreferences("schopf_player", 0).edit().putString("t", "spieler").commit();
        final ServiceController<SchopfRoutenDienst> dienst = Robolectric.buildService(SchopfRoutenDienst.class).create();

        knopf("spielen");
        assertTrue(erhalten("/kiosk/schopf/befehl", "\"befehl\":\"spielen\"", "\"t\":\"spieler\""));
        assertTrue(SchopfPlayer.INSTANCE.aktiv(app));
        assertNotNull(dienst.get().getSessionInfo(SchopfRoutenDienst.SITZUNG));
        assertEquals("Pause", knopfTitel());
        // This report may arrive after the broadcast has finished, so it is polled with warten
        // rather than asserted at once.
        DartSeite.warten(() -> erhalten("\"schritt\":\"befehl:spielen\"", "\"sichtbar\":false", "\"gekoppelt\":true", "\"laeuft\":true"));

        knopf("pause");
        assertFalse(SchopfPlayer.INSTANCE.aktiv(app));
        assertNull(dienst.get().getSessionInfo(SchopfRoutenDienst.SITZUNG));
        assertEquals("Spielen", knopfTitel());
        dienst.destroy();
    }

    @Test
    public void withoutTokenOrWithTheServerDownTheBroadcastIsStillFinished() {
        // No token is stored yet, so no command reaches the server, yet knopf still returns
        // because the broadcast is finished.
        knopf("spielen");
        assertFalse(erhalten("/kiosk/schopf/befehl"));

        app.getSharedPreferences("schopf_player", 0).edit().putString("t", "spieler").commit();
        // The token is now stored but the server is stopped, so the command fails: the player
        // stays inactive and the failure is logged with the prefix fehler-befehl:spielen.
        server.stop();
        knopf("spielen");
        assertFalse(SchopfPlayer.INSTANCE.aktiv(app));
        assertTrue(ShadowLog.getLogsForTag("SchopfPlayer").stream().anyMatch(log -> log.msg.startsWith("fehler-befehl:spielen")));
    }

    @Test
    public void withoutATokenTheDiagnosticsOnlyLog() {
        // With the sixth argument null the report is only logged; the next call passes gegeben
        // there and is posted with that t.
        SchopfDiagnose.INSTANCE.melden(app, "probe", false, null, null, null, null, null);
        assertTrue(ShadowLog.getLogsForTag("SchopfPlayer").stream().anyMatch(log -> log.msg.startsWith("probe")));
        SchopfDiagnose.INSTANCE.melden(app, "mit-t", false, null, null, "gegeben", null, null);
        DartSeite.warten(() -> erhalten("/kiosk/schopf/diagnose", "\"t\":\"gegeben\"", "\"schritt\":\"mit-t\""));
        // Checked after the wait, so the second report has already arrived and the first one still
        // is not in the record.
        assertFalse(erhalten("probe"));
    }

    @Test
    public void theRouteServicePublishesTheRouteRefusesTheSystemAndReportsOneSession() throws Exception {
        app.getSharedPreferences("schopf_player", 0).edit().putString("t", "spieler").putBoolean("laeuft", true).commit();
        final SchopfRoutenDienst dienst = Robolectric.setupService(SchopfRoutenDienst.class);
        final SystemSeite system = new SystemSeite();
        // Binding with SERVICE_INTERFACE gives the provider's binder; asInterface on this local
        // binder returns it for direct in-process calls.
        final IMediaRoute2ProviderService stub = IMediaRoute2ProviderService.Stub.asInterface(
                dienst.onBind(new Intent(MediaRoute2ProviderService.SERVICE_INTERFACE)));
        // MediaRoute2ProviderService ignores binder calls whose calling uid is not the system's,
        // so these calls run as the system uid and the uid is reset to the app's own afterwards.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        stub.setCallback(system);
        stub.requestCreateSession(1, "andere.app", SchopfRoutenDienst.ROUTE, null);
        stub.selectRoute(2, SchopfRoutenDienst.SITZUNG, SchopfRoutenDienst.ROUTE);
        stub.transferToRoute(3, SchopfRoutenDienst.SITZUNG, SchopfRoutenDienst.ROUTE);
        stub.setRouteVolume(4, SchopfRoutenDienst.ROUTE, 5);
        ShadowBinder.setCallingUid(Process.myUid());
        // The provider's binder posts each request to a handler on the main looper, so idling it
        // runs them and delivers the callbacks before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Roter Schopf", system.routen.getRoute(SchopfRoutenDienst.ROUTE).getName());
        assertEquals(List.of("1:" + MediaRoute2ProviderService.REASON_ROUTE_NOT_AVAILABLE,
                "2:" + MediaRoute2ProviderService.REASON_INVALID_COMMAND,
                "3:" + MediaRoute2ProviderService.REASON_INVALID_COMMAND,
                "4:" + MediaRoute2ProviderService.REASON_INVALID_COMMAND), system.abgelehnt);
        // gekoppelt is read through the companion, so it is shared across instances: true here,
        // false again once sitzungBeenden has run.
        assertTrue(SchopfRoutenDienst.Companion.gekoppelt());
        dienst.sitzungStarten();
        assertEquals(1, dienst.getAllSessionInfo().size());
        dienst.sitzungBeenden();
        assertFalse(SchopfRoutenDienst.Companion.gekoppelt());
        dienst.onDestroy();
    }

    /** The system's side of the route service. */
    private static final class SystemSeite extends IMediaRoute2ProviderServiceCallback.Stub {
        /**
         * The last provider info published; null until setCallback makes the service publish.
         */
        MediaRoute2ProviderInfo routen;
        /**
         * Each refusal as requestId:reason, in the order it arrived.
         */
        final List<String> abgelehnt = new ArrayList<>();

        @Override
        public void notifyProviderUpdated(final MediaRoute2ProviderInfo info) {
            routen = info;
        }

        @Override
        public void notifySessionCreated(final long requestId, final RoutingSessionInfo session) {
        }

        @Override
        public void notifySessionsUpdated(final List<RoutingSessionInfo> sessions) {
        }

        @Override
        public void notifySessionReleased(final RoutingSessionInfo session) {
        }

        @Override
        public void notifyRequestFailed(final long requestId, final int reason) {
            abgelehnt.add(requestId + ":" + reason);
        }
    }
}
