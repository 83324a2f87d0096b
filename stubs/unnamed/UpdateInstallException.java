// Stand-in for the app store's in-app update library's inner parts: the error of a failed update request.
package unnamed;

public final class UpdateInstallException extends Exception {
    public UpdateInstallException(final int errorCode) {
        super("Install Error(" + errorCode + ")");
    }
}
