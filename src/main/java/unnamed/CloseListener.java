/*
 * Told by the cable stream (UsbStreamReader) after it has closed the USB connection itself,
 * because the adapter was detached or reads kept failing at once.
 */
package unnamed;

public interface CloseListener {
    void onClose();
}
