package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for uCrop's UCrop (com.yalantis:ucrop, replaced here): builds the intent for
 * UCropActivity and reads its result.
 */
public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_OUTPUT_IMAGE_WIDTH = "com.yalantis.ucrop.ImageWidth";
    public static final String EXTRA_OUTPUT_IMAGE_HEIGHT = "com.yalantis.ucrop.ImageHeight";
    public static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";

    private Bundle cropOptionsBundle = new Bundle();

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    private UCrop(Uri source, Uri destination) {
        cropOptionsBundle.putParcelable(EXTRA_INPUT_URI, source);
        cropOptionsBundle.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        cropOptionsBundle.putFloat(EXTRA_ASPECT_RATIO_X, x);
        cropOptionsBundle.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        cropOptionsBundle.putInt(EXTRA_MAX_SIZE_X, width);
        cropOptionsBundle.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        cropOptionsBundle.putAll(options.getOptionBundle());
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, UCropActivity.class);
        intent.putExtras(cropOptionsBundle);
        return intent;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(getIntent(activity), REQUEST_CROP);
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static int getOutputImageWidth(Intent intent) {
        return intent.getIntExtra(EXTRA_OUTPUT_IMAGE_WIDTH, -1);
    }

    public static int getOutputImageHeight(Intent intent) {
        return intent.getIntExtra(EXTRA_OUTPUT_IMAGE_HEIGHT, -1);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    /**
     * Look and gesture options of the crop screen.
     */
    public static class Options {
        static final String EXTRA_ALLOWED_GESTURES = "com.yalantis.ucrop.AllowedGestures";
        static final String EXTRA_HIDE_BOTTOM_CONTROLS = "com.yalantis.ucrop.HideBottomControls";
        static final String EXTRA_FREE_STYLE_CROP = "com.yalantis.ucrop.FreeStyleCrop";
        static final String EXTRA_TOOL_BAR_TITLE = "com.yalantis.ucrop.UcropToolbarTitleText";
        static final String EXTRA_TOOL_BAR_WIDGET_COLOR = "com.yalantis.ucrop.UcropToolbarWidgetColor";
        static final String EXTRA_CIRCLE_DIMMED_LAYER = "com.yalantis.ucrop.CircleDimmedLayer";
        static final String EXTRA_SHOW_CROP_FRAME = "com.yalantis.ucrop.ShowCropFrame";
        static final String EXTRA_SHOW_CROP_GRID = "com.yalantis.ucrop.ShowCropGrid";

        private final Bundle optionBundle = new Bundle();

        public Bundle getOptionBundle() {
            return optionBundle;
        }

        /**
         * UCropActivity here reads only the first value, and only its SCALE bit; in uCrop each
         * value sets the gestures allowed while that tab of the bottom bar is chosen.
         */
        public void setAllowedGestures(int tabScale, int tabRotate, int tabAspectRatio) {
            optionBundle.putIntArray(EXTRA_ALLOWED_GESTURES, new int[]{tabScale, tabRotate, tabAspectRatio});
        }

        /**
         * UCropActivity here never reads this key; in uCrop it hides the bottom bar of aspect
         * ratio, rotate and scale controls.
         */
        public void setHideBottomControls(boolean hide) {
            optionBundle.putBoolean(EXTRA_HIDE_BOTTOM_CONTROLS, hide);
        }

        /**
         * Never read by UCropActivity here; in uCrop it lets the user drag the crop frame's edges
         * and corners freely.
         */
        public void setFreeStyleCropEnabled(boolean enable) {
            optionBundle.putBoolean(EXTRA_FREE_STYLE_CROP, enable);
        }

        public void setToolbarTitle(String text) {
            optionBundle.putString(EXTRA_TOOL_BAR_TITLE, text);
        }

        public void setToolbarWidgetColor(int color) {
            optionBundle.putInt(EXTRA_TOOL_BAR_WIDGET_COLOR, color);
        }

        public void setCircleDimmedLayer(boolean isCircle) {
            optionBundle.putBoolean(EXTRA_CIRCLE_DIMMED_LAYER, isCircle);
        }

        public void setShowCropFrame(boolean show) {
            optionBundle.putBoolean(EXTRA_SHOW_CROP_FRAME, show);
        }

        public void setShowCropGrid(boolean show) {
            optionBundle.putBoolean(EXTRA_SHOW_CROP_GRID, show);
        }
    }
}
