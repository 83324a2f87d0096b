// Stand-in for the app store's in-app update library's inner parts: a finished task; its listeners run on the given executor.
package unnamed;

public final class UpdateTask {
    public interface OnSuccess {
        void onSuccess(Object result);
    }

    public interface OnFailure {
        void onFailure(Exception error);
    }

    private final Object result;
    private final Exception error;

    /**
     * Tasks here are complete when built, so listeners run at once; the library's tasks may still
     * be pending.
     */
    UpdateTask(final Object result, final Exception error) {
        this.result = result;
        this.error = error;
    }

    public UpdateTask addOnSuccessListener(final ListenerExecutor executor, final OnSuccess listener) {
        if (error == null) executor.execute(() -> listener.onSuccess(result));
        return this;
    }

    public UpdateTask addOnFailureListener(final ListenerExecutor executor, final OnFailure listener) {
        if (error != null) executor.execute(() -> listener.onFailure(error));
        return this;
    }
}
