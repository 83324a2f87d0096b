// Stand-in for the app store's in-app update library's inner parts: the update manager's type.
package unnamed;

public interface UpdateManager {
}
