package datamatrix;

import app.util2.CommonUtilKt;

import d1.b_2;
import d1.e_2;

import app.core.f_2;

import h1.c_2;

import java.util.List;
import java.util.Map;

import x0.i_2;
import x0.k_2;
import x0.m_2;
import x0.n_2;
import x0.o_2;

import app.core2.h_2;

public final class DataMatrixReader implements k_2 {

    /**
     * Shared zero-length array returned by the PURE_BARCODE path, which reports no points.
     */
    public static final o_2[] EMPTY_POINTS = new o_2[0];
    /**
     * One decoder per reader instance, reused by every call to b.
     */
    public final c_2 decoder = new c_2(0);

    @Override
    public final m_2 a(h_2 image) {
        return b(image, null);
    }

    @Override
    public final m_2 b(h_2 image, Map map) {
        try {
            o_2[] resultPoints;
            e_2 decoderResult;
            // Without a PURE_BARCODE hint the symbol is located in the image; with the hint the
            // image is read as an unrotated symbol.
            if (map == null || !map.containsKey(x0.c_2.PURE_BARCODE)) {
                b_2 blackMatrix = image.j();
                f_2 detector = new f_2(blackMatrix, 7);
                o_2[] corners = ((e1.a_2) detector.c).b();
                o_2 cornerA = corners[0];
                o_2 cornerB = corners[1];
                o_2 cornerC = corners[3];
                o_2 cornerD = corners[2];
                // The next four values are compared so that the side giving the smallest w result
                // decides the rotation of ordered.
                int minTransitions = detector.w(cornerA, cornerB);
                int transitionsBC = detector.w(cornerB, cornerC);
                int transitionsCD = detector.w(cornerC, cornerD);
                int transitionsDA = detector.w(cornerD, cornerA);
                o_2[] ordered = {cornerD, cornerA, cornerB, cornerC};
                // Comparisons are strict, so on a tie the earlier rotation is kept.
                if (minTransitions > transitionsBC) {
                    ordered[0] = cornerA;
                    ordered[1] = cornerB;
                    ordered[2] = cornerC;
                    ordered[3] = cornerD;
                    minTransitions = transitionsBC;
                }
                if (minTransitions > transitionsCD) {
                    ordered[0] = cornerB;
                    ordered[1] = cornerC;
                    ordered[2] = cornerD;
                    ordered[3] = cornerA;
                    minTransitions = transitionsCD;
                }
                if (minTransitions > transitionsDA) {
                    ordered[0] = cornerC;
                    ordered[1] = cornerD;
                    ordered[2] = cornerA;
                    ordered[3] = cornerB;
                }
                o_2 first = ordered[0];
                o_2 second = ordered[1];
                o_2 third = ordered[2];
                o_2 fourth = ordered[3];
                // Both middle points are shifted by four times (w from first to fourth plus one),
                // and the two results are compared to pick one of two rotations.
                int shift = detector.w(first, fourth) + 1;
                o_2 shiftedSecond = f_2.s(second, third, shift * 4);
                o_2 shiftedThird = f_2.s(third, second, shift * 4);
                if (detector.w(shiftedSecond, first) < detector.w(shiftedThird, fourth)) {
                    ordered[0] = first;
                    ordered[1] = second;
                    ordered[2] = third;
                    ordered[3] = fourth;
                } else {
                    ordered[0] = second;
                    ordered[1] = third;
                    ordered[2] = fourth;
                    ordered[3] = first;
                }
                o_2 pointA = ordered[0];
                o_2 pointB = ordered[1];
                o_2 pointC = ordered[2];
                o_2 pointD = ordered[3];
                int transitionsAD = detector.w(pointA, pointD);
                o_2 shiftedA = f_2.s(pointA, pointB, (detector.w(pointB, pointD) + 1) * 4);
                o_2 shiftedC = f_2.s(pointC, pointB, (transitionsAD + 1) * 4);
                int transitionsTop = detector.w(shiftedA, pointD);
                int transitionsRight = detector.w(shiftedC, pointD);
                // Each candidate is pointD plus the opposite edge vector divided by (count + 1).
                // For example, an edge of (40, 0) and a count of 9 put candidate1 at pointD + (4,
                // 0).
                o_2 candidate1 = new o_2((pointC.a - pointB.a) / (transitionsTop + 1) + pointD.a, (pointC.b - pointB.b) / (transitionsTop + 1) + pointD.b);
                o_2 candidate2 = new o_2((pointA.a - pointB.a) / (transitionsRight + 1) + pointD.a, (pointA.b - pointB.b) / (transitionsRight + 1) + pointD.b);
                // Pick the valid candidate; if both are valid, the one with more transitions to the shifted points wins
                o_2 fourthCorner = !detector.k(candidate1) ? detector.k(candidate2) ? candidate2 : null : !detector.k(candidate2) || detector.w(shiftedA, candidate1) + detector.w(shiftedC, candidate1) > detector.w(shiftedA, candidate2) + detector.w(shiftedC, candidate2) ? candidate1 : candidate2;
                ordered[3] = fourthCorner;
                // Thrown when neither candidate passed k.
                if (fourthCorner == null) {
                    throw i_2.a();
                }
                o_2 edgeA = ordered[0];
                o_2 edgeB = ordered[1];
                o_2 edgeC = ordered[2];
                int transitionsToFourth = detector.w(edgeA, fourthCorner) + 1;
                o_2 shiftedEdgeA = f_2.s(edgeA, edgeB, (detector.w(edgeC, fourthCorner) + 1) * 4);
                o_2 shiftedEdgeC = f_2.s(edgeC, edgeB, transitionsToFourth * 4);
                int dimensionTop = detector.w(shiftedEdgeA, fourthCorner) + 1;
                int dimensionRight = detector.w(shiftedEdgeC, fourthCorner) + 1;
                // Odd counts are rounded up to the next even value, so 13 becomes 14. Both
                // dimensions are always even after this step.
                if ((dimensionTop & 1) == 1) {
                    dimensionTop++;
                }
                if ((dimensionRight & 1) == 1) {
                    dimensionRight++;
                }
                float centerX = (edgeA.a + edgeB.a + edgeC.a + fourthCorner.a) / 4.0f;
                float centerY = (edgeA.b + edgeB.b + edgeC.b + fourthCorner.b) / 4.0f;
                o_2 movedA = f_2.o(edgeA, centerX, centerY);
                o_2 movedB = f_2.o(edgeB, centerX, centerY);
                o_2 movedC = f_2.o(edgeC, centerX, centerY);
                o_2 movedD = f_2.o(fourthCorner, centerX, centerY);
                // Points are shifted by four times the rounded dimensions, so 14 gives a shift of
                // 56.
                int rightShift = dimensionRight * 4;
                int topShift = dimensionTop * 4;
                o_2 gridPoint1 = f_2.s(f_2.s(movedA, movedB, rightShift), movedD, topShift);
                o_2 gridPoint2 = f_2.s(f_2.s(movedB, movedA, rightShift), movedC, topShift);
                o_2 gridPoint3 = f_2.s(f_2.s(movedC, movedD, rightShift), movedB, topShift);
                o_2 gridPoint4 = f_2.s(f_2.s(movedD, movedC, rightShift), movedA, topShift);
                int dimensionX = detector.w(gridPoint1, gridPoint4) + 1;
                int dimensionY = detector.w(gridPoint3, gridPoint4) + 1;
                if ((dimensionX & 1) == 1) {
                    dimensionX++;
                }
                if ((dimensionY & 1) == 1) {
                    dimensionY++;
                }
                // If neither side is 1.5 times the other or more, the grid is treated as square
                // and both take the larger value. For example, 10 and 12 become 12 by 12, but 12
                // and 26 stay rectangular.
                if ((dimensionX << 2) < dimensionY * 6 && (dimensionY << 2) < dimensionX * 6) {
                    dimensionX = Math.max(dimensionX, dimensionY);
                    dimensionY = Math.max(dimensionX, dimensionY);
                }
                b_2 bitMatrix = (b_2) detector.b_3;
                float sampleMaxX = dimensionX - 0.5f;
                float sampleMaxY = dimensionY - 0.5f;
                // The first eight numbers are the centres of the corner cells of a dimensionX by
                // dimensionY grid. The last eight are gridPoint1, 4, 3 and 2 in matching order, so
                // reordering either list mirrors or rotates the sample.
                b_2 sampleGrid = CommonUtilKt.sampleGrid(bitMatrix, dimensionX, dimensionY, d1.h_2.a(0.5f, 0.5f, sampleMaxX, 0.5f, sampleMaxX, sampleMaxY, 0.5f, sampleMaxY, gridPoint1.a, gridPoint1.b, gridPoint4.a, gridPoint4.b, gridPoint3.a, gridPoint3.b, gridPoint2.a, gridPoint2.b));
                o_2[] detectedPoints = {gridPoint1, gridPoint2, gridPoint3, gridPoint4};
                f_2 detectorResult = new f_2(sampleGrid, detectedPoints, 6);
                decoderResult = this.decoder.c(sampleGrid);
                resultPoints = (o_2[]) detectorResult.c;
            } else {
                b_2 blackMatrix = image.j();
                // A null from f or c means nothing was found to read, so the call fails.
                int[] topLeft = blackMatrix.f();
                int[] bottomRight = blackMatrix.c();
                if (topLeft == null || bottomRight == null) {
                    throw i_2.a();
                }
                int width = blackMatrix.a;
                int x = topLeft[0];
                int y = topLeft[1];
                // The module size is the length of the run along the top row for which b is true.
                // A run reaching the image edge, or of length zero, aborts the read.
                while (x < width && blackMatrix.b(x, y)) {
                    x++;
                }
                if (x == width) {
                    throw i_2.a();
                }
                int moduleSize = x - topLeft[0];
                if (moduleSize == 0) {
                    throw i_2.a();
                }
                int top = topLeft[1];
                // Integer division: a 100 pixel span with 5 pixel modules gives 20 modules. A
                // remainder smaller than one module is dropped.
                int matrixWidth = (bottomRight[0] - topLeft[0] + 1) / moduleSize;
                int matrixHeight = (bottomRight[1] - top + 1) / moduleSize;
                if (matrixWidth <= 0 || matrixHeight <= 0) {
                    throw i_2.a();
                }
                // Half a module is added so each sample falls mid-module; 5 pixel modules give an
                // offset of 2.
                int nudge = moduleSize / 2;
                int nudgedTop = top + nudge;
                int nudgedLeft = topLeft[0] + nudge;
                b_2 bits = new b_2(matrixWidth, matrixHeight);
                for (int row = 0; row < matrixHeight; row++) {
                    int rowOffset = (row * moduleSize) + nudgedTop;
                    for (int column = 0; column < matrixWidth; column++) {
                        if (blackMatrix.b((column * moduleSize) + nudgedLeft, rowOffset)) {
                            bits.g(column, row);
                        }
                    }
                }
                decoderResult = this.decoder.c(bits);
                resultPoints = EMPTY_POINTS;
            }
            m_2 result = new m_2(decoderResult.b, decoderResult.a, resultPoints, x0.a_2.DATA_MATRIX);
            List byteSegments = decoderResult.c;
            if (byteSegments != null) {
                result.b(n_2.BYTE_SEGMENTS, byteSegments);
            }
            String ecLevel = decoderResult.d;
            if (ecLevel != null) {
                result.b(n_2.ERROR_CORRECTION_LEVEL, ecLevel);
            }
            // The symbology identifier is "]d" followed by the decoder's h value.
            result.b(n_2.SYMBOLOGY_IDENTIFIER, "]d" + decoderResult.h);
            return result;
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked ones included. The throw keyword
            // only satisfies the compiler, because sneakyThrow never returns normally.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void reset() {
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
