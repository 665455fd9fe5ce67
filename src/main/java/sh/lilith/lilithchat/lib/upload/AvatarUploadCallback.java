package sh.lilith.lilithchat.lib.upload;

/** The outcome of an upload. */
public interface AvatarUploadCallback {
    void onUploadFinished(boolean success);
}
