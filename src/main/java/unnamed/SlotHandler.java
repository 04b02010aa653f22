/*
 * Handler of one SlotTable value.
 */
package unnamed;

public interface SlotHandler {
}
