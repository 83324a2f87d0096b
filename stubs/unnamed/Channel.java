// Stand-in for Flutter's method channel: a named channel on the messenger.
package unnamed;

public final class Channel {
    private final BinaryMessenger messenger;
    private final String name;

    public Channel(final BinaryMessenger messenger, final String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of the calls that the Dart side sends. */
    public void setMethodCallHandler(final ChannelCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(final String method, final Object arguments, final ChannelResult result) {
        messenger.toDart(name, new ChannelCall(method, arguments), result);
    }
}
