/*
 * Drives the 'update' channel. Tests install the store package, offer an update and finish a
 * download through the ServiceBinding the update manager uses. They then check what 'quelle',
 * 'geraet', 'pruefen', 'laden' and 'abschliessen' answer and which method names reach the Dart
 * side.
 */
package ch.ixmera.fwv_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ServiceBinding;
import unnamed.UpdateComponentHolder;
import unnamed.UpdateManagerImpl;

public class AppUpdateTest extends AppTest {
    /**
     * What pruefen answers when no update is offered and none is downloaded.
     */
    private static final Map<String, Boolean> NICHTS = Map.of("verfuegbar", false, "geladen", false);

    /**
     * Only usable after starten, once the activity has filled UpdateComponentHolder.
     */
    private ServiceBinding store() {
        return ((UpdateManagerImpl) UpdateComponentHolder.instance.managerProvider.get()).service.connection;
    }

    private void storeInstallieren() {
        final PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    /**
     * Replaces the Dart handler of the update channel and records each method the app calls on it.
     */
    private List<String> anDart(final MainActivity activity) {
        final List<String> empfangen = new ArrayList<>();
        activity.engine.dartExecutor.binaryMessenger.setDartHandler("ch.ixmera.members/update", (call, result) -> empfangen.add(call.method));
        return empfangen;
    }

    @Test
    public void quelleNamesThePlayStoreAndGeraetTheTrimmedModel() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "");
        // The trailing no-break space must be trimmed from the model; the expected sdk 35 is the
        // level this test runs on.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "X1\u00a0");
        final MainActivity activity = starten();
        // Without install-source info the answer is 'andere'; with the Play Store package as
        // installer it is 'play'.
        assertEquals("andere", DartSeite.aufrufen(activity, "update", "quelle", null));
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("play", DartSeite.aufrufen(activity, "update", "quelle", null));
        assertEquals(Map.of("modell", "X1", "android", Build.VERSION.RELEASE, "sdk", 35),
                DartSeite.aufrufen(activity, "update", "geraet", null));
    }

    @Test
    public void withoutTheStoreNothingIsOfferedAndAbschliessenAnswersAtOnce() {
        final MainActivity activity = starten();
        // Without the store package, pruefen reports nothing, laden is false and abschliessen
        // answers null at once.
        assertEquals(NICHTS, DartSeite.aufrufen(activity, "update", "pruefen", null));
        assertEquals(false, DartSeite.aufrufen(activity, "update", "laden", null));
        assertNull(DartSeite.aufrufen(activity, "update", "abschliessen", null));
    }

    @Test
    public void ladenOpensTheStoreDialogOnceAndTheFinishedDownloadReachesDart() {
        storeInstallieren();
        final MainActivity activity = starten();
        final List<String> empfangen = anDart(activity);
        assertEquals(NICHTS, DartSeite.aufrufen(activity, "update", "pruefen", null));
        assertEquals(false, DartSeite.aufrufen(activity, "update", "laden", null));

        final PendingIntent dialog = PendingIntent.getActivity(app, 0, new Intent("store"), PendingIntent.FLAG_IMMUTABLE);
        store().offerUpdate(dialog);
        // If starting the store dialog throws, laden answers false instead of failing.
        shadowOf(activity).setThrowIntentSenderException(true);
        assertEquals(false, DartSeite.aufrufen(activity, "update", "laden", null));
        shadowOf(activity).setThrowIntentSenderException(false);

        store().offerUpdate(dialog);
        assertEquals(Map.of("verfuegbar", true, "geladen", false), DartSeite.aufrufen(activity, "update", "pruefen", null));
        // laden opens the dialog for result with request code 4712; a second laden for the same
        // offer is false.
        assertEquals(true, DartSeite.aufrufen(activity, "update", "laden", null));
        assertEquals(4712, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals(false, DartSeite.aufrufen(activity, "update", "laden", null));

        // The finished download reaches Dart asynchronously, so warten spins the looper until
        // 'geladen' has arrived; pruefen then reports the update as loaded.
        store().finishDownload();
        DartSeite.warten(() -> !empfangen.isEmpty());
        assertEquals(List.of("geladen"), empfangen);
        assertEquals(Map.of("verfuegbar", true, "geladen", true), DartSeite.aufrufen(activity, "update", "pruefen", null));

        assertNull(DartSeite.aufrufen(activity, "update", "abschliessen", null));
        // abschliessen makes the store install this package exactly once.
        assertEquals(List.of(app.getPackageName()), store().installRequests);
    }

    @Test
    public void afterDestroyAFinishedDownloadNoLongerReachesTheChannel() {
        storeInstallieren();
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create().start().resume();
        final List<String> empfangen = anDart(controller.get());
        store().offerUpdate(PendingIntent.getActivity(app, 0, new Intent("store"), PendingIntent.FLAG_IMMUTABLE));
        assertEquals(true, DartSeite.aufrufen(controller.get(), "update", "laden", null));

        // After destroy the finished download must reach no handler; idling the looper runs
        // anything still posted before the check.
        controller.pause().stop().destroy();
        store().finishDownload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), empfangen);
    }
}
