// Stand-in for the app store's in-app update library's inner parts: the outcome of a request to the service.
package unnamed;

public final class TaskSource {
    Object result;
    Exception error;
}
