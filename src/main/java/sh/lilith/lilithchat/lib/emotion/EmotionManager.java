/*
 * Loads emotion packs and turns emoji tags in text into image spans. loadPacks runs on a
 * ThreadManager thread. It reads the emoji and big packs from config.ini files, then each game
 * pack listed in llh_emotion_config.json. loadPack parses each file with parseConfig or
 * parseGameJson and registers the pack in packs, keyed by id, and in packList, in load order.
 * getItemByTag, getItemByPath and the replaceTags overloads read those collections, so they see
 * only packs that have finished loading. The instance is a lazily created singleton built from the
 * context that LilithChatInternal supplies.
 */
package sh.lilith.lilithchat.lib.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.JsonReader;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.SdkStrings;

public class EmotionManager {

    /**
     * Prefilter: text with no run of word characters between square brackets is returned unchanged
     * by replaceTags before any pack lookup.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\\[\\w+\\]");

    private Context context;
    /**
     * Packs keyed by packId. In loadPack it is written together with packList under the manager's
     * lock.
     */
    private SparseArray<EmotionPack> packs = new SparseArray<EmotionPack>();
    /**
     * Same packs as in packs, in the order they were first registered. A reloaded id keeps its
     * original position.
     */
    private List<EmotionPack> packList = new ArrayList<>();

    private static volatile EmotionManager instance;

