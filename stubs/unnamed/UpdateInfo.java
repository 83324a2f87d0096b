// Stand-in for the app store's in-app update library's inner parts: the store's answer to an update lookup.
package unnamed;

import android.app.PendingIntent;

public final class UpdateInfo {
    public final int updateAvailability;
    public final PendingIntent flexibleIntent;
    public int installStatus;
    public boolean flexibleFlowStarted;

    UpdateInfo(final int updateAvailability, final PendingIntent flexibleIntent) {
        this.updateAvailability = updateAvailability;
        this.flexibleIntent = flexibleIntent;
    }
}
