// Stand-in for the app store's in-app update library's inner parts: the executors for task listeners.
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class ListenerExecutors {
    /** Posts each listener to the main looper. */
    public static final ListenerExecutor MAIN_THREAD =
            command -> new Handler(Looper.getMainLooper()).post(command);

    private ListenerExecutors() {
    }
}
