// Stand-in for the app store's in-app update library's inner parts: the context that the component is built with.
package unnamed;

import android.content.Context;

public final class ContextModule {
    final Context context;

    public ContextModule(final Context context) {
        this.context = context;
    }
}
