/*
 * Single-method listener that receives native output as a raw byte array.
 */
package sh.lilith.lilithchat.jni;

/** A one-shot reply from native code (see CallbackRegistry). */
public interface NativeCallback {
    void run(byte[] result);
}
