/*
 * Lets the window draw into the display cutout on the short edges (API 28 and above).
 */
package unnamed;

import android.view.WindowManager;

public final class WindowHelper {
    public static void applyCutoutMode(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
