package ch.ixmera.fwv_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.ContactsProvider;

/**
 * The start: Android creates MainActivity, then the Dart side sends each call of the system
 * property "aufrufe" ("kanal:methode" or "kanal:methode=argument", separated by spaces) and
 * prints the answers. A permission dialog is answered as a user who allows; a requested sync is
 * run as Android's sync manager would, and the account's contacts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        for (final String kanal : new String[]{"altdaten", "kontakte", "update"}) {
            // The Dart side's handlers only print the app's calls and never answer them.
            activity.engine.dartExecutor.binaryMessenger.setDartHandler("ch.ixmera.members/" + kanal, (call, result) ->
                    System.out.println("  an Dart auf " + kanal + ": " + call.method + " " + call.arguments));
        }
        ShadowActivity.PermissionsRequest beantwortet = null;
        for (final String aufruf : System.getProperty("aufrufe", "").trim().split("\\s+")) {
            if (aufruf.isEmpty()) continue;
            // Splits at the first two colons or equals signs: kontakte:lesen=7 gives kontakte,
            // lesen and 7, and update:pruefen gives two parts and a null argument; a call needs at
            // least one separator.
            final String[] teile = aufruf.split("[:=]", 3);
            final DartSeite.Antwort antwort =
                    DartSeite.senden(activity, teile[0], teile[1], teile.length > 2 ? teile[2] : null);
            final ShadowActivity.PermissionsRequest vorher = beantwortet;
            // A call that asks for a permission answers only after the grant, so the wait also
            // ends on a new request; vorher holds the last one seen because the lambda needs an
            // effectively final local.
            DartSeite.warten(() -> antwort.da() || shadowOf(activity).getLastRequestedPermission() != vorher);
            final ShadowActivity.PermissionsRequest frage = shadowOf(activity).getLastRequestedPermission();
            if (frage != beantwortet) {
                beantwortet = frage;
                System.out.println("  Berechtigung erteilt: " + Arrays.toString(frage.requestedPermissions));
                // Granted in the shadow application first, so permission checks pass once
                // onRequestPermissionsResult lets the app go on.
                shadowOf(activity.getApplication()).grantPermissions(frage.requestedPermissions);
                final int[] erteilt = new int[frage.requestedPermissions.length];
                Arrays.fill(erteilt, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions, erteilt);
            }
            System.out.println(aufruf + " -> " + antwort.abwarten());
        }
        // Runs only when the app requested a sync during the calls.
        if (DartSeite.syncAnfragen(activity) > 0) {
            System.out.println("Abgleich: " + DartSeite.abgleichen(activity).stats);
            DartSeite.kontakte(activity).forEach(kontakt -> System.out.println("  " + kontakt));
        }
    }
}
