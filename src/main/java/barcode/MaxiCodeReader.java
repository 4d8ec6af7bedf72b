package barcode;

import d1.b_2;
import d1.e_2;

import h1.c_2;

import java.util.Map;

import x0.i_2;
import x0.k_2;
import x0.m_2;
import x0.n_2;
import x0.o_2;

import app.core2.h_2;

/**
 * Finds the box around every set pixel and samples it as a fixed 30x33 grid. Stray set pixels
 * enlarge the box and skew every sample.
 */
public final class MaxiCodeReader implements k_2 {
   public static final o_2[] NO_POINTS = new o_2[0];
   public final c_2 decoder = new c_2(1);

   @Override
   public final m_2 a(h_2 image) {
      return this.b(image, null);
   }

   @Override
   public final m_2 b(h_2 image, Map hints) {
      try {
         b_2 matrix = image.j();
         // Bounding box of all set modules
         int left = matrix.a;
         // Each row is matrix.c 32-bit words. left and top start at the loop limits and right and
         // bottom at -1, so any set bit moves them.
         int top = matrix.b;
         int right = -1;
         int bottom = -1;
         for (int y = 0; y < matrix.b; y++) {
            for (int word = 0; word < matrix.c; word++) {
               int bits = matrix.d[matrix.c * y + word];
               if (bits != 0) {
                  if (y < top) {
                     top = y;
                  }
                  if (y > bottom) {
                     bottom = y;
                  }
                  int x = word * 32;
                  // A word is scanned only when it could still move the left edge.
                  if (x < left) {
                     int bit;
                     // Finds the lowest set bit, which is the leftmost pixel; bits != 0 ends the
                     // loop. For example, bits 0b1000 gives bit 3, so the pixel is at x+3.
                     for (bit = 0; bits << 31 - bit == 0; bit++) {}
                     int candidate = bit + x;
                     if (candidate < left) {
                        left = candidate;
                     }
                  }
                  if (x + 31 > right) {
                     int bit;
                     // Finds the highest set bit, the rightmost pixel. For example, bits
                     // 0x80000000 stops at bit 31, giving x+31.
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
         // When no bit is set, right stays -1, the box is null and decoding fails.
         if (right >= left && bottom >= top) {
            bounds = new int[]{left, top, right - left + 1, bottom - top + 1};
         } else {
            bounds = null;
         }
         if (bounds == null) {
            throw i_2.a();
         }
         int boundsLeft = bounds[0];
         int boundsTop = bounds[1];
         int width = bounds[2];
         int height = bounds[3];
         // Sample the 30x33 module grid; odd rows are shifted by half a module
         b_2 grid = new b_2(30, 33);
         for (int row = 0; row < 33; row++) {
            // Takes the centre of each row cell, clamped to the last pixel row. With height 66,
            // row 0 samples pixel 1 and row 32 samples pixel 65.
            int sampleY = Math.min((height / 2 + row * height) / 33, height - 1) + boundsTop;
            for (int column = 0; column < 30; column++) {
               int centerX = width / 2 + column * width;
               // Odd rows add half a cell before dividing. With width 60, column 0 samples x 1 on
               // even rows and x 2 on odd rows.
               if (matrix.b(Math.min(((row & 1) * width / 2 + centerX) / 30, width - 1) + boundsLeft, sampleY)) {
                  grid.g(column, row);
               }
            }
         }
         e_2 decoded = this.decoder.d(grid, hints);
         // No corner points are reported; every result gets the shared empty array.
         o_2[] points = MaxiCodeReader.NO_POINTS;
         x0.a_2 format = x0.a_2.MAXICODE;
         String text = decoded.b;
         byte[] rawBytes = decoded.a;
         m_2 result = new m_2(text, rawBytes, points, format);
         String ecLevel = decoded.d;
         if (ecLevel != null) {
            result.b(n_2.ERROR_CORRECTION_LEVEL, ecLevel);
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
