package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.yalantis.ucrop.view.GestureCropImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for uCrop's UCropActivity: shows the input image in a GestureCropImageView (layout
 * ucrop_activity_photobox: toolbar, ucrop_photobox, ucrop_frame, image_view_crop); the toolbar's
 * confirm button (ucrop_confirm) writes the cropped image, at most the max result size, as JPEG to the output Uri and
 * returns it with its size; a failure returns RESULT_ERROR with the error.
 */
public class UCropActivity extends AppCompatActivity {
    public static final int NONE = 0;
    public static final int SCALE = 1;
    public static final int ROTATE = 2;
    public static final int ALL = 3;

    private GestureCropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(id("ucrop_activity_photobox", "layout"));
        Intent intent = getIntent();

        Toolbar toolbar = (Toolbar) findViewById(id("toolbar", "id"));
        String title = intent.getStringExtra(UCrop.Options.EXTRA_TOOL_BAR_TITLE);
        toolbar.setTitle(title == null ? "" : title);
        if (intent.hasExtra(UCrop.Options.EXTRA_TOOL_BAR_WIDGET_COLOR)) {
            // Only the title takes this colour here; uCrop also tints the toolbar's close and
            // confirm icons with it.
            toolbar.setTitleTextColor(intent.getIntExtra(UCrop.Options.EXTRA_TOOL_BAR_WIDGET_COLOR, 0));
        }
        findViewById(id("ucrop_confirm", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndSaveImage();
            }
        });

        cropView = (GestureCropImageView) findViewById(id("image_view_crop", "id"));
        float x = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), y = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        if (x > 0 && y > 0) {
            cropView.setTargetAspectRatio(x / y);
        }
        int[] gestures = intent.getIntArrayExtra(UCrop.Options.EXTRA_ALLOWED_GESTURES);
        cropView.setScaleEnabled(gestures == null || (gestures[0] & SCALE) != 0);
        cropView.setOverlay(intent.getBooleanExtra(UCrop.Options.EXTRA_CIRCLE_DIMMED_LAYER, false),
                intent.getBooleanExtra(UCrop.Options.EXTRA_SHOW_CROP_FRAME, true),
                intent.getBooleanExtra(UCrop.Options.EXTRA_SHOW_CROP_GRID, true));

        try {
            cropView.setImageBitmap(decode((Uri) intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)));
        } catch (Exception e) {
            setResultError(e);
            finish();
        }
    }

    private int id(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, bounds);
        in.close();
        BitmapFactory.Options options = new BitmapFactory.Options();
        while (Math.max(bounds.outWidth, bounds.outHeight) / Math.max(1, options.inSampleSize) > 2048) {
            options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
        }
        in = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        if (bitmap == null) {
            throw new IOException("can't decode " + uri);
        }
        return bitmap;
    }

    /**
     * Runs on the UI thread here and returns only once the file is written; uCrop crops and saves
     * in a background task and shows a loader meanwhile.
     */
    protected void cropAndSaveImage() {
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            Bitmap result = cropView.crop();
            if (result == null) {
                throw new IOException("no image");
            }
            int maxX = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), maxY = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
            if (maxX > 0 && maxY > 0 && (result.getWidth() > maxX || result.getHeight() > maxY)) {
                float scale = Math.min((float) maxX / result.getWidth(), (float) maxY / result.getHeight());
                result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(result.getWidth() * scale)),
                        Math.max(1, Math.round(result.getHeight() * scale)), true);
            }
            OutputStream out = getContentResolver().openOutputStream(output);
            // Always JPEG at quality 90 here; uCrop reads format and quality from its options,
            // with these as defaults.
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent()
                    .putExtra(UCrop.EXTRA_OUTPUT_URI, output)
                    .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, result.getWidth())
                    .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, result.getHeight()));
        } catch (Exception e) {
            setResultError(e);
        }
        finish();
    }

    protected void setResultError(Throwable throwable) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, throwable));
    }
}
