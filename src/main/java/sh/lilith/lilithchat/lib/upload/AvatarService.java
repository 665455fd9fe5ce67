/*
 * buildUploadPath makes a unique path from the uid, the current time and an optional size. upload
 * then PUTs the file to that path under the current host and reports success to the callback.
 * resolveUrl turns the same path into the address to load it from. upload blocks, and the host is
 * read again on every call.
 */
package sh.lilith.lilithchat.lib.upload;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sh.lilith.lilithchat.common.network.DomainSwitcher;
import sh.lilith.lilithchat.lib.http.HttpClientHolder;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.util.IoUtils;

/**
 * Uploads images (avatars, pictures for the game) to the chat's current host: the file is PUT to
 * the host's /upload + path and is then served at host + path. The path carries the image size
 * ("_WxH."), which CommonUtil.getImageSize reads back from the URL.
 */
public final class AvatarService {
    private AvatarService() {
    }

    public static String buildUploadPath(long uid, ImageSize size) {
        // With no size the suffix is left out. For example, uid 42 with a 100 by 100 size gives
        // "/avatar/42/<millis>_100x100.jpg".
        String dims = size == null ? "" : "_" + size.width + "x" + size.height;
        return "/avatar/" + uid + "/" + System.currentTimeMillis() + dims + ".jpg";
    }

    /** Runs on the calling thread. */
    public static void upload(String path, File file, AvatarUploadCallback callback) {
        boolean ok = false;
        Response response = null;
        try {
            Request request = new Request.Builder()
                    .url(DomainSwitcher.getInstance().getCurrentHost() + "/upload" + path)
                    .put(RequestBody.create(MediaType.parse("image/jpeg"), file))
                    .build();
            // The file is read here while the request is sent. Success means a 2xx status.
            response = HttpClientHolder.getClient().newCall(request).execute();
            ok = response.isSuccessful();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(response);
        }
        // The callback runs after the response is closed, whether the upload succeeded or failed.
        if (callback != null) {
            callback.onUploadFinished(ok);
        }
    }

    public static String resolveUrl(String path) {
        // Uses the host current at this call, which can differ from the host the file was uploaded
        // to if the host switches in between.
        return DomainSwitcher.getInstance().getCurrentHost() + path;
    }
}
