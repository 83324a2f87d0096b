// Stand-in for the app store's in-app update library's inner parts: the install state.
package unnamed;

public final class InstallStateImpl {
    public final int installStatus;

    InstallStateImpl(final int installStatus) {
        this.installStatus = installStatus;
    }
}
