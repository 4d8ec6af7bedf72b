/*
 * Renders text as a square QR bitmap with ZXing and sets it on the image view; only kind 3 is
 * handled. It reads the view's size and sets its image, so it has to run on the UI thread.
 */
package runnables;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.util.AppUtils;

import java.util.EnumMap;
import java.util.Map;

/**
 * Posted to a view's queue. Kind 3 draws text as a QR code into the image view, as large as the
 * view (512 px while it has no size yet).
 */
public final class ViewPostTask implements Runnable {

    public final Activity activity;
    public final ImageView view;
    public final int kind;
    public final String text;

    public ViewPostTask(Activity activity, ImageView view, int kind, String text) {
        this.activity = activity;
        this.view = view;
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                // Uses the larger side so the code fills the view; for example, a 600x400 view
                // requests a 600x600 code.
                int size = Math.max(view.getWidth(), view.getHeight());
                if (size <= 0) {
                    size = 512;
                }
                Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                // A quiet zone of one module instead of ZXing's default leaves more room for the
                // code itself.
                hints.put(EncodeHintType.MARGIN, 1);
                try {
                    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
                    // The matrix can be larger than requested when the code needs more modules, so
                    // the bitmap takes the matrix's own width and height.
                    int width = matrix.getWidth();
                    int height = matrix.getHeight();
                    int[] pixels = new int[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // Row-major index: set modules become opaque black and all others
                            // opaque white.
                            pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                        }
                    }
                    view.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
                } catch (WriterException e) {
                    AppUtils.logThrowable("ViewPostTask", e);
                }
                break;
            }
        }
    }
}
