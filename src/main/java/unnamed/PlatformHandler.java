/*
 * Callback interface taking a Block on start and again when attached with context.
 */
package unnamed;

import android.content.Context;

public interface PlatformHandler {
    void onStart(Block block);

    void onAttached(Context context, ComponentContext componentContext, Block block);
}
