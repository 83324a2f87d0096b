// Stand-in for the app store's in-app update library's inner parts: takes the install state's changes.
package unnamed;

public interface InstallStateListener {
    void onStateUpdate(Object state);
}
