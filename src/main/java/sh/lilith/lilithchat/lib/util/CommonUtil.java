/*
 * Static helpers shared across the app: dp and px conversion, image sizes parsed from a URI and
 * fitted to a bound, one tracked Snackbar, intent checks, parameter signing, file MD5 and a model
 * check. The cached display density and the current Snackbar are static, so every caller shares
 * them.
 */
package sh.lilith.lilithchat.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.design.R;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sh.lilith.lilithchat.lib.image.cache.ImageSize;

public class CommonUtil {

    /**
     * -1 marks the density as not yet read, so the first context passed in fixes the value for the
     * whole process.
     */
    private static float density = -1;

    /**
     * Rounds half up by adding 0.5 before truncating: with density 1.5, 11dp gives 16.5 + 0.5 =
     * 17px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * getDensity(context) + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        return (int) (px / getDensity(context) + 0.5f);
    }

    public static float getDensity(Context context) {
        if (density == -1) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return density;
    }

    public static boolean isBlank(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        // Only space, the ideographic space U+3000, newline and carriage return count as blank; a
        // tab or any other character gives false.
        for (int index = 0; index < s.length(); index++) {
            char ch = s.charAt(index);
            if (ch != ' ' && ch != ((char) 0x3000) && ch != '\n' && ch != '\r') {
                return false;
            }
        }
        return true;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static final Pattern dimensPattern = Pattern.compile("dimens=([0-9]{1,})x([0-9]{1,})");
    private static final Pattern imageSizePattern = Pattern.compile("_([0-9]{1,})x([0-9]{1,})\\.");

    /**
     * URIs starting with "/" are read from a "dimens=WxH" parameter and others from a "_WxH."
     * suffix, so "pic_640x480.jpg" gives 640x480; with no match the result is 0x0.
     */
    public static ImageSize getImageSize(String uri) {
        Matcher match;
        if (uri.startsWith("/")) {
            match = dimensPattern.matcher(uri);
        } else {
            match = imageSizePattern.matcher(uri);
        }
        if (match.find()) {
            int width = Integer.parseInt(match.group(1));
            int height = Integer.parseInt(match.group(2));
            return new ImageSize(width, height);
        }
        return new ImageSize(0, 0);
    }

    /**
     * Changes and returns the given object. The longer side becomes maxLen and the other keeps the
     * ratio, truncated: 400x200 with maxLen 100 gives scale 0.25 and 100x50. Smaller images are
     * scaled up too; a zero maxLen or side leaves the size unchanged.
     */
    public static ImageSize scaleImageSize(ImageSize size, int maxLen) {
        if (maxLen == 0 || size.width == 0 || size.height == 0) {
            return size;
        }
        float scale;
        if (size.width > size.height) {
            scale = ((float) maxLen) / size.width;
        } else {
            scale = ((float) maxLen) / size.height;
        }
        size.width = (int) (size.width * scale);
        size.height = (int) (size.height * scale);
        return size;
    }

    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    private static final Pattern htmlTagPattern = Pattern.compile("<.[^>]+>");

    private static Snackbar currentSnackbar;

    /**
     * Dismisses any earlier Snackbar, then builds an indefinite one on the content view with up to
     * three lines that dismisses itself when tapped. It does not call show(), so the caller must
     * show the returned Snackbar.
     */
    public static Snackbar showSnackbar(Activity activity, String text) {
        dismissSnackbar();
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        snackbarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtil.dismissSnackbar();
            }
        });
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar snackbar) {
                View snackbarView = snackbar.getView();
                snackbarView.requestLayout();
                snackbarView.invalidate();
            }
        });
        currentSnackbar = snackbar;
        return snackbar;
    }

    public static void dismissSnackbar() {
        if (currentSnackbar != null && currentSnackbar.isShownOrQueued()) {
            currentSnackbar.dismiss();
        }
        currentSnackbar = null;
    }

    /**
     * True when at least one activity can handle the intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        return list.size() > 0;
    }

    /**
     * Sorts the pairs as plain strings and rejoins them with '&', so "b=2&a=1" becomes "a=1&b=2",
     * then appends the fixed suffix and passes it to CryptoUtil.sign; empty input signs the suffix
     * alone.
     */
    public static String signParams(String params) {
        if (params.length() > 0) {
            String[] split = params.split("&");
            ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(split));
            Collections.sort(arrayList);

            StringBuilder sbSign = new StringBuilder();
            for (String str : arrayList) {
                sbSign.append(str);
                sbSign.append('&');
            }
            // 删除最后一个字符'&'
            sbSign.delete(sbSign.length() - 1, sbSign.length());
            params = sbSign.toString();
        } else {
            params = "";
        }

        return CryptoUtil.sign(params + "SIGN_SALT_PLACEHOLDER");
    }

    /**
     * Needs http, https or ftp and "://", a label of letters, digits, '-' or '_', a dot, letters
     * or digits, and at least one more character.
     */
    public static final Pattern urlPattern = Pattern
            .compile("^((http(s)?|ftp):\\/\\/[a-zA-Z0-9\\-_]+\\.[a-zA-Z0-9]+(.)+)+");

    /**
     * Maps the whole file and hashes it in one update; %032x keeps leading zeros so the hex string
     * is 32 characters. Opening failure throws; later errors are printed and give null, and the
     * stream is closed in every case.
     */
    public static String getFileMd5(File file) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(file);
        try {
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(byteBuffer);
            BigInteger bi = new BigInteger(1, md.digest());
            return String.format("%032x", bi);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static boolean isHuaweiModel() {
        return Build.MODEL.endsWith("-AL00")
                || Build.MODEL.endsWith("-AL10")
                || Build.MODEL.endsWith("-TL00H");
    }

}
