package ch.ixmera.fwv_app.schopf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Empfänger für Knopf-Befehle: meldet den Befehl an die Diagnose und
 * reicht ihn an den [SchopfPlayer] weiter.
 */
class SchopfKnopfEmpfaenger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are dropped with no diagnostic message.
        val befehl = intent.action ?: return
        SchopfDiagnose.melden(context.applicationContext, "knopf-unten:$befehl")
        // Keeps the broadcast open after onReceive returns. It stays pending until finish is
        // called.
        val ergebnis = goAsync()
        SchopfPlayer.befehl(
            context.applicationContext,
            befehl,
            // Den Empfang erst nach Abschluss des Befehls beenden.
            { ergebnis.finish() },
        )
    }
}
