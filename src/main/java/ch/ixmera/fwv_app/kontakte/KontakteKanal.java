/*
 * Serves the contacts method channel: onMethodCall dispatches on the method name, runs blocking
 * account and token work on a new thread through imHintergrund, and posts each reply back to the
 * main looper. Enabling sync needs both contacts permissions. If they are missing, the pending
 * reply is parked in wartetAufBerechtigung and only finished when berechtigungErhalten receives
 * the matching request code. Account and token calls get the application context, while permission
 * checks and requests go through the activity.
 */
package ch.ixmera.fwv_app.kontakte;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

import kotlin.text.StringsKt;
import unnamed.ChannelCall;
import unnamed.ChannelCallHandler;
import unnamed.ChannelResult;

/**
 * Methodenkanal "ch.ixmera.members/kontakte" fuer den Kontakte-Abgleich.
 *
 * Aufrufe, die mit dem Kontakte-Konto arbeiten, laufen in einem
 * Hintergrund-Thread; die Antwort geht ueber den Haupt-Thread zurueck.
 */
public final class KontakteKanal implements ChannelCallHandler {

    public static final String KANAL = "ch.ixmera.members/kontakte";

    private static final String TAG = "KontakteKanal";
    /**
     * berechtigungErhalten uses this code to recognise its own permission results and returns
     * false for any other code.
     */
    private static final int ANFRAGE_CODE = 4711;

    private static final String[] BERECHTIGUNGEN = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
    };

    private final Activity activity;
    private final Context context;  // application context
    /**
     * Every reply from a background thread is posted through this main-looper handler.
     */
    private final Handler hauptThread;

    // Offene Berechtigungsanfrage.
    private ChannelResult wartetAufBerechtigung;

    public KontakteKanal(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.hauptThread = new Handler(Looper.getMainLooper());
    }

    // -----------------------------------------------------------------------
    // ChannelCallHandler
    // -----------------------------------------------------------------------

    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) {
        switch (call.method) {
            case "status":
                imHintergrund(result, () -> {
                    // Because of short-circuit evaluation, sicherstellen always runs, but the
                    // permission check only runs if it returned true; status is true only when
                    // both succeed.
                    return KontakteKonto.INSTANCE.sicherstellen(context) && hatBerechtigung();
                });
                break;

            case "aktivieren":
                aktivieren(result);
                break;

            case "deaktivieren":
                imHintergrund(result, () -> {
                    KontakteKonto.INSTANCE.deaktivieren(context);
                    return null;
                });
                break;

            case "wiederherstellen":
                imHintergrund(result, () -> {
                    // Replies with the number reported by wiederherstellen. On a SecurityException
                    // it triggers a sync and replies 0 instead of an error.
                    int repariert;
                    try {
                        repariert = KontakteKonto.INSTANCE.wiederherstellen(context);
                    } catch (SecurityException e) {
                        // Ohne Berechtigung stattdessen einen Abgleich anstossen.
                        KontakteKonto.INSTANCE.jetztAbgleichen(context);
                        repariert = 0;
                    }
                    return repariert;
                });
                break;

            case "token":
                // The token may arrive as a plain string or as a map with a "token" key; any other
                // shape, for example {"token": 42}, leaves it null.
                String jwt = null;
                Object arg = call.arguments;
                if (arg instanceof String) {
                    jwt = (String) arg;
                } else if (arg instanceof Map) {
                    Object wert = ((Map<?, ?>) arg).get("token");
                    if (wert instanceof String) {
                        jwt = (String) wert;
                    }
                }
                // The lambda needs an effectively final copy.
                String jwtFinal = jwt;
                imHintergrund(result, () -> {
                    // The token is stored even when it is null or blank, but a sync only starts
                    // for a non-blank token and only if the account can be ensured.
                    TokenAblage.INSTANCE.setzen(context, jwtFinal);
                    // Abgleich nur bei gesetztem Token und vorhandenem Konto.
                    if (jwtFinal != null && !StringsKt.isBlank(jwtFinal)) {
                        KontakteKonto konto = KontakteKonto.INSTANCE;
                        if (konto.sicherstellen(context)) {
                            konto.jetztAbgleichen(context);
                        }
                    }
                    return null;
                });
                break;

            case "jetztAbgleichen":
                // This runs directly on the calling thread, not through imHintergrund, and the
                // reply is sent as soon as it returns.
                KontakteKonto.INSTANCE.jetztAbgleichen(context);
                result.success(null);
                break;

            default:
                result.notImplemented();
        }
    }

    // -----------------------------------------------------------------------
    // Aktivieren
    // -----------------------------------------------------------------------

    private void aktivieren(final ChannelResult result) {
        // With permissions already granted, the account is switched on at once and no request is
        // made.
        if (hatBerechtigung()) {
            einschalten(result);
            return;
        }
        // Only one permission request may be pending, so a second call during it gets the "laeuft"
        // error.
        if (wartetAufBerechtigung != null) {
            result.error("laeuft", "Berechtigungsanfrage laeuft bereits", null);
            return;
        }
        wartetAufBerechtigung = result;
        activity.requestPermissions(BERECHTIGUNGEN, ANFRAGE_CODE);
    }

    /**
     * Ergebnis der Berechtigungsanfrage. Gibt true zurueck, wenn der
     * Anfrage-Code zu diesem Kanal gehoert.
     */
    public boolean berechtigungErhalten(int code, int[] ergebnis) {
        if (code != ANFRAGE_CODE) {
            return false;
        }
        final ChannelResult result = wartetAufBerechtigung;
        // The code matches but nothing is waiting, so the result is treated as consumed without a
        // reply.
        if (result == null) {
            return true;
        }
        // The field is cleared before replying so that a later aktivieren call can start a new
        // request.
        wartetAufBerechtigung = null;

        // An empty array counts as denied, and a single non-granted entry also denies; for example
        // [GRANTED, DENIED] gives false.
        boolean erteilt = ergebnis.length != 0;
        for (int e : ergebnis) {
            if (e != PackageManager.PERMISSION_GRANTED) {
                erteilt = false;
                break;
            }
        }
        if (erteilt) {
            einschalten(result);
        } else {
            // A denial is reported as success(false), not as an error.
            result.success(false);
        }
        return true;
    }

    private void einschalten(final ChannelResult result) {
        // Activates the account, starts a sync, and replies true; any exception from either call
        // becomes a "kontakte" error.
        imHintergrund(result, () -> {
            KontakteKonto konto = KontakteKonto.INSTANCE;
            konto.aktivieren(context);
            konto.jetztAbgleichen(context);
            return true;
        });
    }

    private boolean hatBerechtigung() {
        for (String perm : BERECHTIGUNGEN) {
            // Both permissions must be granted; the first missing one ends the check.
            if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // Hintergrund-Thread
    // -----------------------------------------------------------------------

    private interface Arbeit {
        Object ausfuehren();
    }

    /**
     * Fuehrt eine blockierende Arbeit im Hintergrund aus und antwortet
     * anschliessend im UI-Thread mit dem Ergebnis oder dem Fehler.
     */
    private void imHintergrund(final ChannelResult result, final Arbeit arbeit) {
        // Each call gets its own new thread; there is no pool or queue.
        new Thread(() -> {
            Object ergebnis;
            try {
                ergebnis = arbeit.ausfuehren();
            } catch (Exception e) {
                Log.w(TAG, "Kontakt-Abgleich: Aufruf fehlgeschlagen", e);
                hauptThread.post(() -> result.error("kontakte", e.getMessage(), null));
                return;
            }
            hauptThread.post(() -> result.success(ergebnis));
        }).start();
    }
}
