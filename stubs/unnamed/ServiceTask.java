// Stand-in for the app store's in-app update library's inner parts: a request to the service: kind 1 sends the install request
// for a package to the store, kind 2 runs such a request on the connection.
package unnamed;

public final class ServiceTask implements Runnable {
    private final Object target;
    private final TaskSource source;
    private final TaskSource failure;
    private final Object argument;
    private final int kind;

    public ServiceTask(final Object target, final TaskSource source, final TaskSource failure,
            final Object argument, final int kind) {
        this.target = target;
        this.source = source;
        this.failure = failure;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 1) {
                ((UpdateService) target).connection.installRequests.add((String) argument);
                source.result = argument;
            } else {
                ((Runnable) argument).run();
            }
        } catch (final RuntimeException e) {
            failure.error = e;
        }
    }
}
