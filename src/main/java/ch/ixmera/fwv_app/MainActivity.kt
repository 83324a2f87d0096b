/*
 * Connects three named method channels on the Flutter engine to their native handlers. It keeps
 * the contacts and update handlers in fields so later lifecycle callbacks can reach them. The
 * companion flag records whether the screen is in the foreground, and diagnostic reports read it.
 * On Android 11 and later, the route search starts on resume and stops on pause.
 */
package ch.ixmera.fwv_app

import android.content.Context
import android.os.Build
import ch.ixmera.fwv_app.kontakte.KontakteKanal
import ch.ixmera.fwv_app.schopf.SchopfDiagnose
import ch.ixmera.fwv_app.schopf.SchopfPlayer
import ch.ixmera.fwv_app.schopf.SchopfRoutenDienst
import unnamed.Channel
import unnamed.FlutterActivity
import unnamed.FlutterEngine

class MainActivity : FlutterActivity() {
    // Für onRequestPermissionsResult.
    private var kontakte: KontakteKanal? = null

    // Wird in onDestroy beendet.
    private var update: AppUpdateKanal? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Gespeicherte Callback-Handles von Firebase Messaging entfernen.
        getSharedPreferences("io.flutter.firebase.messaging.callback", Context.MODE_PRIVATE).edit()
            .remove("callback_handle")
            .remove("user_callback_handle")
            .apply()

        Channel(flutterEngine.dartExecutor.binaryMessenger, "ch.ixmera.members/altdaten")
            .setMethodCallHandler(AltdatenUebernahme(applicationContext))

        // Until the engine is configured this stays null, so permission results go straight to the
        // superclass.
        kontakte = KontakteKanal(this).also { kanal ->
            Channel(flutterEngine.dartExecutor.binaryMessenger, "ch.ixmera.members/kontakte")
                .setMethodCallHandler(kanal)
        }
        val channel = Channel(flutterEngine.dartExecutor.binaryMessenger, "ch.ixmera.members/update")
        val updateKanal = AppUpdateKanal(this, channel)
        update = updateKanal
        channel.setMethodCallHandler(updateKanal)
    }

    override fun onDestroy() {
        // update is null if the engine was never configured; the safe call then skips cleanup.
        update?.beenden()
        super.onDestroy()
    }

    // Berechtigungsergebnis zuerst dem Kontakte-Kanal anbieten.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // A null channel or a false result both fall through to the default handling.
        if (kontakte?.berechtigungErhalten(requestCode, grantResults) == true) return
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Set before the search starts, so the diagnostic message sent below reports the screen as
        // visible.
        sichtbar = true
        // Ab Android 11 bei aktivem Schopf-Player die Suche starten.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SchopfPlayer.aktiv(this)) {
            // Failures are reported instead of thrown, so onResume still finishes.
            try {
                SchopfRoutenDienst.suchen(applicationContext)
                SchopfDiagnose.melden(applicationContext, "suche-beim-oeffnen")
            } catch (e: Exception) {
                SchopfDiagnose.melden(applicationContext, "fehler-suche-beim-oeffnen", fehler = e)
            }
        }
    }

    override fun onPause() {
        sichtbar = false
        // Suche beim Verlassen der Oberfläche beenden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Runs whether or not the player is active, unlike the start in onResume.
            SchopfRoutenDienst.sucheBeenden(applicationContext)
        }
        super.onPause()
    }

    companion object {
        // true, solange die Activity zwischen onResume und onPause steht.
        @Volatile
        var sichtbar: Boolean = false
            /**
             * The private setter means only this activity's lifecycle changes the flag.
             */
            private set
    }
}
