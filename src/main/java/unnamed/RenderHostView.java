/*
 * The view that holds the engine's render surface; imageView is the image overlay shown over it
 * while platform views are on screen, null when there is none.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class RenderHostView extends FrameLayout {
    public View renderSurface;
    public ImageRenderView imageView;

    public RenderHostView(Context context) {
        super(context);
    }
}
