// Stand-in for the app store's in-app update library (not served): takes the install state's changes.
package unnamed;

public interface InstallStateListener {
    void onStateUpdate(Object state);
}
