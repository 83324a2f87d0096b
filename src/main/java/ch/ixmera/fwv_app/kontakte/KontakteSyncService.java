/*
 * Holds one sync adapter per process in a static field, created under a lock in onCreate so every
 * service instance shares it, and hands its binder to the sync framework in onBind.
 */
package ch.ixmera.fwv_app.kontakte;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Objects;

/**
 * Stellt den {@link KontakteSyncAdapter} dem Sync-Framework bereit.
 */
public final class KontakteSyncService extends Service {
    private static final Object sperre = new Object();

    private static KontakteSyncAdapter adapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return adapter != null
                ? adapter.getSyncAdapterBinder()
                : null;
    }

    @Override
    public void onCreate() {
        synchronized (sperre) {
            if (adapter == null) {
                adapter = new KontakteSyncAdapter(Objects.requireNonNull(getApplicationContext()), true);
            }
        }
    }
}
