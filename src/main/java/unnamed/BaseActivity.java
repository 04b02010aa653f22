/*
 * The host activity of the UI engine, less the engine itself: on create it attaches the engine
 * bridge, builds the messenger that the method channels share and lets the subclass register its
 * channels on it.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterJNI;

public abstract class BaseActivity extends Activity {
    public FlutterJNI flutterJNI;
    public BinaryMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.flutterJNI = new FlutterJNI();
        this.messenger = new BinaryMessenger(this.flutterJNI);
        configureChannels(this.messenger);
    }

    /** Registers the activity's method channels on the messenger. */
    public abstract void configureChannels(BinaryMessenger messenger);
}
