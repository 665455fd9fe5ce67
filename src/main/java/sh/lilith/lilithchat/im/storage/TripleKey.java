package sh.lilith.lilithchat.im.storage;

/** Three values kept together. */
public class TripleKey<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    public TripleKey(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
