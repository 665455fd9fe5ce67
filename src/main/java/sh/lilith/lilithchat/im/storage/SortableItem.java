/*
 * Generic ordering contract like Comparable, parameterised by the type compared against.
 */
package sh.lilith.lilithchat.im.storage;

/** An item that can be ordered against another of its kind. */
public interface SortableItem<T> {
    int compareTo(T other);
}
