// Stand-in for the app store's in-app update library's inner parts: the store's update service; it has a connection only while the store is installed.
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public final class UpdateService {
    public static final PlayCoreLogger LOGGER = new PlayCoreLogger("AppUpdateService");
    static final String STORE = "com.android.vending";

    public final ServiceBinding connection;

    UpdateService(final Context context) {
        ServiceBinding binding;
        try {
            context.getPackageManager().getPackageInfo(STORE, 0);
            binding = new ServiceBinding(context);
        } catch (final PackageManager.NameNotFoundException e) {
            binding = null;
        }
        connection = binding;
    }
}
