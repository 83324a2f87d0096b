/*
 * Connects a Dart channel to the Play in-app update manager for the flexible flow. The constructor
 * fetches the process-wide update component and its manager. "pruefen" and "laden" each request
 * fresh update info and answer from listeners on the main thread. "laden" also registers one
 * install-state listener, which pushes "geladen" back to Dart through the same channel when the
 * download finishes, until beenden removes it. "abschliessen" posts a complete-update request
 * straight to the manager's service connection, while "quelle" and "geraet" answer synchronously
 * from package manager and build data.
 */
package ch.ixmera.fwv_app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import unnamed.Channel;
import unnamed.ChannelCall;
import unnamed.ChannelCallHandler;
import unnamed.ChannelResult;
import unnamed.ContextModule;
import unnamed.InstallStateImpl;
import unnamed.InstallStateListener;
import unnamed.ListenerExecutor;
import unnamed.ListenerExecutors;
import unnamed.ListenerRegistry;
import unnamed.PlayCoreLogger;
import unnamed.ServiceBinding;
import unnamed.ServiceTask;
import unnamed.TaskResults;
import unnamed.TaskSource;
import unnamed.UpdateComponent;
import unnamed.UpdateComponentHolder;
import unnamed.UpdateInfo;
import unnamed.UpdateInstallException;
import unnamed.UpdateManager;
import unnamed.UpdateManagerImpl;
import unnamed.UpdateService;
import unnamed.UpdateTask;

/**
 * Kanal fuer In-App-Updates ueber Google Play Core im flexiblen Ablauf: Installationsquelle und
 * Geraet abfragen, nach einem Update suchen, den Download starten und das geladene Update
 * installieren.
 */
public final class AppUpdateKanal implements ChannelCallHandler {

    public static final String KANAL = "ch.ixmera.members/update";

    private static final String PLAY = "com.android.vending";

    /** Anfragecode fuer den Update-Dialog. */
    private static final int ANFRAGE_CODE = 4712;

    private final Activity activity;
    /**
     * Channel used for calls back into Dart, here only "geladen".
     */
    private final Channel kanal;

    private final UpdateManager manager;

    /**
     * Non-null while a listener is registered; it keeps the same instance from registering twice.
     */
    private InstallStateListener lauscher;

    public AppUpdateKanal(final Activity activity, final Channel kanal) {
        this.activity = activity;
        this.kanal = kanal;

        // Eine gemeinsame Update-Komponente je Prozess, beim ersten Zugriff angelegt
        final UpdateComponent komponente;
        // Locking the holder class stops two concurrent constructions from creating two
        // components; later instances reuse the first one.
        synchronized (UpdateComponentHolder.class) {
            if (UpdateComponentHolder.instance == null) {
                final Context appContext = activity.getApplicationContext();
                UpdateComponentHolder.instance = new UpdateComponent(
                        new ContextModule(appContext != null ? appContext : activity));
            }
            komponente = UpdateComponentHolder.instance;
        }
        this.manager = (UpdateManager) komponente.managerProvider.get();
    }

    @Override
    public void onMethodCall(final ChannelCall call, final ChannelResult result) {
        switch (call.method) {
            // Wo kommt diese App her?
            case "quelle" -> result.success(
                    Intrinsics.areEqual(installiertVon(), PLAY) ? "play" : "andere");

            case "geraet" -> result.success(MapsKt.mapOf(new Pair[]{
                    new Pair("modell", kuerzen(Build.MANUFACTURER + " " + Build.MODEL)),
                    new Pair("android", Build.VERSION.RELEASE),
                    new Pair("sdk", Build.VERSION.SDK_INT)}));

            case "pruefen" -> {
                final UpdateTask aufgabe = ((UpdateManagerImpl) manager).getUpdateInfo();
                final ListenerExecutor ausfuehrer = ListenerExecutors.MAIN_THREAD;
                aufgabe.addOnSuccessListener(ausfuehrer, ergebnis -> {
                    final UpdateInfo info = (UpdateInfo) ergebnis;
                    // 2 is the availability that laden treats as update available; a missing
                    // flexibleIntent means the flexible flow cannot be offered, so both conditions
                    // are required.
                    final boolean verfuegbar = info.updateAvailability == 2 && info.flexibleIntent != null;
                    final boolean geladen = info.installStatus == 11;
                    result.success(MapsKt.mapOf(new Pair[]{
                            new Pair("verfuegbar", verfuegbar),
                            new Pair("geladen", geladen)}));
                });
                // A failed lookup is answered as a normal result with both flags false, never as a
                // channel error.
                aufgabe.addOnFailureListener(ausfuehrer, fehler -> result.success(MapsKt.mapOf(new Pair[]{
                        new Pair("verfuegbar", false),
                        new Pair("geladen", false)})));
            }

            case "laden" -> laden(result);

            // Installiert das fertig geladene Update
            case "abschliessen" -> {
                final UpdateManagerImpl impl = (UpdateManagerImpl) manager;
                final UpdateService dienst = impl.service;
                final String packageName = impl.context.getPackageName();
                final ServiceBinding verbindung = dienst.connection;
                // Without a bound service connection the request is not sent; Dart is still
                // answered with null below.
                if (verbindung == null) {
                    if (Log.isLoggable("PlayCore", Log.ERROR)) {
                        Log.e("PlayCore", PlayCoreLogger.format(UpdateService.LOGGER.tag, "onError(%d)", -9));
                    }
                    TaskResults.forException(new UpdateInstallException(-9));
                } else {
                    UpdateService.LOGGER.info("completeUpdate(%s)", packageName);
                    final TaskSource quelle = new TaskSource();
                    // Wraps the complete-update call for this package; the outer task posts it on
                    // the connection's handler.
                    final ServiceTask aufruf = new ServiceTask(dienst, quelle, quelle, packageName, 1);
                    verbindung.getHandler().post(new ServiceTask(verbindung, quelle, quelle, aufruf, 2));
                }
                // Answered immediately; the outcome of the install request is not awaited.
                result.success(null);
            }

            default -> result.notImplemented();
        }
    }

