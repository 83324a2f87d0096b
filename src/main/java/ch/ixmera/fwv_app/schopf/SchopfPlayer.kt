/*
 * Remote-controls the player through the server. befehl posts the stored token and a command on a
 * background thread. It then records in 'laeuft' whether playback runs, starts or ends the session
 * of a running SchopfRoutenDienst and redraws the notification. neuZeichnen shows an ongoing
 * media-style notification whose single action broadcasts the opposite command to
 * SchopfKnopfEmpfaenger, and removes it when no token is stored. Both paths read aktiv, so
 * notification and session follow the saved state; each step is reported through SchopfDiagnose.
 */
package ch.ixmera.fwv_app.schopf

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import ch.ixmera.fwv_app.R
import java.io.IOException
import org.json.JSONObject

/**
 * Fernbedienung fuer den Player auf dem Laptop im Vereinslokal. Der Zustand liegt in den
 * SharedPreferences "schopf_player": "t" (Token des Players) und "laeuft".
 */
object SchopfPlayer {

    private const val KANAL = "schopf_player"
    private const val BENACHRICHTIGUNG = 1

    private fun ablage(context: Context) =
        context.getSharedPreferences("schopf_player", Context.MODE_PRIVATE)

    /** true, solange ein Token gespeichert ist und der Laptop spielt. */
    fun aktiv(context: Context): Boolean =
        ablage(context).run { getString("t", null) != null && getBoolean("laeuft", false) }

    /**
     * Sendet [befehl] ("spielen" oder "pause") im Hintergrund an den Server, gleicht Sitzung und
     * Benachrichtigung an und ruft zuletzt immer [fertig] auf.
     */
    fun befehl(context: Context, befehl: String, fertig: () -> Unit) {
        // fertig runs on this background thread, so a caller that touches the UI must switch
        // threads itself.
        Thread {
            try {
                // Without a token nothing is sent; the step is only logged.
                val t = ablage(context).getString("t", null)
                    ?: return@Thread SchopfDiagnose.melden(context, "befehl-ohne-token:$befehl")
                val status = SchopfDiagnose.posten(
                    "/kiosk/schopf/befehl",
                    JSONObject().put("t", t).put("befehl", befehl),
                )
                // Any status outside 200..299, such as 404, goes to the catch below, so 'laeuft'
                // stays unchanged and only the failure is reported.
                if (status !in 200..299) throw IOException("HTTP $status")
                // Commands other than these two are sent but leave 'laeuft' as it was. commit
                // writes at once, so aktiv below sees the new value.
                when (befehl) {
                    "spielen" -> ablage(context).edit().putBoolean("laeuft", true).commit()
                    "pause" -> ablage(context).edit().putBoolean("laeuft", false).commit()
                }
                val aktiv = aktiv(context)
                SchopfRoutenDienst.laufend?.let { if (aktiv) it.sitzungStarten() else it.sitzungBeenden() }
                neuZeichnen(context)
                SchopfDiagnose.melden(
                    context, "befehl:$befehl",
                    gekoppelt = SchopfRoutenDienst.gekoppelt(), laeuft = aktiv,
                )
            } catch (e: Exception) {
                SchopfDiagnose.melden(context, "fehler-befehl:$befehl", fehler = e)
            } finally {
                // Reached after a success, a missing token and a failure alike.
                fertig()
            }
        }.start()
    }

    /** Zeigt oder aktualisiert die Benachrichtigung mit dem Knopf; ohne Token entfernt sie sie. */
    fun neuZeichnen(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (ablage(context).getString("t", null) == null) {
            manager.cancel(BENACHRICHTIGUNG)
            return
        }
        manager.createNotificationChannel(
            NotificationChannel(KANAL, "Roter Schopf", NotificationManager.IMPORTANCE_LOW),
        )
        val laeuft = aktiv(context)
        // The button sends the opposite of the current state: with laeuft true it carries 'pause'
        // and reads Pause.
        val befehl = if (laeuft) "pause" else "spielen"
        // The command travels as the intent's action, which SchopfKnopfEmpfaenger receives.
        val knopf = PendingIntent.getBroadcast(
            context, 0,
            Intent(befehl).setClass(context, SchopfKnopfEmpfaenger::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Index 0 is the only action added below, so the button also shows in the compact view.
        val stil = Notification.MediaStyle().setShowActionsInCompactView(0)
        manager.notify(
            BENACHRICHTIGUNG,
            Notification.Builder(context, KANAL)
                .setSmallIcon(R.drawable.ic_benachrichtigung)
                .setContentTitle("Roter Schopf")
                .setOngoing(true)
                .addAction(
                    Notification.Action.Builder(
                        Icon.createWithResource(context, R.drawable.ic_benachrichtigung),
                        if (laeuft) "Pause" else "Spielen",
                        knopf,
                    ).build(),
                )
                .setStyle(stil)
                .build(),
        )
        SchopfDiagnose.melden(
            context, "benachrichtigung",
            gekoppelt = SchopfRoutenDienst.gekoppelt(), stil = stil.javaClass.simpleName, laeuft = laeuft,
        )
    }
}
