// Stand-in for the app store's in-app update library's inner parts: keeps the install state listeners; while there are any, the
// store's state changes reach them.
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class ListenerRegistry {
    static final String ACTION = "unnamed.INSTALL_STATUS";
    static final String STATUS = "install.status";

    public final PlayCoreLogger logger = new PlayCoreLogger("AppUpdateListenerRegistry");
    public final Set<InstallStateListener> listeners = new HashSet<>();
    private final Context context;
    private BroadcastReceiver receiver;

    ListenerRegistry(final Context context) {
        this.context = context;
    }

    /** Listens to the store while there are listeners, and stops when there are none. */
    public void refresh() {
        if (!listeners.isEmpty() && receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context c, final Intent intent) {
                    final InstallStateImpl state = new InstallStateImpl(intent.getIntExtra(STATUS, 0));
                    for (final InstallStateListener listener : new ArrayList<>(listeners)) {
                        listener.onStateUpdate(state);
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else if (listeners.isEmpty() && receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
