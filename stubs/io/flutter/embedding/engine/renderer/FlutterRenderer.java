/*
 * Stand-in for the UI engine's renderer; the engine is not part of this project.
 * removeDisplayListener takes a display listener off the renderer; the stand-in keeps no
 * listeners, so there is nothing to take off.
 */
package io.flutter.embedding.engine.renderer;

import unnamed.UiDisplayListener;

public class FlutterRenderer {
    public void removeDisplayListener(UiDisplayListener listener) {
    }
}
