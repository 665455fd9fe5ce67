/*
 * Builds its layout in code: an OK button, present only when more than one pick is allowed, above
 * a three-column grid of file paths from MediaStore. The extras set by startPicker give the limit
 * and say whether to report the image size. The picker answers through setResult and finish.
 * selectedImages is the shared state: the adapter reads it to dim chosen cells, and
 * finishWithSelection reads it to build the result.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.lib.image.cache.ImageLoader;

/**
 * Gallery picker: a grid of the device's images, newest first. With a limit of one a tap returns
 * at once; otherwise taps toggle a selection that the OK button returns. The result carries the
 * chosen paths in "result_selected_images" and, when asked for, the first image's size.
 */
public class ImagePickerActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    public enum PickerMode {
        IMAGE_PICKER
    }

    private static final String EXTRA_MODE = "picker_mode";
    private static final String EXTRA_MAX_COUNT = "picker_max_count";
    private static final String EXTRA_WITH_IMAGE_SIZE = "picker_with_image_size";

    /**
     * Filled once in onCreate and never reloaded. Grid positions index this list.
     */
    private final ArrayList<String> images = new ArrayList<String>();
    private final ArrayList<String> selectedImages = new ArrayList<String>();
    private int maxCount;
    private boolean withImageSize;
    private BaseAdapter adapter;

    public static void start(Activity activity, int requestCode, PickerMode mode, int maxCount) {
        startPicker(activity, requestCode, mode, maxCount, false);
    }

    public static void startPicker(Activity activity, int requestCode, PickerMode mode, int maxCount, boolean withImageSize) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_MODE, mode.name());
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(EXTRA_WITH_IMAGE_SIZE, withImageSize);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing, zero or negative limit becomes 1, which means single-pick mode with no OK
        // button.
        maxCount = Math.max(1, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1));
        withImageSize = getIntent().getBooleanExtra(EXTRA_WITH_IMAGE_SIZE, false);
        loadImages();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (maxCount > 1) {
            Button okButton = new Button(this);
            okButton.setText(R.string.lilithchat_sdk_ok);
            okButton.setOnClickListener(this);
            root.addView(okButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void loadImages() {
        // The DATA column holds the file path. Rows with a null path are skipped, so list
        // positions do not match cursor positions.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) {
                    images.add(path);
                }
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = images.get(position);
        // In single-pick mode a tap adds the path and returns it at once.
        if (maxCount == 1) {
            selectedImages.add(path);
            finishWithSelection();
            return;
        }
        // Multi-pick toggles the tapped image. With maxCount 3 and three images chosen, tapping a
        // chosen one removes it, and tapping a fourth does nothing.
        if (selectedImages.remove(path)) {
            adapter.notifyDataSetChanged();
        } else if (selectedImages.size() < maxCount) {
            selectedImages.add(path);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // OK with nothing chosen cancels rather than returning an empty list.
        if (selectedImages.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            finishWithSelection();
        }
    }

    private void finishWithSelection() {
        Intent data = new Intent();
        data.putStringArrayListExtra("result_selected_images", new ArrayList<String>(selectedImages));
        if (withImageSize) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the header, and only the first chosen image is
            // measured. If decoding fails, outWidth and outHeight are -1.
            BitmapFactory.decodeFile(selectedImages.get(0), options);
            data.putExtra("result_selected_image_width", options.outWidth);
            data.putExtra("result_selected_image_height", options.outHeight);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are. Their size and scale type are set only when a
            // cell is first created.
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = new ImageView(ImagePickerActivity.this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // a third of the screen: the grid has no width yet when it measures its first cell
                int side = getResources().getDisplayMetrics().widthPixels / 3;
                view.setLayoutParams(new AbsListView.LayoutParams(side, side));
            }
            String path = images.get(position);
            // Chosen images are dimmed.
            view.setAlpha(selectedImages.contains(path) ? 0.5f : 1f);
            ImageLoader loader = BitmapHelper.getLoader();
            // Without a loader, no picture is set on the cell.
            if (loader != null) {
                loader.displayImage(view, path, true);
            }
            return view;
        }
    }
}
