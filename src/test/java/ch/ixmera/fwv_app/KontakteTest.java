/*
 * Exercises the 'kontakte' channel and the contacts sync end to end: permission requests for
 * aktivieren, adding and removing the account, storing tokens, and syncs run through DartSeite
 * against member lists written into the server's file. Expected lines come from
 * DartSeite.kontakte, one per non-deleted raw contact.
 */
package ch.ixmera.fwv_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.provider.ContactsContract.RawContacts;

import ch.ixmera.fwv_app.kontakte.FwvKontoAuthenticatorService;
import ch.ixmera.fwv_app.kontakte.KontakteKonto;
import ch.ixmera.fwv_app.kontakte.TokenAblage;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class KontakteTest extends AppTest {
    /**
     * One member with every field; later tests copy it under other ids.
     */
    private static final String ANNA = "{\"id\":\"m1\",\"vorname\":\"Anna\",\"nachname\":\"Muster\",\"email\":\"anna@example.org\","
            + "\"mobile\":\"079 1\",\"telefon\":\"044 1\",\"funktion\":\"Praesidentin\"}";

    @Test
    public void aktivierenAsksForThePermissionAndAddsTheAccountWhenTheUserAllows() {
        final MainActivity activity = starten();
        // senden rather than aufrufen, because the answer stays open until the permission result
        // arrives.
        final DartSeite.Antwort antwort = DartSeite.senden(activity, "kontakte", "aktivieren", null);
        final ShadowActivity.PermissionsRequest frage = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                frage.requestedPermissions);
        // A second aktivieren while the first still waits is answered with error 'laeuft'.
        assertEquals("fehler:laeuft", DartSeite.aufrufen(activity, "kontakte", "aktivieren", null));

        kontakteErlauben();
        // Results 0 and 0 grant both permissions. The open answer becomes true, the account exists
        // and one sync was requested.
        activity.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions, new int[]{0, 0});
        assertEquals(true, antwort.abwarten());
        assertNotNull(DartSeite.konto(app));
        assertEquals(1, DartSeite.syncAnfragen(app));
        assertEquals(true, DartSeite.aufrufen(activity, "kontakte", "status", null));

        // deaktivieren removes the account, so status turns false.
        assertNull(DartSeite.aufrufen(activity, "kontakte", "deaktivieren", null));
        assertNull(DartSeite.konto(app));
        assertEquals(false, DartSeite.aufrufen(activity, "kontakte", "status", null));
    }

    @Test
    public void aktivierenIsFalseWhenTheUserRefusesAndStatusNeedsThePermission() {
        final MainActivity activity = starten();
        final DartSeite.Antwort antwort = DartSeite.senden(activity, "kontakte", "aktivieren", null);
        final ShadowActivity.PermissionsRequest frage = shadowOf(activity).getLastRequestedPermission();
        // Refusing only the second permission (-1) already answers false and adds no account.
        activity.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions, new int[]{0, -1});
        assertEquals(false, antwort.abwarten());
        assertNull(DartSeite.konto(app));

        // Even with the account present, status is false without the permission.
        KontakteKonto.INSTANCE.aktivieren(app);
        assertEquals(false, DartSeite.aufrufen(activity, "kontakte", "status", null));
    }

    @Test
    public void theSyncCreatesReplacesAndRemovesTheMembersAndLeavesUserDeletedOnesDeleted() throws Exception {
        kontakteErlauben();
        final MainActivity activity = starten();
        assertEquals(true, DartSeite.aufrufen(activity, "kontakte", "aktivieren", null));
        // Members with only a given name or only a family name still get a contact.
        Files.writeString(mitglieder, "[" + ANNA + ",{\"id\":\"m2\",\"vorname\":\"Beat\"},{\"id\":\"m3\",\"nachname\":\"Probe\"}]");

        // The token is passed as a map here; storing it requests a second sync after the one from
        // aktivieren.
        assertNull(DartSeite.aufrufen(activity, "kontakte", "token", Map.of("token", "abc")));
        assertEquals(2, DartSeite.syncAnfragen(app));
        DartSeite.abgleichen(app);
        // After the source id, each ' |' segment is one data row in insertion order, with the
        // function only where the member has one.
        assertEquals(List.of(
                "m1: | Anna Muster | 079 1 2 | 044 1 1 | anna@example.org 1 | Beispielverein Musterort 1 Praesidentin",
                "m2: | Beat | Beispielverein Musterort 1",
                "m3: | Probe | Beispielverein Musterort 1"), DartSeite.kontakte(app));

        // Deleted without the sync-adapter flag, m3 is only marked. The next sync keeps it deleted
        // even though m3 is still listed, replaces m1 and removes m2, which is gone from the list.
        app.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts.SOURCE_ID + "=?", new String[]{"m3"});
        Files.writeString(mitglieder, "[{\"id\":\"m1\",\"vorname\":\"Anne\"},{\"id\":\"m3\",\"nachname\":\"Probe\"}]");
        DartSeite.abgleichen(app);
        assertEquals(List.of("m1: | Anne | Beispielverein Musterort 1"), DartSeite.kontakte(app));

        // Purges the one user-deleted row and answers 1; the next sync creates m3 again.
        assertEquals(1, DartSeite.aufrufen(activity, "kontakte", "wiederherstellen", null));
        DartSeite.abgleichen(app);
        assertEquals(List.of("m1: | Anne | Beispielverein Musterort 1", "m3: | Probe | Beispielverein Musterort 1"),
                DartSeite.kontakte(app));
    }

    @Test
    public void aDirectoryOfAHundredMembersIsCreatedAndReplaced() throws Exception {
        kontakteErlauben();
        KontakteKonto.INSTANCE.aktivieren(app);
        TokenAblage.INSTANCE.setzen(app, "abc");
        final StringBuilder json = new StringBuilder("[" + ANNA);
        // Ids m2 to m100 copy the first member.
        for (int i = 2; i <= 100; i++) json.append(",").append(ANNA.replace("m1", "m" + i));
        Files.writeString(mitglieder, json.append("]"));
        DartSeite.abgleichen(app);
        assertEquals(100, DartSeite.kontakte(app).size());

        // Every given name changes. Sorted by source id as text, index 99 is m99, so the replaced
        // value is checked on a late row.
        Files.writeString(mitglieder, json.toString().replace("Anna", "Anne"));
        DartSeite.abgleichen(app);
        final List<String> kontakte = DartSeite.kontakte(app);
        assertEquals(100, kontakte.size());
        assertTrue(kontakte.get(99).contains("| Anne Muster |"));
    }

    @Test
    public void withoutTokenOrWithAFailedAnswerTheSyncChangesNothing() throws Exception {
        kontakteErlauben();
        final MainActivity activity = starten();
        KontakteKonto.INSTANCE.aktivieren(app);
        Files.writeString(mitglieder, "[" + ANNA + "]");
        // With no token stored, the sync writes nothing.
        DartSeite.abgleichen(app);
        assertEquals(List.of(), DartSeite.kontakte(app));

        // Here the token is a bare string rather than a map.
        DartSeite.aufrufen(activity, "kontakte", "token", "abc");
        // A wrong path on the server address makes the fetch fail, and the sync still writes
        // nothing.
        System.setProperty("verein.server", server.address() + "/falsch");
        DartSeite.abgleichen(app);
        assertEquals(List.of(), DartSeite.kontakte(app));

        // A blank token clears the stored one.
        DartSeite.aufrufen(activity, "kontakte", "token", " ");
        assertNull(TokenAblage.INSTANCE.lesen(app));
    }

    @Test
    public void withoutThePermissionWiederherstellenAnswersZeroAndRequestsASync() {
        final MainActivity activity = starten();
        KontakteKonto.INSTANCE.aktivieren(app);
        // Without contacts permission, wiederherstellen answers 0 but still requests a sync;
        // jetztAbgleichen then adds a second.
        assertEquals(0, DartSeite.aufrufen(activity, "kontakte", "wiederherstellen", null));
        assertEquals(1, DartSeite.syncAnfragen(app));
        assertNull(DartSeite.aufrufen(activity, "kontakte", "jetztAbgleichen", null));
        assertEquals(2, DartSeite.syncAnfragen(app));
    }

    @Test
    public void theAuthenticatorServiceBindsForTheAccountTypeOfItsXml() throws Exception {
        final IBinder binder = Robolectric.setupService(FwvKontoAuthenticatorService.class)
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
        final XmlResourceParser xml = app.getResources().getXml(R.xml.authenticator);
        while (xml.getName() == null) xml.next();
        assertEquals(KontakteKonto.TYP, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
    }
}
