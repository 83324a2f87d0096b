/*
 * Fetches the member directory from the server with a stored bearer token and mirrors it into the
 * raw contacts of one device account. onPerformSync reads the token from TokenAblage,
 * verzeichnisLaden turns the JSON array into VerzeichnisEintrag objects, and abgleichen matches
 * them with the account's rows by source id while building one list of provider operations.
 * datenAnhaengen and datenAnhaengenNeu add the data rows for each entry, linked either to a known
 * raw contact id or to a back reference into the same batch. A missing token, a non-2xx reply or
 * an empty directory ends the run before any contact is touched.
 */
package ch.ixmera.fwv_app.kontakte;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;

/**
 * Gleicht das Mitgliederverzeichnis des Servers ({@code GET /members/directory}) mit den
 * Kontakten eines geräteeigenen Adressbuch-Kontos ab.
 */
public final class KontakteSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "KontakteSyncAdapter";

    /** Quelle des Verzeichnisses am Server ("verein.server" setzt einen anderen Server). */
    private static final String VERZEICHNIS_PFAD = "/members/directory";

    /** Feste Firma, die bei jedem Kontakt eingetragen wird. */
    private static final String FIRMA = "Beispielverein Musterort";

    /**
     * autoInitialize is passed straight to the framework base class; KontakteSyncService creates
     * the adapter with true.
     */
    public KontakteSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Abgleich: Kontakte, die vom Nutzer von Hand gelöscht wurden, werden nicht wieder
     * angelegt; vorhandene werden ersetzt, neue angelegt, und Kontakte, die nicht mehr im
     * Verzeichnis stehen, entfernt. Das ID-Feld (*source id*) verbindet Eintrag und
     * Kontakt-Zeile.
     */
    private void abgleichen(Account konto, List<VerzeichnisEintrag> eintraege)
            throws OperationApplicationException, RemoteException, IOException {
        // Insertion-ordered, so the removal loop visits rows in query order; if two rows share a
        // source id, the later row's id overwrites the earlier one, and only that row is then
        // updated or removed.
        Map<String, Long> vorhandeneIds = new LinkedHashMap<>(); // sourceid -> raw_contact_id
        Set<String> vomNutzerGeloescht = new LinkedHashSet<>();

        // The query filters on account type and name, so rows of other accounts are never read; a
        // null cursor leaves both collections empty, and every entry is then inserted as new.
        try (Cursor c = getContext().getContentResolver().query(
                KontakteKonto.INSTANCE.alsSyncAdapter(ContactsContract.RawContacts.CONTENT_URI),
                new String[] {
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.SOURCE_ID,
                    ContactsContract.RawContacts.DELETED
                },
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND "
                        + ContactsContract.RawContacts.ACCOUNT_NAME + "=?",
                new String[] { konto.type, konto.name },
                null)
        ) {
            if (c != null) while (c.moveToNext()) {
                long rawId = c.getLong(0);
                String sourceId = c.getString(1);
                // Rows without a source id cannot be matched to a directory entry, so they are
                // neither updated nor removed.
                if (sourceId == null) {
                    continue;
                }

                // DELETED is 1 for rows the user removed but the provider has not purged yet; they
                // go into a separate set so they are neither recreated nor queued for removal
                // below.
                if (c.getInt(2) == 1) {
                    vomNutzerGeloescht.add(sourceId);
                } else {
                    vorhandeneIds.put(sourceId, rawId);
                }
            }
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Collects every server id, including those of user-deleted contacts, so the removal loop
        // only drops rows whose id the server no longer returns at all.
        Set<String> serverIds = new HashSet<>();

        for (VerzeichnisEintrag eintrag : eintraege) {
            serverIds.add(eintrag.getId());

            if (vomNutzerGeloescht.contains(eintrag.getId())) {
                continue; // der Nutzer hat das Löschen entschieden
            }

            Long rawContactId = vorhandeneIds.get(eintrag.getId());

            // Existing row: all its data rows are deleted and then rebuilt; -1 is a placeholder
            // backRef that datenAnhaengenNeu ignores because the raw contact id is known.
            if (rawContactId != null) {
                /*
                 * Kein Vergleich feldweise: die Daten-Zeilen des Kontakts werden ersetzt.
                 */
                operations.add(ContentProviderOperation
                        .newDelete(KontakteKonto.INSTANCE.alsSyncAdapter(
                                ContactsContract.Data.CONTENT_URI))
                        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?",
                                new String[] { String.valueOf(rawContactId) })
                        .withYieldAllowed(true)
                        .build());

                datenAnhaengen(operations, eintrag, rawContactId, -1);
            } else {
                // The insert is added at exactly this index, so its result carries the new raw
                // contact id; e.g. with 7 operations already queued, backRef is 7 and every data
                // row of this entry reads its id from result 7.
                int backRef = operations.size(); // Rückverweis für die neue Kontakt-Zeile
                operations.add(ContentProviderOperation
                        .newInsert(KontakteKonto.INSTANCE.alsSyncAdapter(
                                ContactsContract.RawContacts.CONTENT_URI))
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, konto.type)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, konto.name)
                        .withValue(ContactsContract.RawContacts.SOURCE_ID, eintrag.getId())
                        .withYieldAllowed(true)
                        .build());
                datenAnhaengen(operations, eintrag, null, backRef);
            }
        }

        // Nicht mehr im Serververzeichnis: Kontakt entfernen
        for (Map.Entry<String, Long> vorhanden : vorhandeneIds.entrySet()) {
            // User-deleted rows never entered vorhandeneIds, so this only deletes live rows whose
            // source id has vanished from the directory.
            if (!serverIds.contains(vorhanden.getKey())) {
                operations.add(ContentProviderOperation
                        .newDelete(KontakteKonto.INSTANCE.alsSyncAdapter(
                                ContactsContract.RawContacts.CONTENT_URI))
                        .withSelection(ContactsContract.RawContacts._ID + "=?",
                                new String[] { String.valueOf(vorhanden.getValue()) })
                        .withYieldAllowed(true)
                        .build());
            }
        }

        // Everything goes in a single applyBatch call, with a yield point before each contact so
        // that a large directory stays within the provider's limit per yield point. The order
        // matters: each new contact's insert must come before its data rows, which refer back to it.
        if (!operations.isEmpty()) {
            // Uses the content resolver rather than the provider client handed to onPerformSync;
            // any exception thrown here propagates to onPerformSync's handlers.
            getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        }

        // The log reports the directory size and the number of user-deleted contacts, not how many
        // operations were applied.
        Log.i(TAG, "Abgleich: " + eintraege.size() + " Mitglieder, "
                + vomNutzerGeloescht.size() + " vom Nutzer geloescht");
    }

    /**
     * {@code backRef} ist der Rückverweis auf die neu angelegte Kontakt-Zeile innerhalb desselben
     * Stapels, falls noch keine {@code raw_contact_id} bekannt ist.
     */
    private void datenAnhaengen(ArrayList<ContentProviderOperation> op,
                                VerzeichnisEintrag e, Long rawContactId, int backRef) {
        // The name row is always written, even when both name parts are null; phone and e-mail
        // rows follow only for non-blank values.
        op.add(datenAnhaengenNeu(rawContactId, backRef)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, e.getVorname())
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, e.getNachname())
                .build());

        // Mobile is stored as TYPE_MOBILE and telefon as TYPE_HOME, so an entry with both yields
        // two separate phone rows.
        if (!(e.getMobile() == null || StringsKt.isBlank(e.getMobile()))) {
            op.add(datenAnhaengenNeu(rawContactId, backRef)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, e.getMobile())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }

        if (!(e.getTelefon() == null || StringsKt.isBlank(e.getTelefon()))) {
            op.add(datenAnhaengenNeu(rawContactId, backRef)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, e.getTelefon())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                    .build());
        }

        if (!(e.getEmail() == null || StringsKt.isBlank(e.getEmail()))) {
            op.add(datenAnhaengenNeu(rawContactId, backRef)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, e.getEmail())
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                    .build());
        }

        /*
         * Die Firma steht immer fest; die Funktion wird nur geschrieben, wenn sie vorhanden ist.
         */
        ContentProviderOperation.Builder organisation =datenAnhaengenNeu(rawContactId, backRef)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, FIRMA)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                        ContactsContract.CommonDataKinds.Organization.TYPE_WORK);

        if (!(e.getFunktion() == null || StringsKt.isBlank(e.getFunktion()))) {
            organisation.withValue(
                    ContactsContract.CommonDataKinds.Organization.TITLE, e.getFunktion());
        }

        // Because this row is appended unconditionally, each entry produces at least two data
        // rows: name and organization.
        op.add(organisation.build());
    }

    /**
     * Every data row starts as an insert into the data table; only the link to its raw contact
     * differs, chosen by whether rawContactId is null.
     */
    private static ContentProviderOperation.Builder datenAnhaengenNeu(
            Long rawContactId, int backRef
    ) {
        ContentProviderOperation.Builder insert = ContentProviderOperation
                .newInsert(KontakteKonto.INSTANCE.alsSyncAdapter(
                        ContactsContract.Data.CONTENT_URI)
                );


        // null means the raw contact is created in this same batch, so its id is taken from the
        // result at index backRef; otherwise the known id is written directly.
        if (rawContactId == null) {
            insert.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRef);
        } else {
            insert.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        }

        return insert;
    }

    /** {@code null}, wenn das Feld fehlt oder leer ist: leerer Text wäre kein Wert. */
    private String text(JSONObject o, String feld) {
        // isNull is true both for a missing key and for JSON null, so JSON null never reaches
        // optString and never becomes the text "null".
        if (o.isNull(feld)) {
            return null;
        }

        // Non-string values are converted to text, e.g. a numeric id 42 becomes "42"; only the
        // empty string is rejected here, whitespace-only text passes through.
        String wert = o.optString(feld);
        return wert.length() > 0 ? wert : null;
    }

    /**
     * Lädt das Mitgliederverzeichnis vom Server ({@code GET /members/directory}).
     *
     * @return {@code null}, wenn der Server nicht mit einem 2xx-Status antwortet.
     */
    private List<VerzeichnisEintrag> verzeichnisLaden(String token) throws IOException, JSONException {
        // The base address comes from the system property verein.server, with a built-in default
        // when it is unset, and the fixed directory path is appended.
        HttpURLConnection verbindung = (HttpURLConnection) new URL(
                System.getProperty("verein.server", "https://api.verein.example") + VERZEICHNIS_PFAD).openConnection();
        try {
            // A stalled server ends in an IOException after 15 s connecting or 30 s reading
            // instead of blocking the sync thread.
            verbindung.setConnectTimeout(15_000);
            verbindung.setReadTimeout(30_000);
            verbindung.setRequestProperty("Authorization", "Bearer " + token);
            verbindung.setRequestProperty("Accept", "application/json");

            // getResponseCode sends the request; any status outside 200–299 returns null, which
            // onPerformSync treats like an empty directory and skips without counting an error.
            int status = verbindung.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.i(TAG, "Verzeichnis: HTTP " + status + " — Abgleich uebersprungen");
                return null;
            }

            JSONArray json;
            try (BufferedReader leser =
                         new BufferedReader(
                                 new InputStreamReader(verbindung.getInputStream(), StandardCharsets.UTF_8))) {
                // The whole body is read as UTF-8 text; a body that is not a JSON array throws
                // JSONException, which reaches onPerformSync's general handler.
                json = new JSONArray(TextStreamsKt.readText(leser));
            }

            List<VerzeichnisEintrag> eintraege = new ArrayList<>(json.length());
            for (int i = 0, n = json.length(); i < n; i++) {
                // Elements that are not objects, or objects without a usable id, are skipped
                // silently, because the id becomes the source id that links entry and contact.
                JSONObject o = json.optJSONObject(i);
                if (o == null) {
                    continue;
                }

                String id = text(o, "id");
                if (id == null) {
                    continue;
                }

                eintraege.add(new VerzeichnisEintrag(
                        id,
                        text(o, "vorname"),
                        text(o, "nachname"),
                        text(o, "email"),
                        text(o, "mobile"),
                        text(o, "telefon"),
                        text(o, "funktion")
                ));
            }

            return eintraege;
        } finally {
            // Runs on every path, including the early null return and exceptions.
            verbindung.disconnect();
        }
    }

    @Override
    public void onPerformSync(Account konto, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        try {
            // A missing or blank token, or storage that cannot be opened, gives null here, so the
            // sync ends without touching contacts or counting an error.
            String token = TokenAblage.INSTANCE.lesen(getContext());
            if (token == null) {
                Log.i(TAG, "Kein Token — Abgleich uebersprungen");
                return;
            }

            List<VerzeichnisEintrag> eintraege = verzeichnisLaden(token);
            // An empty list also returns early, so an empty directory never removes existing
            // contacts.
            if (eintraege == null || eintraege.isEmpty()) return;

            abgleichen(konto, eintraege);
        } catch (IOException e) {
            Log.w(TAG, "Abgleich fehlgeschlagen (Netz)", e);
            // Both handlers count the failure as an I/O exception in the sync statistics, so parse
            // and provider errors are reported the same way as network errors.
            syncResult.stats.numIoExceptions++;
        } catch (Exception e) {
            Log.e(TAG, "Abgleich fehlgeschlagen", e);
            syncResult.stats.numIoExceptions++;
        }
    }
}
