/*
 * Looks up a string resource by id through the context that LilithChatInternal.getContext returns,
 * for callers that hold no Context.
 */
package sh.lilith.lilithchat.sdk;

import sh.lilith.lilithchat.jni.LilithChatInternal;

/**
 * Strings of the chat's resources where no Context is at hand (the chat's own context is used).
 */
public class SdkStrings {
    public static String getString(int resId) {
        return LilithChatInternal.getContext().getString(resId);
    }
}
