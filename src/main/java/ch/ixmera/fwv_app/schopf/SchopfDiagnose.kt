package ch.ixmera.fwv_app.schopf

import android.content.Context
import android.os.Build
import android.util.Log
import ch.ixmera.fwv_app.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Diagnose-Meldungen des Schopf-Players.
 *
 * Jede Meldung wird protokolliert und an den Server gesendet; sie enthält
 * Gerät, Systemversion, App-Version, ob die Oberfläche sichtbar war, und
 * den gemeldeten Schritt.
 */
object SchopfDiagnose {

    /** Adresse des Vereinsservers; die Systemeigenschaft "verein.server" setzt eine andere. */
    internal val server: String
        get() = System.getProperty("verein.server", "https://api.verein.example")

    /** Protokolliert einen Schritt und sendet ihn im Hintergrund, sofern ein
     * [t] übergeben oder gespeichert ist. Blockiert nicht; Sendefehler werden
     * nur protokolliert. */
    fun melden(
        context: Context, schritt: String,
        gekoppelt: Boolean = false, stil: String? = null,
        fehler: Throwable? = null, t: String? = null, laeuft: Boolean? = null,
        info: String? = null,
    ) {
        val fehlerText = fehler?.let { "${it.javaClass.simpleName}: ${it.message}" }
        Log.i(
            "SchopfPlayer",
            "$schritt gekoppelt=$gekoppelt stil=$stil laeuft=$laeuft " +
                "sichtbar=${MainActivity.sichtbar}" +
                (info?.let { " $it" } ?: "") +
                (fehlerText?.let { " fehler=$it" } ?: ""),
        )
        // Without a passed or stored t, the step is only logged and never sent.
        val spielerT = t ?: context.getSharedPreferences("schopf_player", Context.MODE_PRIVATE)
            .getString("t", null) ?: return
        // Each message starts a new thread, with no queue, retry or limit on parallel sends.
        Thread { sendeDiagnose(
            spielerT, schritt, gekoppelt, stil, laeuft, info, fehlerText,
            context,
        ) }.start()
    }

    private fun sendeDiagnose(
        t: String, schritt: String, gekoppelt: Boolean,
        stil: String?, laeuft: Boolean?, info: String?, fehler: String?, context: Context,
    ) {
        try {
            // The put method of org.json removes a key whose value is null, so absent fields are
            // left out of the body.
            val inhalt = JSONObject()
                .put("t", t)
                .put("schritt", schritt)
                .put("geraet", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                .put(
                    "app",
                    runCatching {
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    }.getOrNull(),
                )
                .put("sichtbar", MainActivity.sichtbar)
                .put("gekoppelt", gekoppelt)
                .put("stil", stil)
                .put("laeuft", laeuft)
                .put("info", info)
                .put("fehler", fehler)
            posten("/kiosk/schopf/diagnose", inhalt)
        } catch (e: Exception) {
            Log.w("SchopfPlayer", "Diagnose nicht gesendet: ${e.message}")
        }
    }

    /** Sendet [inhalt] als JSON an [pfad] des Servers und liefert den HTTP-Status der Antwort. */
    internal fun posten(pfad: String, inhalt: JSONObject): Int {
        val verbindung = (URL(server + pfad).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // A stalled server can keep each thread alive for about 16 seconds: 8 to connect
            // and 8 to read.
            connectTimeout = 8_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        verbindung.outputStream.use { it.write(inhalt.toString().toByteArray(Charsets.UTF_8)) }
        // Reading the status code waits for the server's answer. The body is ignored.
        val status = verbindung.responseCode
        verbindung.disconnect()
        return status
    }
}
