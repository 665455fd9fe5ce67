/*
 * A one-method listener interface whose implementations react to the back key; no arguments are
 * passed.
 */
package sh.lilith.lilithchat.react.views;

/**
 * Told when back is pressed while an RNEditText has the keyboard.
 */
public interface RNEditTextOnBackPressedListener {
    void onBackPressed();
}
