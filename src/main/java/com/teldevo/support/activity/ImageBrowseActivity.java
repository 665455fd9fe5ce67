/*
 * Shows one picture full screen from a local file path or a remote URL, and closes on a tap. Each
 * static starter puts exactly one of the extras "path" or "url" into the Intent. onCreate checks
 * path first; otherwise it hands url to ImageDownloader, which fills the view when the image
 * arrives or shows a default picture on failure.
 */
package com.teldevo.support.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.teldevo.support.R;
import com.teldevo.support.utils.ImageDownloader;

/**
 * Shows one picture full screen, from a local file ("path") or a URL ("url"); a tap closes it.
 */
public class ImageBrowseActivity extends Activity {

    public static void startLocalImageBrowseActivity(Activity activity, String filePath) {
        activity.startActivity(new Intent(activity, ImageBrowseActivity.class).putExtra("path", filePath));
    }

    public static void startImageBrowseActivity(Activity activity, String url) {
        activity.startActivity(new Intent(activity, ImageBrowseActivity.class).putExtra("url", url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dk__activity_image_browse);
        final ImageView image = (ImageView) findViewById(R.id.dk__image_browse);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A path wins over a URL. The file is decoded at full size right here, and a file
        // BitmapFactory can't read leaves the view empty.
        String path = getIntent().getStringExtra("path");
        if (path != null) {
            image.setImageBitmap(BitmapFactory.decodeFile(path));
            return;
        }
        // The listener captures the final image view. On a cache hit it runs before download
        // returns.
        ImageDownloader.getInstance().download(this, getIntent().getStringExtra("url"), new ImageDownloader.OnImageLoadedListener() {
            @Override
            public void imageLoadedSuccess(Bitmap bitmap) {
                image.setImageBitmap(bitmap);
            }

            @Override
            public void imageLoadedFailed() {
                image.setImageResource(R.drawable.dk__chat_default_image);
            }
        });
    }
}