    private EmotionManager(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking. Because instance is volatile, a thread that skips the lock still
     * sees a fully constructed manager.
     */
    public static EmotionManager getInstance() {
        if (instance == null) {
            synchronized (EmotionManager.class) {
                if (instance == null) {
                    instance = new EmotionManager(LilithChatInternal.getContext());
                }
            }
        }
        return instance;
    }

    public List<EmotionPack> getPackList() {
        return packList;
    }

    /**
     * Returns at once. Packs appear as the background task registers them, so callers may briefly
     * see fewer packs or none.
     */
    public void loadPacks() {
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                loadPack(EmotionPack.Source.ASSETS, "llh_chat_emotion/0/config.ini", EmotionPack.PackType.EMOJI);
                loadPack(EmotionPack.Source.ASSETS, "llh_chat_emotion/1/config.ini", EmotionPack.PackType.BIG);
                List<String> packDirsList = listPackDirs();
                for (int idx = 0; idx < packDirsList.size(); ++idx) {
                    String curDir = packDirsList.get(idx);
                    loadPack(EmotionPack.Source.ASSETS, "llh_chat_emotion/" + curDir + "/package.json", EmotionPack.PackType.GAME);
                }
                Logger.info("emotion packs initialized.");
            }
        });
    }

    /**
     * Returns the entries of a JSON string array stored in the asset
     * llh_chat_emotion/llh_emotion_config.json; each entry is a directory name under
     * llh_chat_emotion. Returns an empty list when the directory listing is empty or the config
     * file is absent. On an IOException it keeps the strings already read.
     */
    private ArrayList<String> listPackDirs() {
        ArrayList<String> arrRet = new ArrayList<>();
        try {
            String []pathNames = context.getAssets().list("llh_chat_emotion");
            if (pathNames == null || pathNames.length == 0) {
                return arrRet;
            }
            List<String> allPaths = Arrays.asList(pathNames);
            if (!allPaths.contains("llh_emotion_config.json")) {
                return arrRet;
            }

            JsonReader reader = new JsonReader(new InputStreamReader(context.getAssets().open("llh_chat_emotion/llh_emotion_config.json")));
            reader.beginArray();
            while (reader.hasNext()) {
                arrRet.add(reader.nextString());
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arrRet;
    }

    /**
     * Returns null when no pack has packId or that pack has no item with this tag. See
     * EmotionPack.findByTag for how the match is made.
     */
    public EmotionItem getItemByTag(int packId, String tag) {
        EmotionPack pack = packs.get(packId);
        if (pack != null) {
            return pack.findByTag(tag);
        }
        return null;
    }

    public EmotionItem getItemByPath(int packId, String path) {
        EmotionPack pack = packs.get(packId);
        if (pack != null) {
            return pack.findByPath(path);
        }
        return null;
    }

    /**
     * Any error while loading, such as a missing asset, a bad number or bad JSON, is logged and
     * the pack is skipped. The reader is closed in every case. For INTERNAL_FILE and
     * EXTERNAL_FILE, a missing file or unmounted storage leaves reader null, and the call returns
     * without logging anything.
     */
    public void loadPack(EmotionPack.Source source, String path, EmotionPack.PackType packType) {
        BufferedReader reader = null;
        try {
            switch (source) {
                case ASSETS:
                    reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)));
                    break;
                case INTERNAL_FILE:
                    File file = new File(context.getFilesDir(), path);
                    if (file.isFile()) {
                        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    }
                    break;
                case EXTERNAL_FILE:
                    // The external files directory can be null. The path is opened only when that
                    // directory exists and storage is mounted.
                    file = context.getExternalFilesDir(null);
                    if (file != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        file = new File(file, path);
                        if (file.isFile()) {
                            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                        }
                    }
                    break;
            }
            if (reader != null) {
                // The base path is everything up to and including the last slash, so
                // llh_chat_emotion/3/package.json gives llh_chat_emotion/3/. A path without a
                // slash gives an empty string, which the EmotionPack constructor turns into /.
                String basePath = "";
                int idx = path.lastIndexOf('/');
                if (idx != -1) {
                    basePath = path.substring(0, idx + 1);
                }
                EmotionPack pack = new EmotionPack(source, basePath, packType);
                if (packType == EmotionPack.PackType.GAME) {
                    parseGameJson(pack, reader);
                } else {
                    parseConfig(pack, reader);
                }
                // Packs without an id or without items are dropped. A later pack with the same id
                // (packs are loaded again after the env config) replaces the earlier one in both.
                if (pack.packId == -1 || pack.getItemCount() <= 0) {
                    Logger.error("failed to initialize EmotionPack: %d, %d", pack.packId, pack.getItemCount());
                    return;
                }
                // Both collections are updated under one lock, so concurrent loadPack calls keep
                // packs and packList consistent with each other.
                synchronized (this) {
                    EmotionPack old = packs.get(pack.packId);
                    packs.put(pack.packId, pack);
                    if (old != null && packList.contains(old)) {
                        // Replacing the pack in place keeps the list position from the first load.
                        packList.set(packList.indexOf(old), pack);
                    } else {
                        packList.add(pack);
                    }
                }
                Logger.info("added EmotionPack: %d, %d", pack.packId, pack.getItemCount());
            }
        } catch (Exception e) {
            Logger.error("failed to initialize EmotionPack.");
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Format: key=value lines for pack properties, then a line starting with ===, then tag=path
     * lines for the items. Lines are trimmed, and blank lines or lines starting with # are
     * skipped. A line that does not split into exactly two parts on = is ignored, so a= yields one
     * part and is dropped. An unparseable number throws NumberFormatException, and loadPack then
     * skips the pack.
     */
    private void parseConfig(EmotionPack pack, BufferedReader reader) throws IOException {
        String line;
        boolean parseProperty = true;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // 此标识后面为表情配置.
            if (parseProperty && line.startsWith("===")) {
                parseProperty = false;
                continue;
            }
            String []prop = line.split("=");
            if (prop.length != 2) {
                continue;
            }
            if (parseProperty) {
                if ("config_emotion_pack_id".equals(prop[0])) {
                    pack.packId = Integer.parseInt(prop[1]);
                } else if ("config_rows".equals(prop[0])) {
                    pack.rows = Integer.parseInt(prop[1]);
                } else if ("config_columns".equals(prop[0])) {
                    pack.columns = Integer.parseInt(prop[1]);
                } else if ("config_hspacing".equals(prop[0])) {
                    // Spacing, width, padding, inset and height values are given in dp and stored
                    // in pixels through CommonUtil.dpToPx.
                    pack.hSpacing = CommonUtil.dpToPx(context, Integer.parseInt(prop[1]));
                } else if ("config_vspacing".equals(prop[0])) {
                    pack.vSpacing = CommonUtil.dpToPx(context, Integer.parseInt(prop[1]));
                } else if ("config_column_width".equals(prop[0])) {
                    pack.columnWidth = CommonUtil.dpToPx(context, Integer.parseInt(prop[1]));
                } else if("config_grid_padding".equals(prop[0])) {
                    pack.gridPadding = CommonUtil.dpToPx(context, Integer.parseInt(prop[1]));
                }else if ("config_inset_left".equals(prop[0])) {
                    pack.insetLeft = CommonUtil.dpToPx(context, Integer.parseInt(prop[1]));
                } else if ("config_inset_right".equals(prop[0])) {
                    pack.insetRight = CommonUtil.dpToPx(context, Integer.parseInt(prop[1]));
                } else if ("config_inset_top".equals(prop[0])) {
                    pack.insetTop = CommonUtil.dpToPx(context, Integer.parseInt(prop[1]));
                } else if ("config_inset_bottom".equals(prop[0])) {
                    pack.insetBottom = CommonUtil.dpToPx(context, Integer.parseInt(prop[1]));
                } else if ("config_image_height".equals(prop[0])) {
                    pack.imageHeight = CommonUtil.dpToPx(context, Integer.parseInt(prop[1]));
                } else if ("config_has_delete_button".equals(prop[0])) {
                    // A flag is true only for the value 1; any other integer means false.
                    pack.hasDeleteButton = Integer.parseInt(prop[1]) == 1;
                } else if ("config_can_append_to_input_box".equals(prop[0])) {
                    pack.canAppendToInputBox = Integer.parseInt(prop[1]) == 1;
                } else if ("config_emotion_thumbnail".equals(prop[0])) {
                    String coverPath = prop[1];
                    // The cover path is resolved against the same base path as the items.
                    pack.setCover(new EmotionItem(pack, null, coverPath));
                } else {
                    // Unknown property keys are ignored.
                    continue;
                }
            } else { // parse emotion items.
                // Items keep the order of their lines. findByTag and replaceTags search them in
                // that order.
                pack.addItem(new EmotionItem(pack, prop[0], prop[1]));
            }
        }
    }

    /**
     * Reads the whole file into one string, dropping line breaks, and parses it as a JSON object.
     * A missing id or cover, or a value of the wrong type, throws JSONException, and loadPack
     * skips the pack. The layout is fixed here, not read from the file: a 2 by 3 grid with the dp
     * sizes below converted to pixels, no delete button and no appending to the input box.
     */
    private void parseGameJson(EmotionPack pack, BufferedReader reader) throws IOException, JSONException {
        String serverString = SdkSettings.getInstance().getServerHost();
        StringBuffer sb = new StringBuffer();
        String curLine;
        while((curLine = reader.readLine()) != null){
            sb.append(curLine);
        }
        curLine = sb.toString();
        JSONObject jobj = new JSONObject(curLine);
        // 默认的分组配置
        pack.packId = jobj.getInt("id");
        pack.rows = 2;
        pack.columns = 3;
        pack.hSpacing = CommonUtil.dpToPx(context, 4.0F);
        pack.vSpacing = CommonUtil.dpToPx(context, 4.0F);
        pack.columnWidth = CommonUtil.dpToPx(context, 72.0F);
        pack.gridPadding = CommonUtil.dpToPx(context, 4.0F);
        pack.insetLeft = CommonUtil.dpToPx(context, 12.0F);
        pack.insetRight = CommonUtil.dpToPx(context, 12.0F);
        pack.insetTop = CommonUtil.dpToPx(context, 20.0F);
        pack.insetBottom = CommonUtil.dpToPx(context, 12.0F);
        pack.imageHeight = CommonUtil.dpToPx(context, 84.0F);
        pack.hasDeleteButton = false;
        pack.canAppendToInputBox = false;

        if (jobj.has("name")) {
            pack.name = jobj.getString("name");
        }
        // Server-specific keys take priority. With server host H, cover_H is used when present,
        // otherwise cover. The same rule picks images_H and URLs_H below.
        if (serverString!= null && serverString.length() > 0 && jobj.has("cover_" + serverString)) {
            pack.coverPath = jobj.getString("cover_" + serverString);
        } else {
            pack.coverPath = jobj.getString("cover");
        }
        if (jobj.has("cover_url")) {
            pack.coverUrl = jobj.getString("cover_url");
        }
        if (jobj.has("version")) {
            pack.version = jobj.getInt("version");
        }

        // 初始化定制表情的封面.
        pack.setCover(new EmotionItem(pack, pack.name, pack.coverPath, pack.coverUrl));

        // 初始化表情.
        JSONArray jimages = null;
        JSONArray jurls = null;
        // Every game item gets this localized sticker string as its tag, so findByTag returns the
        // first item of the pack. Items in a game pack differ only by path and url.
        String sticker = SdkStrings.getString(R.string.lilithchat_sdk_conversation_sub_title_sticker);
        try{
            if (serverString != null && serverString.length() > 0 && jobj.has("images_" + serverString)) {
                jimages = jobj.getJSONArray("images_" + serverString);
            } else {
                jimages = jobj.getJSONArray("images");
            }

            if (serverString!=null&&serverString.length()>0&&jobj.has("URLs_"+serverString)) {
                jurls = jobj.getJSONArray("URLs_"+serverString);
            } else {
                jurls = jobj.getJSONArray("URLs");
            }
        }catch (JSONException ex) {
            //ignore it
        }

        // Images and URLs are paired by index, so both arrays must be non-empty and of equal
        // length. Otherwise the pack keeps no items and loadPack drops it.
        if (jimages.length()<=0|| jurls.length()<=0 || jimages.length()!=jurls.length()) {
            return;
        }

        int idx = 0;
        for (; idx < jimages.length(); ++idx) {
            pack.addItem(new EmotionItem(pack,sticker,jimages.getString(idx), jurls.getString(idx)));
        }
    }

    /**
     * Sets image spans in place for emoji tags that begin at or after start and end at or before
     * end. A tag at pos with length n is used only if pos + n <= end. Only the pack with id 0 is
     * searched, and bitmaps use density 360. Returns the same spannable object.
     */
    public CharSequence replaceTags(Spannable spannable, int start, int end) {
        if (TextUtils.isEmpty(spannable)) {
            return spannable;
        }
        Matcher matcher = TAG_PATTERN.matcher(spannable);
        if (!matcher.find()) {
            return spannable;
        }

        // 目前仅对Emoji表情进行查找替换.
        EmotionPack pack = packs.get(0);
        if (pack == null || pack.getItemCount() == 0) {
            return spannable;
        }

        String str = spannable.toString();

        // Each item scans the range on its own, starting at start and moving past each match, so
        // each occurrence gets one span. If the bitmap cannot be loaded, the remaining occurrences
        // of that tag stay as text.
        for (EmotionItem item : pack.getItems()) {
            int findpos = start;

            while (true) {
                final int pos = str.indexOf(item.tag, findpos);
                if (pos == -1 || pos + item.tag.length() > end) {
                    break;
                }
                Bitmap bitmap = item.loadBitmap(context, 360);
                if (bitmap == null) {
                    break;
                }
                ImageSpan span = new ImageSpan(context, bitmap);
                spannable.setSpan(span, pos, pos + item.tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                findpos = pos + item.tag.length();
            }
        }
        return spannable;
    }

    /**
     * Uses density 360, the same as the range overload.
     */
    public CharSequence replaceTags(CharSequence content) {
        return replaceTags(content, 360);
    }

    /**
     * Returns content itself when nothing is replaced. A Spannable is modified in place. Any other
     * CharSequence, a String included, is copied into a new SpannableString only when the first
     * span is about to be set. Example: if pack 0 has a loadable item tagged [smile], the text "hi
     * [smile]" gives a SpannableString with one ImageSpan over characters 3 to 10.
     */
    public CharSequence replaceTags(CharSequence content, int fixDensity) {
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        Matcher matcher = TAG_PATTERN.matcher(content);
        if (!matcher.find()) {
            return content;
        }

        // 目前仅对Emoji表情进行查找替换.
        EmotionPack pack = packs.get(0);
        if (pack == null || pack.getItemCount() == 0) {
            return content;
        }

        Spannable spannable = null;
        String str = null;
        if (content instanceof String) {
            str = (String)content;
        } else if (content instanceof Spannable) {
            spannable = (Spannable)content;
        }
        // Positions are searched in the plain-text form. They match the span positions because
        // toString keeps the same characters.
        if (str == null) {
            str = content.toString();
        }

        for (EmotionItem item : pack.getItems()) {
            // The search restarts at 0 for each item, so the order of items does not change which
            // occurrences each tag finds.
            int findpos = 0;
            while (true) {
                final int pos = str.indexOf(item.tag, findpos);
                if (pos == -1) {
                    break;
                }
                Bitmap bitmap = item.loadBitmap(context, fixDensity);
                if (bitmap == null) {
                    break;
                }
                ImageSpan ispan = new ImageSpan(context, bitmap);
                if (spannable == null) {
                    spannable = new SpannableString(content);
                }
                spannable.setSpan(ispan, pos, pos + item.tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                findpos = pos + item.tag.length();
            }
        }
        return spannable != null ? spannable : content;
    }
}
