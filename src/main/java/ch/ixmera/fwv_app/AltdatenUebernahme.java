/*
 * Answers the two channel methods "lesen" and "loeschen". Each call runs on a fresh background
 * thread and its outcome is posted back to the main looper, so disk and key-store work stays off
 * the UI thread. "lesen" checks on disk which of the two old stores exist. It opens the encrypted
 * store through the key store and the plain store directly, then merges the two key by key, with
 * the encrypted value winning. "loeschen" deletes both store files, and nothing is cached between
 * calls.
 */
package ch.ixmera.fwv_app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import unnamed.ChannelCall;
import unnamed.ChannelCallHandler;
import unnamed.ChannelResult;
import unnamed.EncryptedPrefs;
import unnamed.KeyEncryptionScheme;
import unnamed.KeyScheme;
import unnamed.MasterKey;
import unnamed.MasterKeyBuilder;
import unnamed.ValueEncryptionScheme;

/**
 * Liest die Anmeldedaten der alten App aus deren SharedPreferences: aus der verschluesselten
 * Ablage {@code fwv_members_prefs} und aus dem unverschluesselten Zweig
 * {@code fwv_members_prefs_fallback}. Werte aus der verschluesselten Ablage haben Vorrang.
 */
public final class AltdatenUebernahme implements ChannelCallHandler {

    private static final String TAG = "AltdatenUebernahme";
    public static final String KANAL = "ch.ixmera.members/altdaten";

    private static final String PREFS = "fwv_members_prefs";
    private static final String PREFS_FALLBACK = "fwv_members_prefs_fallback";

    /**
     * String keys that are copied over; a value is kept only if it is non-blank in the first store
     * that holds it.
     */
    private static final List<String> SCHLUESSEL = CollectionsKt.listOf(new String[]{
            "auth_token", "refresh_token", "account_type", "qr_token", "event_id",
            "user_name", "user_email"});

    /**
     * Boolean keys, passed on to Dart as the strings "true" or "false".
     */
    private static final List<String> JA_NEIN_SCHLUESSEL = CollectionsKt.listOf(new String[]{
            "contacts_sync_enabled", "contacts_sync_asked"});

    private final Context context;
    /**
     * Bound to the main looper so results reach the channel on the UI thread, even though the work
     * runs on another thread.
     */
    private final Handler hauptThread = new Handler(Looper.getMainLooper());

    public AltdatenUebernahme(final Context context) {
        this.context = context;
    }

    /**
     * "lesen" liefert die alten Anmeldedaten, oder {@code null}, wenn keine alte Ablage existiert;
     * "loeschen" entfernt die alten Ablagen.
     */
    @Override
    public void onMethodCall(final ChannelCall call, final ChannelResult result) {
        switch (call.method) {
            case "lesen" -> imHintergrund(result, this::lesen);
            case "loeschen" -> imHintergrund(result, () -> {
                loeschen();
                // "loeschen" answers success with null once both deletes have run.
                return null;
            });
            default -> result.notImplemented();
        }
    }

    private Map<String, String> lesen() {
        // If the encrypted file exists but cannot be opened, this is null and only the fallback is
        // read.
        final SharedPreferences verschluesselt =
                gibtEs(PREFS) ? verschluesselteOeffnen() : null;
        final SharedPreferences fallback =
                gibtEs(PREFS_FALLBACK)
                        ? context.getSharedPreferences(PREFS_FALLBACK, Context.MODE_PRIVATE)
                        : null;

        // The result is null only when neither file exists; an encrypted file that cannot be
        // opened, with no fallback present, yields an empty map instead.
        if (!gibtEs(PREFS) && fallback == null) return null;

        final Map<String, String> gefunden = new HashMap<>();
        for (final String schluessel : SCHLUESSEL) {
            String wert = auslesen(verschluesselt, schluessel);
            // The fallback is consulted only when the encrypted lookup gave null. Example:
            // auth_token "" in the encrypted store and "abc" in the fallback gives "", which is
            // not null, so the fallback is skipped and the blank value is then dropped.
            if (wert == null) wert = auslesen(fallback, schluessel);
            if (wert != null && !StringsKt.isBlank(wert)) gefunden.put(schluessel, wert);
        }
        for (final String schluessel : JA_NEIN_SCHLUESSEL) {
            Boolean wert = jaNeinAuslesen(verschluesselt, schluessel);
            if (wert == null) wert = jaNeinAuslesen(fallback, schluessel);
            // A stored true becomes the string "true".
            if (wert != null) gefunden.put(schluessel, String.valueOf(wert));
        }
        return gefunden;
    }

    /** Entfernt beide alten Ablagen. */
    private void loeschen() {
        context.deleteSharedPreferences(PREFS);
        context.deleteSharedPreferences(PREFS_FALLBACK);
    }

    /** Prueft ueber die Datei, ob die Ablage existiert, ohne sie dabei anzulegen. */
    private boolean gibtEs(final String name) {
        return new File(
                        context.getApplicationInfo().dataDir,
                        "shared_prefs/" + name + ".xml")
                .exists();
    }

    /** Oeffnet die verschluesselte Ablage der alten App; {@code null}, wenn sie nicht lesbar ist. */
    private SharedPreferences verschluesselteOeffnen() {
        // Any failure while building the key or opening the store is caught below, so lesen
        // carries on with the fallback alone.
        try {
            final MasterKeyBuilder builder = new MasterKeyBuilder(context, 10);
            builder.setKeyScheme(KeyScheme.AES256_GCM);
            final MasterKey schluessel = builder.build();
            return EncryptedPrefs.create(
                    context,
                    PREFS,
                    schluessel,
                    KeyEncryptionScheme.AES256_SIV,
                    ValueEncryptionScheme.AES256_GCM);
        } catch (final Exception e) {
            Log.w(TAG, "Alte verschluesselte Anmeldedaten nicht lesbar", e);
        }
        return null;
    }

    private void imHintergrund(final ChannelResult result, final Supplier<Object> arbeit) {
        new Thread(() -> {
            try {
                // An exception from the work becomes an "altdaten" error carrying its message;
                // both outcomes are posted, so the channel is always answered on the main thread.
                final Object wert = arbeit.get();
                hauptThread.post(() -> result.success(wert));
            } catch (final Exception e) {
                Log.w(TAG, "Uebernahme der alten Anmeldung fehlgeschlagen", e);
                hauptThread.post(() -> result.error("altdaten", e.getMessage(), null));
            }
        }).start();
    }

    private String auslesen(final SharedPreferences ablage, final String schluessel) {
        try {
            // getString throws ClassCastException when the stored value is not a string; that and
            // any other read error become null, so the caller falls through to the other store.
            return ablage != null ? ablage.getString(schluessel, null) : null;
        } catch (final Exception e) {
            return null;
        }
    }

    private Boolean jaNeinAuslesen(final SharedPreferences ablage, final String schluessel) {
        try {
            // contains is checked first because getBoolean's default false cannot tell a missing
            // key from a stored false; a missing key gives null, so the fallback is tried.
            return ablage != null && ablage.contains(schluessel) ? ablage.getBoolean(schluessel, false) : null;
        } catch (final Exception e) {
            return null;
        }
    }
}
