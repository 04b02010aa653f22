/*
 * The view that shows the UI engine's screens: textInputPlugin is the engine's text input and
 * getBinaryMessenger the messenger of its channels.
 */
package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class FlutterViewHost extends FrameLayout implements FlutterEngineHost {
    public io.flutter.plugin.editing.TextInputPlugin textInputPlugin;

    public FlutterViewHost(Context context) {
        super(context);
    }

    public abstract BinaryMessenger getBinaryMessenger();
}
