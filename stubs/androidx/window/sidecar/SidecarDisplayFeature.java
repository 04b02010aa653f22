/*
 * Stand-in for a display feature of a device vendor's sidecar window library, which is not part of
 * this project (the device supplies it at run time). getRect is the feature's rectangle in window
 * coordinates.
 */
package androidx.window.sidecar;

import android.graphics.Rect;

public final class SidecarDisplayFeature {
    private final Rect rect = new Rect();

    public Rect getRect() {
        return rect;
    }
}
