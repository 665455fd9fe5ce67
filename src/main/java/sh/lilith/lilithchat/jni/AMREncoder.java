/*
 * Static JNI entry points. The native library loads when the class is first initialised, and an
 * UnsatisfiedLinkError is thrown then if it cannot be found.
 */
package sh.lilith.lilithchat.jni;

/** AMR-NB encoder of the native core: 8 kHz 16-bit PCM in, an .amr file out. */
public class AMREncoder {
    /** AMR-NB modes, by bit rate (4.75 to 12.2 kbit/s); the ordinal is the native mode number. */
    public enum Mode {
        MR475, MR515, MR59, MR67, MR74, MR795, MR102, MR122
    }

    static {
        System.loadLibrary("lilithchat");
    }

    /**
     * mode takes a Mode ordinal.
     */
    public static native void initEncoder(int mode, String outputPath);

    public static native void encode(byte[] pcm, int length);

    public static native void destroyEncoder();
}
