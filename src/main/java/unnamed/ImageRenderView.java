/*
 * View that shows the engine's frames as images read from reader; detachFromRenderer stops it
 * receiving frames.
 */
package unnamed;

import android.content.Context;
import android.media.ImageReader;
import android.view.View;

public abstract class ImageRenderView extends View {
    public ImageReader reader;

    public ImageRenderView(Context context) {
        super(context);
    }

    public abstract void detachFromRenderer();
}
