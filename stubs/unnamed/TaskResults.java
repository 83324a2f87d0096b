// Stand-in for the app store's in-app update library's inner parts: makes finished tasks.
package unnamed;

public final class TaskResults {
    private TaskResults() {
    }

    public static UpdateTask forException(final Exception error) {
        return new UpdateTask(null, error);
    }
}
