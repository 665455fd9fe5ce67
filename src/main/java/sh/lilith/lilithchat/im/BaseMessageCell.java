package sh.lilith.lilithchat.im;

/** Receives the message count of a conversation that the storage loaded. */
public abstract class BaseMessageCell {
    public abstract void onCountLoaded(int count);
}
