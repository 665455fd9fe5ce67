/*
 * Immutable storage position of a message, handed out by StorageComponent.KeyPool so that equal
 * keys share one instance. Ordering uses only the packed id, but equality and hash also take flags
 * and offset. Two keys can therefore compare as 0 and still be unequal.
 */
package sh.lilith.lilithchat.im.storage;

/**
 * Locates a message in storage: the packed row id (partition and row, see TableNames), flags
 * (bit 1: the id points at a stored row; bit 2: count from the newest message) and an offset
 * that shifts a load window relative to that place.
 */
public final class MessageKey implements Comparable<MessageKey> {
    private final long packedId;
    private final int flags;
    private final int offset;

    MessageKey(long packedId, int flags, int offset) {
        this.packedId = packedId;
        this.flags = flags;
        this.offset = offset;
    }

    public long packedId() {
        return packedId;
    }

    public int flags() {
        return flags;
    }

    public int offset() {
        return offset;
    }

    /** The message's index in storage, the form the key is handed around in (same as packedId). */
    public long getIndex() {
        return packedId;
    }

    @Override
    public int compareTo(MessageKey other) {
        // Compares explicitly instead of subtracting, because turning a long difference into an
        // int could overflow and flip the sign.
        return packedId < other.packedId ? -1 : (packedId == other.packedId ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageKey)) return false;
        MessageKey k = (MessageKey) o;
        return packedId == k.packedId && flags == k.flags && offset == k.offset;
    }

    @Override
    public int hashCode() {
        // Mixes all three fields, so it agrees with equals; any change to equals must be matched
        // here.
        return (int) (packedId ^ (packedId >>> 32)) * 31 + flags * 7 + offset;
    }
}
