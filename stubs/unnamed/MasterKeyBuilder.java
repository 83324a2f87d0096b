// Stand-in for the encrypted preferences library's master key builder (see EncryptedPrefs).
package unnamed;

import android.content.Context;

public final class MasterKeyBuilder {
    public MasterKeyBuilder(final Context context, final int flags) {
    }

    public MasterKeyBuilder setKeyScheme(final KeyScheme scheme) {
        return this;
    }

    public MasterKey build() {
        // build makes no keystore key here.
        return new MasterKey();
    }
}
