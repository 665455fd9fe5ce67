/*
 * Uploads an image attachment to a ticket in one of two ways. Built from a Uri, it creates an
 * attachment event whose url and thumb_url are that Uri, stores a PNG of the compressed image with
 * it, uploads the Uri keyed by the new local id and schedules checkEvent for 10 s later. Built
 * from a stored Message, it reads that message's saved image bytes, deletes the old row, stores
 * the event again and uploads the decoded bitmap. The result is true only for a non-null upload
 * response.
 */
package com.teldevo.support.service.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.teldevo.support.bean.message.Message;
import com.teldevo.support.database.TicketDbManager;
import com.teldevo.support.net.Request;
import com.teldevo.support.service.worker.AsyncJob;
import com.teldevo.support.utils.CommonUtils;
import com.teldevo.support.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendPictureTask extends Completable<Boolean> {

    private static final String ENDPOINT = "/api/tickets/:id/attachments";

    private final String ticketId;

    private final TicketDbManager manager;
    private final Uri uri;
    private Context context;
    Message message;


    public SendPictureTask(Context context, Uri imageUri, String ticketId) {
        this.context = context;
        this.ticketId = ticketId;
        this.manager = new TicketDbManager(context);
        this.uri = imageUri;
    }

    public SendPictureTask(Message message, String ticketId) {
        this.ticketId = ticketId;
        this.uri = null;
        this.manager = new TicketDbManager(context);
        this.message = message;
    }

    @Override
    public Boolean execute() throws Exception {
        // A missing ticket id, a missing message on the resend path or a failed store (-1) each
        // return false before any upload.
        if (null == ticketId) {
            return false;
        }
        if (null == uri) {
            if (message == null) {
                return false;
            }
            Bitmap cachedBitmap;
            byte tmp[] = manager.getCurrentLocalImage(this.message.getId());
            // The failed row goes; the store below makes the resent one.
            manager.deleteCacheData(this.message.getId());
            cachedBitmap = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
            // The saved bytes are stored again with read state 0, and the upload below is keyed by
            // the id returned here, not by the message's old id.
            final long localId = manager.addOrUpdateEvent(message.getJson(), 0, tmp);
            if (localId == -1) {
                return false;
            }
            // For example, ticket 42 gives /api/tickets/42/attachments.
            String url = ENDPOINT.replaceAll(":id", ticketId);
            Map<String, Bitmap> bitmaps = new HashMap<>();
            bitmaps.put(String.valueOf(localId), cachedBitmap);
            return null != Request.getInstance().uploadBitmap(url, bitmaps, "file");
        }
        JSONObject messageJson = new JSONObject()
                .put("type", "attachment").put("ticket_id", this.ticketId)
                .put("timestamp", CommonUtils.getUTCTimestamp())
                .put("thumb_url", uri.toString()).put("url", uri.toString());
        Bitmap cachedBitmap = FileUtils.compressImage(FileUtils.getRealPathFromUri(context, uri));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument is ignored; these bytes are what the local row
        // keeps.
        cachedBitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
        final byte[] tmp = baos.toByteArray();
        // Freed here, since only the bytes are used after this point.
        cachedBitmap.recycle();
        final long localId = manager.addOrUpdateEvent(messageJson, 0, tmp);
        if (localId == -1) {
            return false;
        }
        String postUrl = ENDPOINT.replaceAll(":id", ticketId);
        Map<String, Uri> attachmentUris = new HashMap<>();
        attachmentUris.put(String.valueOf(localId), uri);
        JSONObject response = Request.getInstance().uploadBitmap(postUrl, null, attachmentUris, "file");
        // Scheduled whatever the upload returned, so the stored event is checked 10 s later in
        // either case.
        AsyncJob.build(new Runnable() {
                    @Override
                    public void run() {
                        manager.checkEvent(localId);
                    }
                })
                .setDelay(10 * 1000).perform();
        return null != response;
    }

}
