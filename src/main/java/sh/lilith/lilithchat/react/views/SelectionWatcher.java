/*
 * A one-method listener that receives the start and end offsets of the new selection.
 */
package sh.lilith.lilithchat.react.views;

/**
 * Told when the selection of an RNEditText changes.
 */
public interface SelectionWatcher {
    void onSelectionChanged(int selStart, int selEnd);
}
