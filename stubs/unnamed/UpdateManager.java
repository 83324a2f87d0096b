// Stand-in for the app store's in-app update library (not served): the update manager's type.
package unnamed;

public interface UpdateManager {
}
