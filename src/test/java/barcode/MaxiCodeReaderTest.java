/*
 * Checks that MaxiCodeReader rejects an image with nothing in it. An all-white 120 by 120 ARGB
 * picture is wrapped in a HybridBinarizer and a BinaryBitmap, and decode must throw
 * NotFoundException.
 */
package barcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;

import org.junit.Test;

public class MaxiCodeReaderTest {

    // A blank image has no set pixel, so the bounding box is null and the reader reports
    // NotFoundException.
    @Test(expected = NotFoundException.class)
    public void blankImageIsNotFound() throws Exception {
        int[] pixels = new int[120 * 120];
        // Opaque white in every pixel, so every luminance value is at the top of the range.
        Arrays.fill(pixels, 0xFFFFFFFF);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, pixels)));
        new MaxiCodeReader().decode(image);
    }
}
