/*
 * Launches a square image crop on top of the uCrop library and shows it in a customised crop
 * screen. The public startCrop overloads build the uCrop options and send the request to this
 * subclass rather than to the stock UCropActivity. The getOutput helpers then read the result from
 * the Intent passed back to the caller's onActivityResult. When the screen opens, onCreate makes
 * it fullscreen with a black toolbar and adds a bottom bar with rotate and reset buttons, which
 * act on the gesture crop view.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.GestureCropImageView;

import java.io.File;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.config.UiConfigs;
import sh.lilith.lilithchat.lib.util.PathUtils;

public class ImageCropperActivity extends UCropActivity implements View.OnClickListener {
    /**
     * Both values are read once, when the class is initialised, so later changes to UiConfigs do
     * not reach crops started afterwards.
     */
    private static final int maxResultSize = UiConfigs.getInstance().getApiConfig().getCropMaxSize();
    private static final boolean circleCrop = UiConfigs.getInstance().getPageHooks().isCircleCrop();

    private GestureCropImageView cropView;

    public static void startCrop(Activity activity, String srcImagePath) {
        // Uses 69 as the request code, so the caller must match 69 in onActivityResult.
        startCrop(activity, 69, srcImagePath, maxResultSize);
    }

    public static void startCrop(Activity activity, int requestCode, String srcImagePath) {
        startCrop(activity, requestCode, srcImagePath, maxResultSize);
    }

    /**
     * maxSize caps both width and height at 10 or more; with the 1:1 ratio set below, a maxSize of
     * 512 yields at most a 512×512 result.
     */
    public static void startCrop(@NonNull Activity activity, int requestCode, @NonNull String srcImagePath, @IntRange(from = 10) int maxSize) {
        UCrop.Options options = new UCrop.Options();
        // The first argument limits one tab to scaling while the other two allow all gestures.
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ALL, UCropActivity.ALL);
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);
        options.setToolbarTitle("");
        options.setToolbarWidgetColor(activity.getResources().getColor(android.R.color.white));
        // Circle mode dims the area outside a circle and drops the square frame and grid;
        // otherwise the frame and grid are shown.
        if (circleCrop) {
            options.setCircleDimmedLayer(true);
            options.setShowCropFrame(false);
            options.setShowCropGrid(false);
        } else {
            options.setCircleDimmedLayer(false);
            options.setShowCropFrame(true);
            options.setShowCropGrid(true);
        }

        // The result location always comes from PathUtils.getCropOutputPath, whatever the source
        // path is.
        UCrop ucrop = UCrop.of(toUri(srcImagePath), getDefaultOutputUri(activity));
        ucrop.withOptions(options);
        ucrop.withAspectRatio(1, 1);
        ucrop.withMaxResultSize(maxSize, maxSize);

        // launch this subclass instead of the stock UCropActivity
        Intent intent = ucrop.getIntent(activity);
        intent.setClass(activity, ImageCropperActivity.class);
        // The result arrives in the caller's onActivityResult under requestCode and is read there
        // with the getOutput helpers below.
        activity.startActivityForResult(intent, requestCode);
    }

    public static String getOutputPath(Intent intent) {
        Uri uri = UCrop.getOutput(intent);
        // Returns an empty string rather than null when the result carries no output URI.
        return uri == null ? "" : uri.getPath();
    }

    public static int getOutputWidth(Intent intent) {
        return UCrop.getOutputImageWidth(intent);
    }

    public static int getOutputHeight(Intent intent) {
        return UCrop.getOutputImageHeight(intent);
    }

    private static Uri toUri(@NonNull String imagePath) {
        return Uri.fromFile(new File(imagePath));
    }

    private static Uri getDefaultOutputUri(Context context) {
        return Uri.fromFile(new File(PathUtils.getCropOutputPath(context)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below belong to the uCrop layout, which exists only once
        // super.onCreate has run.
        super.onCreate(savedInstanceState);

        // cover the status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(android.R.color.black));
        // onClick relies on this field, so it has to be set before the buttons can be tapped.
        cropView = (GestureCropImageView) findViewById(R.id.image_view_crop);
        setupViews();
    }

    private void setupViews() {
        ViewGroup wrapper = (ViewGroup) findViewById(R.id.ucrop_photobox);
        // The bar is inflated without a parent, so its layout comes only from the params built
        // next, which pin it to the bottom of the photo box.
        View bottomControlView = LayoutInflater.from(this).inflate(R.layout.lilithchat_sdk_crop_bottom_control, null);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        wrapper.addView(bottomControlView, p);

        ViewGroup frameContainor = (ViewGroup) findViewById(R.id.ucrop_frame);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frameContainor.getLayoutParams();
        // Anchors the crop frame above the inserted control bar, so the bar does not sit over the
        // crop area.
        lp.addRule(RelativeLayout.ABOVE, R.id.lilithchat_sdk_layout_crop_control);
        frameContainor.setLayoutParams(lp);

        findViewById(R.id.iv_anticlockwise_rotate).setOnClickListener(this);
        findViewById(R.id.iv_restore_state).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_anticlockwise_rotate) {
            // Turns the image by -90 on each tap of the anticlockwise button.
            cropView.postRotateRunnable(-90, 200);
        } else if (v.getId() == R.id.iv_restore_state) {
            cropView.reset(200);
        }
    }
}
