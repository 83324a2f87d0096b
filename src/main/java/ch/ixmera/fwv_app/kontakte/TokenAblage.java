/*
 * Stores and reads the bearer token for the contacts sync in an encrypted preferences file that is
 * opened lazily once per process. lesen turns every failure or blank value into null, and setzen
 * either writes or removes the single key.
 */
package ch.ixmera.fwv_app.kontakte;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import kotlin.text.StringsKt;

import unnamed.EncryptedPrefs;
import unnamed.KeyEncryptionScheme;
import unnamed.KeyScheme;
import unnamed.MasterKey;
import unnamed.MasterKeyBuilder;
import unnamed.ValueEncryptionScheme;

/**
 * Verschlüsselte Ablage des Tokens für den Kontakte-Abgleich.
 */
public final class TokenAblage {
    public static final TokenAblage INSTANCE = new TokenAblage();

    private static final String TAG = "KontakteToken";

    private static final String DATEI = "fwv_kontakte_abgleich";
    private static final String SCHLUESSEL = "auth_token";

    /**
     * Volatile so the unlocked first check in oeffnen sees a fully published instance; it stays
     * null until opening succeeds.
     */
    private static volatile SharedPreferences prefs = null;

    private TokenAblage() {
        // instance only
    }

    private SharedPreferences oeffnen(Context ctx) {
        SharedPreferences lokal = prefs;
        if (lokal != null) return lokal;

        // The second check under the lock keeps two threads from both creating the master key and
        // the file.
        synchronized (this) {
            lokal = prefs;
            if (lokal != null) return lokal;

            try {
                MasterKey masterKey = new MasterKeyBuilder(ctx.getApplicationContext(), 10)
                        .setKeyScheme(KeyScheme.AES256_GCM)
                        .build();

                lokal = EncryptedPrefs.create(
                        ctx.getApplicationContext(),
                        DATEI,
                        masterKey,
                        KeyEncryptionScheme.AES256_SIV,
                        ValueEncryptionScheme.AES256_GCM
                );

                return prefs = lokal;
            } catch (Exception e) {
                Log.w(TAG, "Verschluesselter Speicher nicht verfuegbar", e);
                // The failure is not cached, so the next call tries to open the storage again;
                // callers treat null as no storage.
                return null;
            }
        }
    }

    public String lesen(Context ctx) {
        try {
            SharedPreferences lokal = oeffnen(ctx);

            String token = (lokal != null)
                    ? lokal.getString(SCHLUESSEL, null)
                    : null;

            // Blank tokens are reported as absent, matching setzen, which never stores one.
            return (token != null && !StringsKt.isBlank(token))
                    ? token
                    : null;
        } catch (Exception e) {
            Log.w(TAG, "Token nicht lesbar", e);
            return null;
        }
    }

    /**
     * Ein leerer oder {@code null}-Token entfernt den gespeicherten Token.
     */
    public void setzen(Context ctx, String token) {
        try {
            SharedPreferences lokal = oeffnen(ctx);
            // If storage cannot be opened, the token is silently not stored or removed.
            if (lokal == null) return;

            if (token == null || StringsKt.isBlank(token)) {
                // commit writes synchronously and its boolean result is ignored, so a failed write
                // is neither logged nor retried.
                lokal.edit().remove(SCHLUESSEL).commit();
            } else {
                lokal.edit().putString(SCHLUESSEL, token).commit();
            }
        } catch (Exception e) {
            Log.w(TAG, "Token nicht speicherbar", e);
        }
    }
}
