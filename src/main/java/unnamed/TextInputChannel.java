/*
 * The text input channel of the screens over messenger.
 */
package unnamed;

public final class TextInputChannel {
    public final BinaryMessenger messenger;

    public TextInputChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}
