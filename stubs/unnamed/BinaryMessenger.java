// Stand-in for Flutter's binary messenger: keeps the app's handler of each channel and the Dart
// side's; a call from the Dart side reaches the app's handler, a call from the app the Dart side's.
// A call to a channel without handler fails, as on the Dart side.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, ChannelCallHandler> app = new HashMap<>();
    private final Map<String, ChannelCallHandler> dart = new HashMap<>();

    void setHandler(final String channel, final ChannelCallHandler handler) {
        app.put(channel, handler);
    }

    /** The Dart side sends a call; the answer reaches result. */
    public void send(final String channel, final ChannelCall call, final ChannelResult result) {
        final ChannelCallHandler handler = app.get(channel);
        if (handler == null) {
            result.error("MissingPluginException", "No implementation found for method " + call.method
                    + " on channel " + channel, null);
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** The Dart side takes the calls that the app sends on this channel. */
    public void setDartHandler(final String channel, final ChannelCallHandler handler) {
        dart.put(channel, handler);
    }

    void toDart(final String channel, final ChannelCall call, final ChannelResult result) {
        final ChannelCallHandler handler = dart.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }
}
