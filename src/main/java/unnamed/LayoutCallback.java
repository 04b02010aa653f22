/*
 * Receives each window layout that a vendor window library reports.
 */
package unnamed;

public interface LayoutCallback {
    void onLayoutChanged(Object layoutInfo);
}