    /** Paketname des Stores, aus dem diese App installiert wurde, oder {@code null}. */
    private String installiertVon() {
        try {
            final PackageManager pm = activity.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 the install source info is used; it throws for an unknown package,
                // and the catch turns that into null.
                return pm.getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(activity.getPackageName());
        } catch (final Exception ignoriert) {
            return null;
        }
    }

    /**
     * Zeigt den flexiblen Update-Dialog, wenn ein Update verfuegbar ist, und meldet, ob er
     * gestartet wurde.
     */
    private void laden(final ChannelResult result) {
        final UpdateTask aufgabe = ((UpdateManagerImpl) manager).getUpdateInfo();
        final ListenerExecutor ausfuehrer = ListenerExecutors.MAIN_THREAD;
        aufgabe.addOnSuccessListener(ausfuehrer, ergebnis -> {
            final UpdateInfo info = (UpdateInfo) ergebnis;
            // Any other availability answers false without registering a listener.
            if (info.updateAvailability != 2) {
                result.success(Boolean.FALSE);
                return;
            }
            // The listener is registered before the dialog opens, so the end of the download is
            // reported without Dart having to poll.
            beobachten();
            boolean gestartet = false;
            if (activity != null) {
                final PendingIntent intent = info.flexibleIntent;
                if (intent != null && !info.flexibleFlowStarted) {
                    gestartet = true;
                    // Marked before the launch so the same info is not used to open the dialog
                    // twice.
                    info.flexibleFlowStarted = true;
                    try {
                        activity.startIntentSenderForResult(
                                intent.getIntentSender(), ANFRAGE_CODE, null, 0, 0, 0, null);
                    } catch (final IntentSender.SendIntentException e) {
                        // The dialog did not open, so Dart is answered false below.
                        gestartet = false;
                    }
                }
            }
            // Also false when the activity or intent is missing or the flow was already started.
            result.success(gestartet);
        });
        // A failed lookup is reported as false.
        aufgabe.addOnFailureListener(ausfuehrer, fehler -> result.success(Boolean.FALSE));
    }

    /** Meldet dem Kanal "geladen", sobald der Download abgeschlossen ist (Status 11). */
    private void beobachten() {
        // Only one listener per instance; repeated laden calls reuse it.
        if (lauscher != null) return;
        final InstallStateListener neuerLauscher = zustand -> {
            if (((InstallStateImpl) zustand).installStatus == 11) {
                // runOnUiThread moves the channel call onto the UI thread, whatever thread the
                // listener is called on.
                activity.runOnUiThread(() -> kanal.invokeMethod("geladen", null, null));
            }
        };
        lauscher = neuerLauscher;
        final UpdateManagerImpl impl = (UpdateManagerImpl) manager;
        // Lock order is manager, then registry, the same as in beenden, so registering and
        // unregistering cannot deadlock each other.
        synchronized (impl) {
            final ListenerRegistry registry = impl.listenerRegistry;
            synchronized (registry) {
                registry.logger.info("registerListener");
                registry.listeners.add(neuerLauscher);
                registry.refresh();
            }
        }
    }

    /** Meldet den Zustands-Lauscher wieder ab. */
    public void beenden() {
        final InstallStateListener aktuell = lauscher;
        if (aktuell != null) {
            final UpdateManagerImpl impl = (UpdateManagerImpl) manager;
            synchronized (impl) {
                final ListenerRegistry registry = impl.listenerRegistry;
                synchronized (registry) {
                    registry.logger.info("unregisterListener");
                    registry.listeners.remove(aktuell);
                    registry.refresh();
                }
            }
        }
        // Cleared even when nothing was registered, so a later laden registers afresh.
        lauscher = null;
    }

    /** Entfernt Leerraum (auch geschuetzte Leerzeichen) an Anfang und Ende. */
    private static String kuerzen(final String text) {
        int anfang = 0;
        int ende = text.length() - 1;
        while (anfang <= ende && istLeerraum(text.charAt(anfang))) anfang++;
        while (ende >= anfang && istLeerraum(text.charAt(ende))) ende--;
        return text.substring(anfang, ende + 1);
    }

    private static boolean istLeerraum(final char zeichen) {
        // isWhitespace excludes no-break spaces, which isSpaceChar covers, so together they trim
        // both kinds.
        return Character.isWhitespace(zeichen) || Character.isSpaceChar(zeichen);
    }
}
