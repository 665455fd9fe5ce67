/*
 * Immutable load window handed to MessageStorage2.loadMessages: a start key, an optional end key,
 * a count and a mode. Only same-package code builds one, and MessageLoader.loadRecord makes the
 * single-side form with a null end.
 */
package sh.lilith.lilithchat.im.storage;

/**
 * A load window: count messages from start (mode bit 1, single side) or the messages between
 * start and end.
 */
public final class ConversationRecord {
    private final MessageKey start;
    private final MessageKey end;
    private final int count;
    private final int mode;

    ConversationRecord(MessageKey start, MessageKey end, int count, int mode) {
        this.start = start;
        this.end = end;
        this.count = count;
        this.mode = mode;
    }

    public MessageKey start() {
        return start;
    }

    public MessageKey end() {
        return end;
    }

    public int count() {
        return count;
    }

    public int mode() {
        return mode;
    }
}
