/*
 * Works through one shared instance that prepare must set up first, because getBundleDir and
 * hasAsset use the application context it stores. loadBundle picks the bundle on a background
 * thread. It records in a meta object where the bundle came from, together with the caller's SDK
 * version and access type. It then posts the builder and meta back to the main thread, where a
 * null builder means no bundle was found. The dev button is added once per activity, and onPause
 * and onResume hide and show it.
 */
package sh.lilith.lilithchat.react.loader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import sh.lilith.lilithchat.react.loader.model.BundleLoadParams;
import sh.lilith.lilithchat.react.loader.model.JsBundleLoadCallback;
import sh.lilith.lilithchat.react.loader.model.LoadedBundleInfo;

/**
 * Finds the chat's JS bundle: a downloaded one in files/rn_bundle (index.android.bundle, with its
 * meta.json) before the one in the assets, and hands a ReactInstanceManager builder for it. In a
 * debuggable app it also puts a small dev button on the activity that opens the dev menu.
 */
public class JsBundleLoadManager {
    public static final String BUNDLE_NAME = "index.android.bundle";

    public interface DevViewListener {
        void shouldShowDevMenu();
    }

    private static final JsBundleLoadManager instance = new JsBundleLoadManager();

    /**
     * Application context, so this long-lived singleton does not hold on to an activity.
     */
    private Context context;
    /**
     * The last button added; attachDevView compares its context with the activity so it does not
     * add a second button.
     */
    private View devView;

    public static JsBundleLoadManager getInstance() {
        return instance;
    }

    public void prepare(Activity activity) {
        context = activity.getApplicationContext();
    }

    public File getBundleDir() {
        return new File(context.getFilesDir(), "rn_bundle");
    }

    /**
     * The file and asset checks run off the main thread, and the callback always runs on the main
     * looper, so callers can touch views in it.
     */
    public void loadBundle(final BundleLoadParams params, final JsBundleLoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LoadedBundleInfo info = new LoadedBundleInfo();
                ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                        .setJSMainModulePath("index")
                        .setUseDeveloperSupport(false);
                File bundle = new File(getBundleDir(), BUNDLE_NAME);
                JSONObject meta = null;
                // A downloaded bundle always wins over the asset, whether or not meta.json exists
                // or parses.
                if (bundle.exists()) {
                    builder.setJSBundleFile(bundle.getAbsolutePath());
                    meta = readMeta(new File(getBundleDir(), "meta.json"));
                } else if (hasAsset(BUNDLE_NAME)) {
                    builder.setBundleAssetName(BUNDLE_NAME);
                } else {
                    // With no bundle in either place, the callback gets a null builder and false.
                    builder = null;
                }
                try {
                    // A missing or unreadable meta.json gives an empty object, so the callback
                    // always gets a meta with at least the three keys below.
                    info.meta = meta != null ? meta : new JSONObject();
                    // Checks the downloaded file again: "download" when it exists, otherwise
                    // "assets", even when builder is null.
                    info.meta.put("source", bundle.exists() ? "download" : "assets");
                    info.meta.put("sdkVersion", params.sdkVersion);
                    info.meta.put("accessType", params.accessType);
                } catch (JSONException e) {
                }
                final ReactInstanceManagerBuilder result = builder;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBundleLoaded(result, info, result != null);
                    }
                });
            }
        }).start();
    }

    private boolean hasAsset(String name) {
        try {
            context.getAssets().open(name).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static JSONObject readMeta(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            // The \\A delimiter matches only at the start of the input, so next() returns the
            // whole file as one token; an empty file gives "", which the JSONObject constructor
            // rejects, so the method returns null.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            in.close();
            return new JSONObject(text);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Adds the dev button (debuggable apps only); a long press on it calls the listener.
     */
    public void attachDevView(Activity activity, final DevViewListener listener) {
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0
                || (devView != null && devView.getContext() == activity)) {
            return;
        }
        // 24 dp converted to pixels; for example, 66 px at density 2.75.
        int size = (int) (24 * activity.getResources().getDisplayMetrics().density);
        devView = new View(activity);
        devView.setBackgroundColor(0x80ff8800);
        devView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.shouldShowDevMenu();
                return true;
            }
        });
        // Pinned to the end edge and centred vertically, on top of the activity's existing
        // content.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL);
        activity.addContentView(devView, lp);
    }

    /**
     * Only the most recently added button is shown or hidden; buttons added to earlier activities
     * are left as they are.
     */
    public void onResume() {
        if (devView != null) {
            devView.setVisibility(View.VISIBLE);
        }
    }

    public void onPause() {
        if (devView != null) {
            devView.setVisibility(View.GONE);
        }
    }
}
