/*
 * Small engine-side holder with a kind. Kind 0 handles the messages of the accessibility channel
 * (owner is the AppStartup bridge); kind 1 is the keyboard channel over a messenger (owner). delegate
 * answers for it: the key-event AppStartup for the keyboard channel, an ActivityRegistry when it
 * reports window-layout changes. No accessibility service is attached here, so every message gets
 * the empty reply.
 */
package unnamed;

public final class EngineChannelHandler implements MessageHandler {
    public final int kind;
    public final Object owner;
    public Object delegate;

    public EngineChannelHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public EngineChannelHandler(BinaryMessenger messenger) {
        this(1, messenger);
    }

    @Override
    public void onMessage(Object message, MessageReplyHandler reply) {
        reply.reply(null);
    }
}
