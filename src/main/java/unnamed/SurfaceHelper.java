/*
 * Static wrappers for configuring SurfaceControl builders and transactions, insets and
 * ImageReaders. Builder calls change the passed builder in place. Transaction calls only queue
 * changes, which take effect when that transaction is applied, so callers create one with
 * newTransaction, add layer and visibility changes, and then apply it.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class SurfaceHelper {

    public static SurfaceControl.Builder newSurfaceBuilder() {
        return new SurfaceControl.Builder();
    }

    public static void applyBufferSize(SurfaceControl.Builder builder, int width, int height) {
        builder.setBufferSize(width, height);
    }

    public static void applyFormat(SurfaceControl.Builder builder) {
        builder.setFormat(PixelFormat.RGBA_8888);
    }

    public static void applyOverlayName(SurfaceControl.Builder builder) {
        builder.setName("Flutter Overlay Surface");
    }


    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    /**
     * Among sibling surfaces, a higher layer value draws above a lower one, so this puts the
     * surface above siblings with layers below 1000.
     */
    public static void applyLayer(SurfaceControl.Transaction transaction, SurfaceControl surface) {
        transaction.setLayer(surface, 1000);
    }

    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl surface) {
        transaction.setVisibility(surface, true);
    }

    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surface) {
        transaction.setVisibility(surface, false);
    }

    public static void noop() {
    }
    public static WindowInsets.Builder newInsetsBuilder(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static Insets bottomInsets(int bottomPadding) {
        return Insets.of(0, 0, 0, bottomPadding);
    }

    /**
     * RGBA_8888 buffers that the GPU can both render into and sample; at most 3 images can be
     * acquired at once.
     */
    public static ImageReader createImageReader(int width, int height) {
        int format = PixelFormat.RGBA_8888;
        int maxImages = 3;
        long usageFlags = HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT;

        return ImageReader.newInstance(width, height, format, maxImages, usageFlags);
    }

    /**
     * The PRIVATE format leaves the buffer layout to the platform; up to 7 images, usable for GPU
     * sampling only.
     */
    public static ImageReader createPrivateImageReader(int width, int height) {
        int format = ImageFormat.PRIVATE;
        int maxImages = 7;
        long usageFlags = HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE;

        return ImageReader.newInstance(width, height, format, maxImages, usageFlags);
    }

    public static Surface createSurface(SurfaceControl surface) {
        return new Surface(surface);
    }
}
