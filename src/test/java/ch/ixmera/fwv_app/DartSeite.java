/*
 * Test helper acting as the Dart side of the app's channels and as Android's sync manager. senden
 * sends a call on 'ch.ixmera.members/<kanal>' through the engine's binary messenger and returns an
 * Antwort that the reply fills. aufrufen waits for that reply by spinning the main looper in
 * warten. abgleichen binds KontakteSyncService the way the system does and runs one sync. konto,
 * syncAnfragen and kontakte read the account, the requested syncs and the stored contacts for
 * assertions.
 */
package ch.ixmera.fwv_app;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import ch.ixmera.fwv_app.kontakte.KontakteKonto;
import ch.ixmera.fwv_app.kontakte.KontakteSyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import unnamed.ChannelCall;
import unnamed.ChannelResult;

/** Plays the Dart side of the channels and Android's sync manager, for the start and the tests. */
public final class DartSeite {
    private DartSeite() {
    }

    /** The answer to one call: the value, "fehler:CODE" or "nicht-implementiert". */
    public static final class Antwort implements ChannelResult {
        /**
         * Polled by warten while the reply may be set from another thread. da is written after
         * wert, so once da reads true the volatile write makes wert visible.
         */
        private volatile boolean da;
        private Object wert;

        @Override
        public void success(final Object result) {
            wert = result;
            da = true;
        }

        @Override
        public void error(final String code, final String message, final Object details) {
            // Errors become strings so tests can compare them with assertEquals: code 'laeuft'
            // gives 'fehler:laeuft'.
            success("fehler:" + code);
        }

        @Override
        public void notImplemented() {
            success("nicht-implementiert");
        }

        public boolean da() {
            return da;
        }

        /**
         * Waits up to ten seconds; a null result comes back as null once da is set.
         */
        public Object abwarten() {
            warten(() -> da);
            return wert;
        }
    }

    /** Sends a call over "ch.ixmera.members/KANAL" as the Dart side does. */
    public static Antwort senden(final MainActivity activity, final String kanal, final String methode,
            final Object argumente) {
        final Antwort antwort = new Antwort();
        activity.engine.dartExecutor.binaryMessenger.send("ch.ixmera.members/" + kanal, new ChannelCall(methode, argumente), antwort);
        return antwort;
    }

    public static Object aufrufen(final MainActivity activity, final String kanal, final String methode,
            final Object argumente) {
        return senden(activity, kanal, methode, argumente).abwarten();
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    public static void warten(final BooleanSupplier bedingung) {
        // A wall-clock deadline: if the condition never holds, the test fails with an
        // AssertionError after 10 000 ms.
        final long ende = System.currentTimeMillis() + 10_000;
        while (!bedingung.getAsBoolean()) {
            if (System.currentTimeMillis() > ende) throw new AssertionError("no answer in time");
            // Idling runs tasks posted to the main looper, such as channel replies; the 5 ms sleep
            // gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs work queued by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Account konto(final Context context) {
        final Account[] konten = AccountManager.get(context).getAccountsByType(KontakteKonto.TYP);
        return konten.length == 0 ? null : konten[0];
    }

    /** The syncs of the account that were requested so far. */
    public static int syncAnfragen(final Context context) {
        final Account konto = konto(context);
        final ShadowContentResolver.Status status = konto == null ? null
                : ShadowContentResolver.getStatus(konto, ContactsContract.AUTHORITY);
        // Counts the requestSync calls Robolectric recorded for the contacts authority; 0 without
        // an account or before any request.
        return status == null ? 0 : status.syncRequests;
    }

    /** Runs a sync of the account as Android's sync manager does: through the service's binder. */
    public static SyncResult abgleichen(final Context context) throws Exception {
        final SyncResult[] ergebnis = new SyncResult[1];
        final ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.setupService(KontakteSyncService.class).onBind(new Intent("android.content.SyncAdapter")));
        // startSync is called as if from the system UID, and the test's own UID is restored right
        // after.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // onFinished stores the result, which warten then polls for.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(final SyncResult result) {
                ergebnis[0] = result;
            }
        }, ContactsContract.AUTHORITY, konto(context), new Bundle());
        ShadowBinder.setCallingUid(Process.myUid());
        warten(() -> ergebnis[0] != null);
        return ergebnis[0];
    }

    /** The contacts of the account that are not deleted: source id, then each data row's values. */
    public static List<String> kontakte(final Context context) {
        final ContentResolver resolver = context.getContentResolver();
        final List<String> liste = new ArrayList<>();
        // Lists only rows not flagged DELETED, sorted by source id as text. Each line is the
        // source id and ':', then ' |' plus the non-null data1 to data4 of each data row, in id
        // order.
        try (Cursor kontakt = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.SOURCE_ID},
                RawContacts.DELETED + "=0", null, RawContacts.SOURCE_ID)) {
            while (kontakt.moveToNext()) {
                final StringBuilder zeile = new StringBuilder(kontakt.getString(1)).append(':');
                try (Cursor daten = resolver.query(Data.CONTENT_URI, new String[]{"data1", "data2", "data3", "data4"},
                        Data.RAW_CONTACT_ID + "=?", new String[]{kontakt.getString(0)}, Data._ID)) {
                    while (daten.moveToNext()) {
                        zeile.append(" |");
                        // Null columns are skipped, so a name row with only a given name gives
                        // just that value.
                        for (int i = 0; i < 4; i++) if (!daten.isNull(i)) zeile.append(' ').append(daten.getString(i));
                    }
                }
                liste.add(zeile.toString());
            }
        }
        return liste;
    }
}
