/*
 * Holds one emotion pack: its id and display metadata, the grid layout of the emotion panel, its
 * ordered items and its cover. It also keeps the source, base path and bitmap decode options that
 * its EmotionItems read when they load images. EmotionManager's parsers fill the public fields
 * after construction, and items and cover are added through addItem and setCover. Paging helpers
 * derive page counts from the grid size, and copy produces a separate pack that shares the same
 * items.
 */
package sh.lilith.lilithchat.lib.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class EmotionPack implements Cloneable {

    public enum PackType {
        EMOJI,  // 普通表情
        BIG,    // 大表情
        GAME,   // 带链接表情
    }

    public enum Source {
        ASSETS,
        INTERNAL_FILE,
        EXTERNAL_FILE
    }

    public int packId = -1;             // 表情id.
    public String thumbnailUrl;         // 缩略图路径
    public String coverUrl;             // 封面下载地址
    public String coverPath;            // 封面路径(方便JSON解析)
    public int version;                 // 版本号

    // 表情面板布局.
    public int rows;                    // 行数.
    public int columns;                 // 列数.
    public int hSpacing;                // 水平间距.
    public int vSpacing;                // 垂直间距.
    public int columnWidth;             // 列宽.
    public int gridPadding;
    // 表情面板布局四个边距.
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public int insetBottom;

    public int imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    public boolean hasDeleteButton;     // 是否有删除按钮

    public boolean canAppendToInputBox; // 是否可以直接把图片发送到输入框
    public String name;                 // 表情在UI上显示出来的名称

    private List<EmotionItem> items = new ArrayList<EmotionItem>();
    private EmotionItem cover;

    private Source source;
    private PackType packType;
    private BitmapFactory.Options options;
    private String basePath;

    /**
     * A base path without a trailing slash gets one, so item paths can be appended directly. For
     * example, llh_chat_emotion/0 becomes llh_chat_emotion/0/ and an empty string becomes /.
     */
    public EmotionPack(Source source, String basePath, PackType packType) {
        this.source = source;
        this.packType = packType;
        if (basePath.endsWith("/")) {
            this.basePath = basePath;
        } else {
            this.basePath = basePath + "/";
        }
        initOptions();
    }

    /**
     * Decodes into RGB_565, which has no alpha channel. inInputShareable is requested only below
     * API 17.
     */
    private void initOptions() {
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = false;
        options.inInputShareable = Build.VERSION.SDK_INT < 17;
    }

    public void setCover(EmotionItem cover) {
        this.cover = cover;
    }

    public void addItem(EmotionItem item) {
        items.add(item);
    }

    public List<EmotionItem> getItems() {
        return items;
    }

    public Source getSource() {
        return source;
    }

    public PackType getPackType() {
        return packType;
    }

    public BitmapFactory.Options getOptions() {
        return options;
    }

    public String getBasePath() {
        return basePath;
    }

    public int getItemCount() {
        return items.size();
    }

    // 每页格子数量.
    public int getPageSize() {
        return rows * columns;
    }

    // 总页数, 有删除按钮时每页留出一个位置.
    public int getPageCount() {
        int itemCount = getItemCount();
        int pageCount = pageCountFor(itemCount);
        if (itemCount > 0 && hasDeleteButton) {
            return pageCountFor(itemCount + pageCount);
        }
        return pageCount;
    }

    /**
     * Rounds count up to whole pages. Rows and columns must be positive, because a page size of
     * zero throws ArithmeticException.
     */
    private int pageCountFor(int count) {
        int pageSize = getPageSize();
        int ret = count / pageSize;
        int remain = count % pageSize;
        if (remain > 0) {
            ret++;
        }
        return ret;
    }

    /**
     * Requires setCover to have been called. Decodes with the default density of
     * EmotionItem.loadBitmap.
     */
    public Bitmap loadCover(Context context) {
        return cover.loadBitmap(context);
    }

    /**
     * Returns the first item, in insertion order, whose tag equals tag. A null or empty tag
     * returns null.
     */
    public EmotionItem findByTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            for (EmotionItem item : items) {
                if (item.tag.equals(tag)) {
                    return item;
                }
            }
        }
        return null;
    }

    public EmotionItem findByPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            for (EmotionItem item : items) {
                if (item.path.equals(path)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * super.clone copies all fields shallowly. The item list and the options are then replaced, so
     * adding items to the copy leaves this pack alone, but the EmotionItem objects stay shared.
     * The cover copy keeps tag, path, the cached bitmap and its pack reference, which still points
     * at the pack the cover was created for.
     */
    public EmotionPack copy() {
        EmotionPack ret = null;
        try {
            ret = (EmotionPack)super.clone();
            ret.source = source;
            ret.cover = new EmotionItem();
            ret.cover.tag = cover.tag;
            ret.cover.path = cover.path;
            ret.cover.bitmap = cover.bitmap;
            ret.cover.pack = cover.pack;
            ret.initOptions();
            ret.items = new ArrayList<>();
            ret.items.addAll(items);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
