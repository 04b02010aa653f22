/*
 * Applies a light-bar look to a window in two ways at once. It sets or clears a bit in the decor
 * view's legacy system UI visibility flags, and it passes the same request to
 * InsetsAppearanceHelper with the window's insets controller. Both setters work the same way: the
 * legacy flag is touched only when the window is non-null, but the helper call always runs with
 * the controller captured in the constructor.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class LegacyInsetsController extends AndroidUtils {

    public final WindowInsetsController insetsController;

    public final Window window;

    public LegacyInsetsController(Window window) {
        // The controller is read from the window here, so the window must be non-null at
        // construction, even though the setters null-check it later.
        this.insetsController = window.getInsetsController();
        this.window = window;
    }

    // Toggles View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR (0x10) and the matching insets appearance.
    @Override
    public final void setLightNavigationBars(boolean isLight) {
        if (isLight) {
            Window window = this.window;
            if (window != null) {
                View decorView = window.getDecorView();
                // OR-ing in the bit keeps every other visibility flag already set on the decor
                // view.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            InsetsAppearanceHelper.addLightNavigationBars(this.insetsController);
            return;
        }
        Window window = this.window;
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        InsetsAppearanceHelper.removeLightNavigationBars(this.insetsController);
    }

    // Toggles View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (0x2000) and the matching insets appearance.
    @Override
    public final void setLightStatusBars(boolean isLight) {
        if (isLight) {
            Window window = this.window;
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            InsetsAppearanceHelper.addLightStatusBars(this.insetsController);
            return;
        }
        Window window = this.window;
        if (window != null) {
            View decorView = window.getDecorView();
            // ANDing with the complement clears only the 0x2000 bit and leaves every other
            // visibility flag unchanged.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        InsetsAppearanceHelper.removeLightStatusBars(this.insetsController);
    }
}
