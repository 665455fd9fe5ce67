package sh.lilith.lilithchat.im.storage;

/** Three values kept together. */
public class TripleKey<A, B, C> {
}
