/*
 * Decodes a MaxiCode symbol by treating the bounding box of all dark pixels as the symbol, without
 * locating finder patterns. It samples a fixed 30 by 33 module grid inside that box and hands the
 * grid to ZXing's MaxiCode Decoder. The result has no result points and carries the error
 * correction level when the decoder reports one. Checked exceptions such as NotFoundException
 * escape unchanged through rethrowUnchecked.
 */
package barcode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.BinaryBitmap;

public final class MaxiCodeReader implements Reader {
   public static final ResultPoint[] NO_POINTS = new ResultPoint[0];
   public final Decoder decoder = new Decoder();

   @Override
   public final Result decode(BinaryBitmap image) {
      return this.decode(image, null);
   }

   @Override
   public final Result decode(BinaryBitmap image, Map hints) {
      try {
         BitMatrix matrix = image.getBlackMatrix();
         // Bounding box of all set modules
         int left = matrix.getWidth();
         // Each row is matrix.rowSize 32-bit words. left and top start at the loop limits and right and
         // bottom at -1, so any set bit moves them.
         int top = matrix.getHeight();
         int right = -1;
         int bottom = -1;
         for (int y = 0; y < matrix.getHeight(); y++) {
            for (int word = 0; word < matrix.getRowSize(); word++) {
               // getRow builds a fresh BitArray for row y on each word. Bit i of word w is pixel
               // w*32 + i.
               int bits = matrix.getRow(y, null).getBitArray()[word];
               if (bits != 0) {
                  if (y < top) {
                     top = y;
                  }
                  if (y > bottom) {
                     bottom = y;
                  }
                  int x = word * 32;
                  if (x < left) {
                     int bit;
                     // Shifting left by 31 - bit keeps bits 0 through bit, so the loop stops at
                     // the lowest set bit; for 0b1000 it stops at 3. bits is non-zero, so the loop
                     // ends.
                     for (bit = 0; bits << 31 - bit == 0; bit++) {}
                     int candidate = bit + x;
                     if (candidate < left) {
                        left = candidate;
                     }
                  }
                  // x + 31 is the last pixel this word can hold; the scan is skipped if right
                  // already lies past it.
                  if (x + 31 > right) {
                     int bit;
                     // bits >>> bit stays zero until bit reaches the highest set bit; for 0b1000
                     // that is 3.
                     for (bit = 31; bits >>> bit == 0; bit--) {}
                     int candidate = x + bit;
                     if (candidate > right) {
                        right = candidate;
                     }
                  }
               }
            }
         }
         int[] bounds;
         // An all-white matrix leaves right and bottom at -1, so bounds stays null and
         // NotFoundException follows.
         if (right >= left && bottom >= top) {
            bounds = new int[]{left, top, right - left + 1, bottom - top + 1};
         } else {
            bounds = null;
         }
         if (bounds == null) {
            throw NotFoundException.getNotFoundInstance();
         }
         int boundsLeft = bounds[0];
         int boundsTop = bounds[1];
         int width = bounds[2];
         int height = bounds[3];
         // Sample the 30x33 module grid; odd rows are shifted by half a module
         BitMatrix grid = new BitMatrix(30, 33);
         for (int row = 0; row < 33; row++) {
            // Centre of module row row, clamped inside the box. For example, height 66 gives y
            // offsets 1, 3 and 5 for rows 0, 1 and 2.
            int sampleY = Math.min((height / 2 + row * height) / 33, height - 1) + boundsTop;
            for (int column = 0; column < 30; column++) {
               int centerX = width / 2 + column * width;
               // Odd rows add width/2 before dividing by 30. For example, with width 60 and column
               // 0, even rows sample x offset 1 and odd rows x offset 2.
               if (matrix.get(Math.min(((row & 1) * width / 2 + centerX) / 30, width - 1) + boundsLeft, sampleY)) {
                  grid.set(column, row);
               }
            }
         }
         DecoderResult decoded = this.decoder.decode(grid, hints);
         ResultPoint[] points = MaxiCodeReader.NO_POINTS;
         com.google.zxing.BarcodeFormat format = com.google.zxing.BarcodeFormat.MAXICODE;
         String text = decoded.getText();
         byte[] rawBytes = decoded.getRawBytes();
         Result result = new Result(text, rawBytes, points, format);
         String ecLevel = decoded.getECLevel();
         if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
         }
         return result;
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   @Override
   public final void reset() {
   }

   // Rethrows checked decoding exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
