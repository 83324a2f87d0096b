// Stand-in for the app store's in-app update library's inner parts: the update manager: looks up the store's update info over the service.
package unnamed;

import android.content.Context;

public final class UpdateManagerImpl implements UpdateManager {
    public final Context context;
    public final UpdateService service;
    public final ListenerRegistry listenerRegistry;

    UpdateManagerImpl(final Context context) {
        this.context = context;
        this.service = new UpdateService(context);
        this.listenerRegistry = new ListenerRegistry(context);
    }

    /** Fails without a connection to the store. */
    public UpdateTask getUpdateInfo() {
        final ServiceBinding connection = service.connection;
        if (connection == null) {
            return TaskResults.forException(new UpdateInstallException(-9));
        }
        // Answers at once from the binding's offer, where the library asks the store's service
        // asynchronously.
        return new UpdateTask(connection.offer, null);
    }
}
