// Stand-in for the app store's in-app update library's inner parts: the connection to the store, and the store's side of it. By default the store offers no
// update; only a test's own call (offerUpdate, finishDownload) changes that. Install requests
// that reach the store are recorded.
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class ServiceBinding {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    UpdateInfo offer = new UpdateInfo(1, null);
    public final List<String> installRequests = new ArrayList<>();

    ServiceBinding(final Context context) {
        this.context = context;
    }

    public Handler getHandler() {
        return handler;
    }

    public void offerUpdate(final PendingIntent flexibleIntent) {
        offer = new UpdateInfo(2, flexibleIntent);
    }

    /** The offered update is downloaded; the registered listeners are told. */
    public void finishDownload() {
        offer.installStatus = 11;
        context.sendBroadcast(new Intent(ListenerRegistry.ACTION)
                .putExtra(ListenerRegistry.STATUS, 11)
                .setPackage(context.getPackageName()));
    }
}
