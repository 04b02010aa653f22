/*
 * A window-layout listener: accept receives each new layout.
 */
package unnamed;

public interface Block {
    void accept(Object value);
}
