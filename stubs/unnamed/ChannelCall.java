// Stand-in for Flutter's method call: the method's name and its arguments.
package unnamed;

public final class ChannelCall {
    public final String method;
    public final Object arguments;

    public ChannelCall(final String method, final Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
