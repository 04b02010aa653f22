/*
 * Two parallel arrays of equal length n, values and their handlers, with every entry initially
 * null.
 */
package unnamed;

public final class SlotTable {
    public final Object[] values;
    public final SlotHandler[] handlers;

    public SlotTable(int n, ConfigSource config) {
        this.values = new Object[n];
        this.handlers = new SlotHandler[n];
    }
}
