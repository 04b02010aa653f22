/*
 * Declares callbacks for creating views (plain, layer, or texture-backed, the last returning a
 * long), and for removing, focusing, positioning, updating and sending events to them, plus mode
 * switches.
 */
package unnamed;

public interface NativeCallbacks {
  void removeView(int id);

  void createView(ViewRequest request);

  void dispatchEvent(ViewEvent event);

  void setSynchronizedMode(boolean enabled);

  void setOffset(int id, double x, double y);

  void setMode(int id, int mode);

  void createLayerView(ViewRequest request);

  long createTextureView(ViewRequest request);

  void clearFocus(int id);

  void update(ViewUpdate update, UpdateCallback callback);

  boolean isSupported();
}
