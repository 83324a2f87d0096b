// Stand-in for the app store's in-app update library's inner parts: its logger.
package unnamed;

import android.util.Log;

import java.util.Locale;

public final class PlayCoreLogger {
    public final String tag;

    public PlayCoreLogger(final String tag) {
        this.tag = tag;
    }

    public static String format(final String tag, final String format, final Object... args) {
        return tag + " : " + String.format(Locale.US, format, args);
    }

    public void info(final String format, final Object... args) {
        if (Log.isLoggable("PlayCore", Log.INFO)) {
            Log.i("PlayCore", format(tag, format, args));
        }
    }
}
