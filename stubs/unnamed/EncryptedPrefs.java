// Stand-in for the keystore-backed encrypted preferences library (not served; the device
// keystore is not rebuilt): create hands back the app's SharedPreferences of the given name,
// unencrypted.
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class EncryptedPrefs {
    private EncryptedPrefs() {
    }

    public static SharedPreferences create(final Context context, final String name, final MasterKey key,
            final KeyEncryptionScheme keyScheme, final ValueEncryptionScheme valueScheme) {
        // The key and both schemes are ignored.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
