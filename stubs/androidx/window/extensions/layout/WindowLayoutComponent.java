/*
 * Stand-in for the window-layout component of a device vendor's window extensions library, which is
 * not part of this project (the device supplies it at run time): listeners are added for a context
 * and removed again.
 */
package androidx.window.extensions.layout;

import android.content.Context;

import java.util.function.Consumer;

public interface WindowLayoutComponent {
    void addWindowLayoutInfoListener(Context context, Consumer<WindowLayoutInfo> consumer);

    void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer);
}
