/*
 * Sets or clears the light status bar and light navigation bar appearance on an insets controller.
 */
package unnamed;

import android.view.WindowInsetsController;

/**
 * Each method passes a mask naming one appearance flag, so only that flag changes and the other
 * system-bar appearance flags stay as they were.
 */
public abstract class InsetsAppearanceHelper {
    public static void addLightStatusBars(WindowInsetsController controller) {
        // A value equal to the mask turns the flag on.
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void removeLightStatusBars(WindowInsetsController controller) {
        // A value of 0 under the mask turns the flag off.
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void addLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void removeLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
