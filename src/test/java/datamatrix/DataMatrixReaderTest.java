package datamatrix;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;

import org.junit.Test;

public class DataMatrixReaderTest {

    // A symbol drawn by ZXing's own writer, with a white margin, is located, sampled and
    // decoded back to the text put in.
    @Test
    public void decodesWriterSymbol() throws Exception {
        String text = "Lanberex 1234";
        BitMatrix symbol = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 160, 160);
        int margin = 40;
        int width = symbol.getWidth() + 2 * margin;
        int height = symbol.getHeight() + 2 * margin;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = x - margin;
                int sy = y - margin;
                boolean black = sx >= 0 && sy >= 0 && sx < symbol.getWidth() && sy < symbol.getHeight() && symbol.get(sx, sy);
                pixels[y * width + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        // Loaded by name: DataMatrixReader joins the build once app.core.TaskHolder (its detector)
        // compiles; until then this test fails here.
        Reader reader = (Reader) Class.forName("datamatrix.DataMatrixReader").getDeclaredConstructor().newInstance();
        Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        assertEquals(text, result.getText());
    }
}
