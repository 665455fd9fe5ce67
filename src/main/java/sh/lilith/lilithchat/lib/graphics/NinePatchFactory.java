/*
 * Builds a nine-patch at runtime from a bitmap that still carries its one-pixel marker border.
 * marks scans one border line for black runs; create reads all four border lines, crops the border
 * away and packs the runs and padding into the binary chunk NinePatchDrawable takes.
 */
package sh.lilith.lilithchat.lib.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a NinePatchDrawable of a raw (uncompiled) *.9.png bitmap: the 1-pixel border's black marks
 * give the stretch regions (top, left) and the content padding (bottom, right).
 */
public final class NinePatchFactory {
    private NinePatchFactory() {
    }

    public static NinePatchDrawable create(Context context, Bitmap bitmap, String srcName) {
        // Needs at least one content pixel inside the border; smaller or null bitmaps give null.
        if (bitmap == null || bitmap.getWidth() < 3 || bitmap.getHeight() < 3) {
            return null;
        }
        int w = bitmap.getWidth() - 2;
        int h = bitmap.getHeight() - 2;
        List<Integer> xDivs = marks(bitmap, true, 0);
        List<Integer> yDivs = marks(bitmap, false, 0);
        List<Integer> xPad = marks(bitmap, true, bitmap.getHeight() - 1);
        List<Integer> yPad = marks(bitmap, false, bitmap.getWidth() - 1);
        // Padding is measured from the edges: with content width 10 and a bottom run over pixels
        // 2..6 (marks [2, 7]), left is 2 and right is 10 - 7 = 3; no marks means zero padding.
        Rect padding = new Rect(
                xPad.isEmpty() ? 0 : xPad.get(0), yPad.isEmpty() ? 0 : yPad.get(0),
                xPad.isEmpty() ? 0 : w - xPad.get(xPad.size() - 1), yPad.isEmpty() ? 0 : h - yPad.get(yPad.size() - 1));
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, w, h);
        // One region per cell of the grid the divs cut: 2 x-divs and 2 y-divs give (2+1)*(2+1) =
        // 9.
        int colors = (xDivs.size() + 1) * (yDivs.size() + 1);
        // 32 header bytes (four count bytes, then seven ints) followed by one int per div and per
        // region, in the device's native byte order.
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.size() + yDivs.size() + colors)).order(ByteOrder.nativeOrder());
        chunk.put((byte) 1).put((byte) xDivs.size()).put((byte) yDivs.size()).put((byte) colors);
        chunk.putInt(0).putInt(0);
        chunk.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom);
        chunk.putInt(0);
        for (int x : xDivs) chunk.putInt(x);
        for (int y : yDivs) chunk.putInt(y);
        for (int i = 0; i < colors; i++) chunk.putInt(1);
        return new NinePatchDrawable(context.getResources(), content, chunk.array(), padding, srcName);
    }

    /** Start and end (exclusive) of each black run along one border line, in content coordinates. */
    private static List<Integer> marks(Bitmap b, boolean horizontal, int line) {
        List<Integer> result = new ArrayList<Integer>();
        int n = horizontal ? b.getWidth() - 2 : b.getHeight() - 2;
        boolean in = false;
        for (int i = 0; i < n; i++) {
            // Offsets by one to skip the corner pixel, so positions come out in content
            // coordinates.
            int p = horizontal ? b.getPixel(i + 1, line) : b.getPixel(line, i + 1);
            // Only fully opaque pure black counts as a mark; any tint or transparency ends a run.
            boolean black = Color.alpha(p) == 255 && Color.red(p) == 0 && Color.green(p) == 0 && Color.blue(p) == 0;
            if (black != in) {
                result.add(i);
                in = black;
            }
        }
        // A run reaching the far edge is closed with n, e.g. black through the last of 10 content
        // pixels ends with 10.
        if (in) {
            result.add(n);
        }
        return result;
    }
}
