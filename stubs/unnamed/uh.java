// Stand-in for Flutter's activity base class (Flutter's engine is not served): onCreate creates
// the engine and hands it to configureFlutterEngine; the Dart side reaches it through engine.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class uh extends Activity {
    public ew0 engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new ew0();
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(ew0 flutterEngine) {
    }
}
