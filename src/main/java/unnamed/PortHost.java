/*
 * Declares attach and detach, button-state queries and mode setting.
 */
package unnamed;

public interface PortHost {
    void detach();
    void attach(io.flutter.view.b target);
    boolean isButtonDown(int i);
    void setMode(int i);
}
