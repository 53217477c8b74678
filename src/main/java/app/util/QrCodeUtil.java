/*
 * Turns a string into a QR code bitmap: ZXing encodes it to a module matrix, each cell becomes a
 * black or white pixel of an ARGB bitmap, and an optional logo is then drawn over the center.
 * createQrCode is the entry point and calls overlayCenter only when a logo is given.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.HashMap;
import java.util.Map;

/*************************************************************
 * QRCodeUtil - creates QR code bitmaps, optionally with a logo
 * drawn in the center.
 */
public class QrCodeUtil
{
    /**
     * Returns null for a null or zero-sized source, and the source itself for a null or zero-sized
     * icon; otherwise a new bitmap with the icon drawn on top.
     */
    private static Bitmap overlayCenter(Bitmap srcImg, Bitmap iconImg) {
        if (srcImg == null) {
            return null;
        } else if (iconImg == null) {
            return srcImg;
        } else {
            int srcWidth = srcImg.getWidth();
            int srcHeight = srcImg.getHeight();
            int iconWidth = iconImg.getWidth();
            int iconHeight = iconImg.getHeight();
            if (srcWidth != 0 && srcHeight != 0) {
                if (iconWidth != 0 && iconHeight != 0) {
                    // Scales the icon to one fifth of the source width, e.g. a 1000-wide source
                    // and a 400-wide icon give 200 / 400 = 0.5.
                    float times = 1.0F * ((float) srcWidth / 5) / iconWidth;
                    Bitmap bmp = Bitmap.createBitmap(srcWidth, srcHeight, Config.ARGB_8888);
                    try {
                        Canvas can = new Canvas(bmp);
                        // The code is drawn before scaling, so only the icon is resized.
                        can.drawBitmap(srcImg, 0.0F, 0.0F, null);
                        // Scaling about the center keeps the icon, placed centered at full size,
                        // centered after it shrinks or grows.
                        can.scale(times, times, srcWidth / 2, srcHeight / 2);
                        can.drawBitmap(iconImg, (float) ((srcWidth - iconWidth) / 2), (float) ((srcHeight - iconHeight) / 2), null);
                        can.save(Canvas.ALL_SAVE_FLAG);
                        can.restore();
                        return bmp;
                    } catch (Exception e) {
                        e.getStackTrace();
                        return null;
                    }
                } else {
                    return srcImg;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * bitmapWidth and bitmapHeight are not used; the code is always encoded at 1000x1000.
     *
     * @param url content to encode
     * @return bitmap, or null if url is empty or encoding fails
     */
    public static Bitmap createQrCode(final String url, final int bitmapWidth, final int bitmapHeight, final Bitmap logo) {
        Bitmap bitmap = null;

        try {
            if (url != null && !"".equals(url)) {
                AppLog.logInfoMessage("QRCodeUtil", "createQRImage :" + url);
                Map hints = new HashMap();
                // UTF-8 lets non-ASCII text encode, level M sets the error correction, and margin
                // 0 leaves no quiet zone around the code.
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
                hints.put(EncodeHintType.MARGIN, 0);
                BitMatrix matrix = (new QRCodeWriter()).encode(url, BarcodeFormat.QR_CODE, 1000, 1000, hints);
                // The pixel array and bitmap take the matrix's own width and height rather than
                // the requested 1000.
                int[] pixels = new int[matrix.getHeight() * matrix.getWidth()];

                for (int y = 0; y < matrix.getHeight(); ++y) {
                    for (int x = 0; x < matrix.getWidth(); ++x) {
                        if (matrix.get(x, y)) {
                            // Row-major index: row y starts at width x y.
                            pixels[matrix.getWidth() * y + x] = Color.BLACK;
                        } else {
                            pixels[matrix.getWidth() * y + x] = Color.WHITE;
                        }
                    }
                }

                bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Config.ARGB_8888);
                // The stride equals the width because the pixel rows are packed with no gap.
                bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
                // With a logo, the result comes from overlayCenter and is null if drawing fails
                // there.
                return logo != null ? overlayCenter(bitmap, logo) : bitmap;
            }
        } catch (WriterException e) {
            // Only WriterException is caught here; it leads to the null return below.
            e.printStackTrace();
        }

        return null;
    }
}
