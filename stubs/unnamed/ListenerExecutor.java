// Stand-in for the app store's in-app update library's inner parts: runs task listeners.
package unnamed;

import java.util.concurrent.Executor;

public interface ListenerExecutor extends Executor {
}
