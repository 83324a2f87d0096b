// Stand-in for the app store's in-app update library's inner parts: holds the one update component of the process.
package unnamed;

public final class UpdateComponentHolder {
    public static UpdateComponent instance;

    private UpdateComponentHolder() {
    }
}
