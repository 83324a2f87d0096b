package ch.ixmera.fwv_app.schopf

import android.content.Context
import android.media.MediaRoute2Info
import android.media.MediaRoute2ProviderService
import android.media.MediaRouter2
import android.media.RouteDiscoveryPreference
import android.media.RoutingSessionInfo
import android.os.Bundle

/**
 * Meldet den Laptop im Vereinslokal als eigene Medienroute. Eine Sitzung wird nur von
 * der App selbst gemeldet; Anfragen des Systems (Auswahl, Übergabe, Lautstärke) werden
 * mit einer Absage beantwortet.
 */
class SchopfRoutenDienst : MediaRoute2ProviderService() {

	override fun onCreate() {
		super.onCreate()
		// Lets the companion code, such as gekoppelt() and the app's own session calls, reach the
		// running instance.
		laufend = this
		SchopfDiagnose.melden(applicationContext, "dienst-gestartet")
		notifyRoutes(listOf(route()))
		// Spielt der Player schon, die Sitzung gleich melden und neu zeichnen.
		if (SchopfPlayer.aktiv(this)) {
			sitzungStarten()
			SchopfPlayer.neuZeichnen(applicationContext)
		}
	}

	override fun onDestroy() {
		SchopfDiagnose.melden(applicationContext, "dienst-beendet")
		// Cleared only while it still points at this instance, so a newer instance that has
		// already taken its place is kept.
		if (laufend === this) laufend = null
		super.onDestroy()
	}

	override fun onDiscoveryPreferenceChanged(pref: RouteDiscoveryPreference) {
		notifyRoutes(listOf(route()))
	}

	override fun onCreateSession(
		requestId: Long,
		packageName: String,
		routeId: String,
		sessionHints: Bundle?
	) {
		SchopfDiagnose.melden(applicationContext, "geraet-gewaehlt", info = "von=$packageName")
		// Refused on purpose: sessions are only reported by the app through sitzungStarten().
		notifyRequestFailed(requestId, REASON_ROUTE_NOT_AVAILABLE)
	}

	override fun onReleaseSession(requestId: Long, sessionId: String) {
		SchopfDiagnose.melden(applicationContext, "sitzung-vom-system-beendet")
		notifySessionReleased(sessionId)
	}

	override fun onTransferToRoute(requestId: Long, sessionId: String, routeId: String) {
		notifyRequestFailed(requestId, REASON_INVALID_COMMAND)
	}

	override fun onSelectRoute(requestId: Long, packageName: String, routeId: String) {
		notifyRequestFailed(requestId, REASON_INVALID_COMMAND)
	}

	override fun onDeselectRoute(requestId: Long, packageName: String, routeId: String) {
		notifyRequestFailed(requestId, REASON_INVALID_COMMAND)
	}

	override fun onSetRouteVolume(requestId: Long, routeId: String, volume: Int) {
		notifyRequestFailed(requestId, REASON_INVALID_COMMAND)
	}

	override fun onSetSessionVolume(requestId: Long, sessionId: String, volume: Int) {
		notifyRequestFailed(requestId, REASON_INVALID_COMMAND)
	}

	private fun route(): MediaRoute2Info =
		MediaRoute2Info.Builder(ROUTE, "Roter Schopf")
			.addFeature(MERKMAL)
			.addFeature(MediaRoute2Info.FEATURE_REMOTE_PLAYBACK)
			.setDescription("Laptop im Vereinslokal")
			.setVolumeHandling(MediaRoute2Info.PLAYBACK_VOLUME_FIXED)
			.setConnectionState(MediaRoute2Info.CONNECTION_STATE_CONNECTED)
			.build()

	/**
	 * Meldet die Sitzung auf der eigenen Route, sofern sie noch nicht besteht.
	 */
	fun sitzungStarten() {
		// Keeps at most one session under SITZUNG, so repeated calls report nothing new.
		if (getSessionInfo(SITZUNG) != null) return
		SchopfDiagnose.melden(applicationContext, "sitzung-gemeldet", gekoppelt = true)
		// Request id 0 because this session answers no system request.
		notifySessionCreated(
			0,
			RoutingSessionInfo.Builder(SITZUNG, packageName)
				.addSelectedRoute(ROUTE)
				.setName("Roter Schopf")
				.setVolumeHandling(MediaRoute2Info.PLAYBACK_VOLUME_FIXED)
				.build()
		)
	}

	fun sitzungBeenden() {
		if (getSessionInfo(SITZUNG) == null) return
		SchopfDiagnose.melden(applicationContext, "sitzung-beendet")
		notifySessionReleased(SITZUNG)
	}

	companion object {
		const val ROUTE = "roter-schopf"
		const val SITZUNG = "roter-schopf-sitzung"

		const val MERKMAL = "ch.ixmera.fwv_app.ROTER_SCHOPF"

		@Volatile
		var laufend: SchopfRoutenDienst? = null
			private set
		private var suche: MediaRouter2.RouteCallback? = null

		fun gekoppelt() = laufend?.getSessionInfo(SITZUNG) != null

		/**
		 * Registriert eine eigene Suche nach Routen mit unserem Merkmal.
		 */
		fun suchen(context: Context) {
			// Registers only once; further calls do nothing until sucheBeenden().
			if (suche != null) return
			// The callback is empty; the registration with a preference for MERKMAL is what asks
			// for such routes. The false turns off active scanning.
			val rückruf = object : MediaRouter2.RouteCallback() {}
			val router = MediaRouter2.getInstance(context)
			router.registerRouteCallback(
				context.mainExecutor,
				rückruf,
				RouteDiscoveryPreference.Builder(listOf(MERKMAL), false).build()
			)
			suche = rückruf
		}

		fun sucheBeenden(context: Context) {
			// Does nothing when no search is registered.
			suche?.let { MediaRouter2.getInstance(context).unregisterRouteCallback(it) }
			suche = null
		}
	}
}
