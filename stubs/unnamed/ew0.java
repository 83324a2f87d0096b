// Stand-in for Flutter's engine: c is its Dart executor, whose h0 is the binary messenger.
package unnamed;

public final class ew0 {
    public final Executor c = new Executor();

    public static final class Executor {
        public final g41 h0 = new g41();
    }
}
