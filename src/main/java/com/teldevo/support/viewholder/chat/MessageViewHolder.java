/*
 * Base RecyclerView holder for chat rows: setMessage stores the message and the last-row flag,
 * then calls update, which subclasses override to fill their views. updateImage shows a message
 * image from a blob stored through TicketDbManager, or otherwise downloads it from the message
 * URL. Tapping a local image writes the displayed bitmap to a PNG in the cache directory in three
 * async steps and opens that file in ImageBrowseActivity. Tapping a remote image opens the browser
 * activity with the URL.
 */
package com.teldevo.support.viewholder.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.teldevo.support.R;
import com.teldevo.support.activity.ImageBrowseActivity;
import com.teldevo.support.bean.message.Message;
import com.teldevo.support.database.TicketDbManager;
import com.teldevo.support.utils.AsyncUtils;
import com.teldevo.support.utils.ImageDownloader;
import com.teldevo.support.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    protected final View itemView;
    protected final Activity activity;
    /**
     * One database manager per holder, created from the activity and used only by updateImage.
     */
    private final TicketDbManager manager;
    /**
     * Set on each bind; StartNewChatViewHolder reads it to show its button only on the final row.
     */
    private boolean isLastMessage;
    protected Message message;

    public MessageViewHolder(Activity activity, View itemView) {
        super(itemView);
        this.activity = activity;
        this.itemView = itemView;
        manager = new TicketDbManager(activity);
    }

    /**
     * Both fields are assigned before update runs, so overrides read the new message and flag.
     */
    public void setMessage(Message message, boolean lastMessage) {
        this.message = message;
        this.isLastMessage = lastMessage;
        update();
    }

    /**
     * Empty by default, so a holder that does not override it leaves its views unchanged on bind.
     */
    protected void update() {

    }

    public boolean isLastMessage() {
        return isLastMessage;
    }

    protected void updateImage(final ImageView imageView) {
        // A stored blob takes priority over the URL; the lookup is by message id and returns
        // synchronously on the calling thread.
        byte[] blob = manager.getCurrentLocalImage(message.getId());
        if (blob != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            imageView.setImageBitmap(bitmap);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File cacheDir = activity.getCacheDir();
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    // A random name per tap keeps repeated taps from sharing a file; the name is
                    // fixed here so all three async steps work on the same file.
                    final File tempFile = new File(cacheDir, UUID.randomUUID().toString() + ".png");
                    // Three stages are passed: a runnable that prepares an empty file, onExecuting
                    // that writes the bitmap, and onResult that acts on the outcome, with the main
                    // Looper passed for the result step.
                    AsyncUtils.executeAsync(new Runnable() {
                        @Override
                        public void run() {
                            // Removes any file already at that name, then creates it empty; a
                            // creation failure is only printed, and the next step then finds no
                            // file and reports false.
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            try {
                                tempFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new AsyncUtils.AsyncRunnable<Void, Boolean>() {
                        @Override
                        public Boolean onExecuting(Void... params) {
                            if (tempFile.exists()) {
                                // Saves the bitmap the view holds when this step runs, not the
                                // stored blob; a drawable that is not a BitmapDrawable gives
                                // false.
                                Drawable drawable = imageView.getDrawable();
                                if (drawable instanceof BitmapDrawable) {
                                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                    OutputStream out = null;
                                    boolean success = true;
                                    try {
                                        // Passing false opens the file for overwriting rather than
                                        // appending.
                                        out = new FileOutputStream(tempFile, false);
                                        // The quality value 100 has no effect for PNG, which is
                                        // lossless.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    } catch (FileNotFoundException e) {
                                        success = false;
                                        e.printStackTrace();
                                    } finally {
                                        if (out != null) {
                                            try {
                                                out.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Only a failure to open the file makes this false.
                                    return success;
                                }
                            }
                            return false;
                        }
                    }, new AsyncUtils.PostRunnable<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            // A false result deletes the temp file so a failed tap leaves nothing
                            // in the cache; a true result passes the file path to the image
                            // browser.
                            if (!result) {
                                tempFile.delete();
                            } else {
                                ImageBrowseActivity.startLocalImageBrowseActivity(activity, tempFile.getPath());
                            }
                        }
                    }, Looper.getMainLooper());
                }
            });
        } else {
            final String url = message.getUrl();
            // The placeholder is set first so a reused row does not keep showing another message's
            // image while the download runs.
            imageView.setImageResource(R.drawable.dk__chat_default_image);
            // The callback keeps this ImageView. If the row is recycled before it fires, the
            // bitmap is dropped unless the row still shows the same message.
            final Message boundMessage = message;
            ImageDownloader.getInstance().download(activity, url, new ImageDownloader.OnImageLoadedListener() {
                @Override
                public void imageLoadedSuccess(Bitmap bitmap) {
                    // The check is by reference against the message bound now, so a rebind to a
                    // different message object drops the bitmap even if its content is equal.
                    if (message == boundMessage) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void imageLoadedFailed() {
                    // On failure the placeholder image stays in place.
                    LogUtils.e("====== Message imageLoadedFailed ======  ");
                }
            });
            // url is captured for this bind, so a tap opens this message's image even when the
            // download failed.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageBrowseActivity.startImageBrowseActivity(activity, url);
                }
            });
        }
    }
}
