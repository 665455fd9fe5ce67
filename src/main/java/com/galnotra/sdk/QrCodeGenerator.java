package com.galnotra.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 二维码生成工具
 *
 */
public class QrCodeGenerator {

    /**
     * 创建指定大小、指定内容的二维码位图，二维码默认使用黑白两色编码。
     *
     * @param content      二维码内容
     * @param widthPixels  二维码图片的宽度
     * @param heightPixels 二维码图片的高度
     * @return 指定内容和大小的二维码图片，以{@link Bitmap}的形式返回。当由于某种原因无法生成二维码图片时，返回null。
     */
    @Nullable
    public static Bitmap createQrCode(String content, int widthPixels, int heightPixels) {
        // Defaults are UTF-8 text, the highest error-correction level "H" and a quiet-zone margin
        // of 2 modules, drawn black on white.
        return createQrCode(
                content, widthPixels, heightPixels,
                "UTF-8", "H", "2",
                Color.BLACK, Color.WHITE
        );
    }

    /**
     * 创建指定大小、指定内容的二维码位图，并可以有针对的设置二维码的编码格式和颜色。
     *
     * @param content         二维码内容
     * @param widthPixels     二维码图片的宽度
     * @param heightPixels    二维码图片的高度
     * @param characterSet    二维码图片的编码格式。为null或空串时不设置，使用相关库的默认编码格式。
     * @param errorCorrection 二维码图片的校正级别。为null或空串时不设置，使用相关库的默认校正级别。
     * @param margin          二维码图片的外边距。为null或空串时不设置，使用相关库的默认外边距。
     * @param onColor         二维码图形部分的颜色。
     * @param offColor        二维码背景部分的颜色。
     * @return 指定内容、大小的二维码位图。当由于某种原因无法生成二维码图片时，返回null。
     */
    @Nullable
    public static Bitmap createQrCode(
            String content, int widthPixels, int heightPixels,
            @Nullable String characterSet, @Nullable String errorCorrection,
            @Nullable String margin,
            @ColorInt int onColor, @ColorInt int offColor
    ) {
        // Empty or null content gives null before the encoder is reached.
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // A bitmap cannot be created with a zero or negative size, so such sizes give null.
        if (widthPixels <= 0 || heightPixels <= 0) {
            return null;
        }

        try {
            // Hint values stay as strings; the encoder reads "H" and "2" from their text form.
            Hashtable<EncodeHintType, String> hints =
                    new Hashtable<EncodeHintType, String>();

            if (!TextUtils.isEmpty(characterSet)) {
                hints.put(EncodeHintType.CHARACTER_SET, characterSet);
            }

            if (!TextUtils.isEmpty(errorCorrection)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
            }

            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }

            // The matrix is built at the requested pixel size, so each matrix cell maps to one
            // bitmap pixel below.
            BitMatrix matrix = new QRCodeWriter().encode(
                    content, BarcodeFormat.QR_CODE,
                    widthPixels, heightPixels, hints
            );
            // Row-major buffer: the pixel at column c and row r sits at r * width + c, e.g. width
            // 200, row 3, column 5 gives index 605.
            int[] pixels = new int[widthPixels * heightPixels];
            for (int row = 0; row < heightPixels; row++) {
                for (int col = 0; col < widthPixels; col++) {
                    // BitMatrix.get takes (x, y), which is why column comes before row here.
                    if (matrix.get(col, row)) {
                        pixels[row * widthPixels + col] = onColor;
                    } else {
                        pixels[row * widthPixels + col] = offColor;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(
                    widthPixels, heightPixels,
                    Bitmap.Config.ARGB_8888
            );
            // The stride equals the width because the buffer rows are packed with no padding.
            bitmap.setPixels(
                    pixels, 0, widthPixels,
                    0, 0, widthPixels, heightPixels
            );

            return bitmap;
        } catch (WriterException e) {
            // Encoding failures are logged and turned into a null result rather than thrown.
            e.printStackTrace();
            return null;
        }
    }
}
