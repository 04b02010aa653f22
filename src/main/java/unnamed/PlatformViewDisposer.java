/*
 * On dispose, it takes itself off the renderer's display listeners and runs the completion
 * callback. It then takes down the host's ImageRenderView overlay, unless the host's render
 * surface is an ImageRenderView.
 */
package unnamed;

public final class PlatformViewDisposer implements UiDisplayListener {
    public final RenderHostView container;
    public final io.flutter.embedding.engine.renderer.FlutterRenderer renderer;
    public final DoneCallback onDisposed;

    public PlatformViewDisposer(RenderHostView container, io.flutter.embedding.engine.renderer.FlutterRenderer renderer, DoneCallback onDisposed) {
        this.container = container;
        this.renderer = renderer;
        this.onDisposed = onDisposed;
    }

    @Override
    public final void dispose() {
        this.renderer.removeDisplayListener(this);
        this.onDisposed.run();
        RenderHostView hostView = this.container;
        // When the render surface is an ImageRenderView, the image view is left in place.
        if (hostView.renderSurface instanceof ImageRenderView) {
            return;
        }
        ImageRenderView imageView = hostView.imageView;
        if (imageView != null) {
            imageView.detachFromRenderer();
            // The field is read again after detaching. Its reader is closed before the view is
            // removed from the host and the field is set to null.
            ImageRenderView currentImageView = hostView.imageView;
            if (currentImageView != null) {
                currentImageView.reader.close();
                hostView.removeView(hostView.imageView);
                hostView.imageView = null;
            }
        }
    }

    @Override
    public final void onFrameRendered() {
    }
}
