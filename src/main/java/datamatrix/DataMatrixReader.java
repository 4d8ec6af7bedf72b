/*
 * Decodes a Data Matrix symbol from a binarized image into a Result that carries the text, the raw
 * bytes, the corner points and metadata. Without a PURE_BARCODE hint, a CornerDetector finds four
 * corners, and transition counts between them decide their order and two edge module counts. Those
 * counts build four grid corners, and the grid is sampled through a perspective transform. With
 * the hint, the symbol is taken as axis-aligned and module centres are sampled straight from its
 * bounding box. Both paths feed the shared Decoder, and any failure is rethrown unchanged.
 */
package datamatrix;

import com.google.zxing.common.GridSampler;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import app.core.TaskHolder;

import com.google.zxing.datamatrix.decoder.Decoder;

import detector.CornerDetector;

import java.util.List;
import java.util.Map;

import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.BinaryBitmap;

public final class DataMatrixReader implements Reader {

    /**
     * A shared zero-length array used as the result points of the pure-barcode path, because that
     * path reports no symbol location.
     */
    public static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];
    /**
     * One decoder per reader instance, reused by every call to decode.
     */
    public final Decoder decoder = new Decoder();

    /**
     * Delegates with null hints, so the corner-detection path always runs.
     */
    @Override
    public final Result decode(BinaryBitmap image) {
        return decode(image, null);
    }

    @Override
    public final Result decode(BinaryBitmap image, Map map) {
        try {
            ResultPoint[] resultPoints;
            DecoderResult decoderResult;
            // Only the presence of the PURE_BARCODE key is checked and its value is ignored, so a
            // hint mapped to false still selects the pure path.
            if (map == null || !map.containsKey(com.google.zxing.DecodeHintType.PURE_BARCODE)) {
                BitMatrix blackMatrix = image.getBlackMatrix();
                // The holder built from the black matrix and 7 exposes a CornerDetector as
                // payload, and its extra field is read later as the BitMatrix to sample.
                TaskHolder detector = new TaskHolder(blackMatrix, 7);
                ResultPoint[] corners = ((CornerDetector) detector.payload).findCorners();
                ResultPoint cornerA = corners[0];
                ResultPoint cornerB = corners[1];
                // Index 3 becomes C and index 2 becomes D, so the four sides compared below are
                // A-B, B-C, C-D and D-A.
                ResultPoint cornerC = corners[3];
                ResultPoint cornerD = corners[2];
                // minTransitions starts as the A-B count and ends as the lowest side count seen;
                // later checks use it.
                int minTransitions = detector.transitionsBetween(cornerA, cornerB);
                int transitionsBC = detector.transitionsBetween(cornerB, cornerC);
                int transitionsCD = detector.transitionsBetween(cornerC, cornerD);
                int transitionsDA = detector.transitionsBetween(cornerD, cornerA);
                // The default order puts A-B at positions 1-2, and each strictly lower count
                // rotates so that its side lands there. For example, A-B 10, B-C 4, C-D 12 and D-A
                // 4 give A,B,C,D, because the tie with D-A keeps the earlier side.
                ResultPoint[] ordered = {cornerD, cornerA, cornerB, cornerC};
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
                // This is the last comparison, so minTransitions is not updated here.
                if (minTransitions > transitionsDA) {
                    ordered[0] = cornerC;
                    ordered[1] = cornerD;
                    ordered[2] = cornerA;
                    ordered[3] = cornerB;
                }
                ResultPoint first = ordered[0];
                ResultPoint second = ordered[1];
                ResultPoint third = ordered[2];
                ResultPoint fourth = ordered[3];
                // shift is the first-to-fourth transition count plus one, and shift * 4 is passed
                // to interpolatePoint from each end of the second-third side.
                int shift = detector.transitionsBetween(first, fourth) + 1;
                ResultPoint shiftedSecond = TaskHolder.interpolatePoint(second, third, shift * 4);
                ResultPoint shiftedThird = TaskHolder.interpolatePoint(third, second, shift * 4);
                // Whichever shifted end has fewer transitions back to its outer corner decides the
                // order: it is kept as is, or rotated one step so second becomes first.
                if (detector.transitionsBetween(shiftedSecond, first) < detector.transitionsBetween(shiftedThird, fourth)) {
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
                ResultPoint pointA = ordered[0];
                ResultPoint pointB = ordered[1];
                ResultPoint pointC = ordered[2];
                ResultPoint pointD = ordered[3];
                // B is the corner shared by the two sides used below to extrapolate the missing
                // corner; pointD's slot in ordered is overwritten with the chosen corner.
                int transitionsAD = detector.transitionsBetween(pointA, pointD);
                ResultPoint shiftedA = TaskHolder.interpolatePoint(pointA, pointB, (detector.transitionsBetween(pointB, pointD) + 1) * 4);
                ResultPoint shiftedC = TaskHolder.interpolatePoint(pointC, pointB, (transitionsAD + 1) * 4);
                int transitionsTop = detector.transitionsBetween(shiftedA, pointD);
                int transitionsRight = detector.transitionsBetween(shiftedC, pointD);
                // candidate1 adds the B-to-C vector divided by transitionsTop + 1 to pointD, in
                // float arithmetic. For example, C - B = (120, 0) with transitionsTop 11 adds (10,
                // 0).
                ResultPoint candidate1 = new ResultPoint((pointC.getX() - pointB.getX()) / (transitionsTop + 1) + pointD.getX(), (pointC.getY() - pointB.getY()) / (transitionsTop + 1) + pointD.getY());
                // candidate2 does the same with the B-to-A vector and transitionsRight.
                ResultPoint candidate2 = new ResultPoint((pointA.getX() - pointB.getX()) / (transitionsRight + 1) + pointD.getX(), (pointA.getY() - pointB.getY()) / (transitionsRight + 1) + pointD.getY());
                // Pick the valid candidate; if both are valid, the one with more transitions to the shifted points wins
                ResultPoint fourthCorner = !detector.isInside(candidate1) ? detector.isInside(candidate2) ? candidate2 : null : !detector.isInside(candidate2) || detector.transitionsBetween(shiftedA, candidate1) + detector.transitionsBetween(shiftedC, candidate1) > detector.transitionsBetween(shiftedA, candidate2) + detector.transitionsBetween(shiftedC, candidate2) ? candidate1 : candidate2;
                // ordered[3] is written before the null check, so on failure it holds null when
                // the exception leaves.
                ordered[3] = fourthCorner;
                // Thrown when neither candidate passed isInside.
                if (fourthCorner == null) {
                    throw NotFoundException.getNotFoundInstance();
                }
                ResultPoint edgeA = ordered[0];
                ResultPoint edgeB = ordered[1];
                ResultPoint edgeC = ordered[2];
                // Transition counts are recomputed against the chosen corner, because the edge
                // estimates below depend on it.
                int transitionsToFourth = detector.transitionsBetween(edgeA, fourthCorner) + 1;
                ResultPoint shiftedEdgeA = TaskHolder.interpolatePoint(edgeA, edgeB, (detector.transitionsBetween(edgeC, fourthCorner) + 1) * 4);
                ResultPoint shiftedEdgeC = TaskHolder.interpolatePoint(edgeC, edgeB, transitionsToFourth * 4);
                int dimensionTop = detector.transitionsBetween(shiftedEdgeA, fourthCorner) + 1;
                int dimensionRight = detector.transitionsBetween(shiftedEdgeC, fourthCorner) + 1;
                // An odd count is rounded up to the next even value, for example 13 becomes 14;
                // the same is done for dimensionRight.
                if ((dimensionTop & 1) == 1) {
                    dimensionTop++;
                }
                if ((dimensionRight & 1) == 1) {
                    dimensionRight++;
                }
                // The centre is the plain average of the four corners, and each corner is then
                // passed with it to pushAwayFromEdge.
                float centerX = (edgeA.getX() + edgeB.getX() + edgeC.getX() + fourthCorner.getX()) / 4.0f;
                float centerY = (edgeA.getY() + edgeB.getY() + edgeC.getY() + fourthCorner.getY()) / 4.0f;
                ResultPoint movedA = TaskHolder.pushAwayFromEdge(edgeA, centerX, centerY);
                ResultPoint movedB = TaskHolder.pushAwayFromEdge(edgeB, centerX, centerY);
                ResultPoint movedC = TaskHolder.pushAwayFromEdge(edgeC, centerX, centerY);
                ResultPoint movedD = TaskHolder.pushAwayFromEdge(fourthCorner, centerX, centerY);
                // The shifts are four times the even module estimates, for example dimensionRight
                // 14 gives 56.
                int rightShift = dimensionRight * 4;
                int topShift = dimensionTop * 4;
                // Each grid point moves a corner toward one neighbour by rightShift, then moves
                // that result toward another corner by topShift.
                ResultPoint gridPoint1 = TaskHolder.interpolatePoint(TaskHolder.interpolatePoint(movedA, movedB, rightShift), movedD, topShift);
                ResultPoint gridPoint2 = TaskHolder.interpolatePoint(TaskHolder.interpolatePoint(movedB, movedA, rightShift), movedC, topShift);
                ResultPoint gridPoint3 = TaskHolder.interpolatePoint(TaskHolder.interpolatePoint(movedC, movedD, rightShift), movedB, topShift);
                ResultPoint gridPoint4 = TaskHolder.interpolatePoint(TaskHolder.interpolatePoint(movedD, movedC, rightShift), movedA, topShift);
                // The final dimensions count transitions along gridPoint1-gridPoint4 and
                // gridPoint3-gridPoint4, and are again rounded up to even.
                int dimensionX = detector.transitionsBetween(gridPoint1, gridPoint4) + 1;
                int dimensionY = detector.transitionsBetween(gridPoint3, gridPoint4) + 1;
                if ((dimensionX & 1) == 1) {
                    dimensionX++;
                }
                if ((dimensionY & 1) == 1) {
                    dimensionY++;
                }
                // When neither side exceeds 1.5 times the other, both become the larger value. For
                // example, 10 and 12 give 40 < 72 and 48 < 60, so both become 12, while 10 and 16
                // fail because 64 < 60 is false, so they stay as they are.
                if ((dimensionX << 2) < dimensionY * 6 && (dimensionY << 2) < dimensionX * 6) {
                    dimensionX = Math.max(dimensionX, dimensionY);
                    dimensionY = Math.max(dimensionX, dimensionY);
                }
                BitMatrix bitMatrix = (BitMatrix) detector.extra;
                // The 0.5 offsets put samples at module centres: for 14 modules the source square
                // runs from 0.5 to 13.5, and its corners map to gridPoint1, gridPoint4, gridPoint3
                // and gridPoint2 in order.
                float sampleMaxX = dimensionX - 0.5f;
                float sampleMaxY = dimensionY - 0.5f;
                BitMatrix sampleGrid = GridSampler.getInstance().sampleGrid(bitMatrix, dimensionX, dimensionY, com.google.zxing.common.PerspectiveTransform.quadrilateralToQuadrilateral(0.5f, 0.5f, sampleMaxX, 0.5f, sampleMaxX, sampleMaxY, 0.5f, sampleMaxY, gridPoint1.getX(), gridPoint1.getY(), gridPoint4.getX(), gridPoint4.getY(), gridPoint3.getX(), gridPoint3.getY(), gridPoint2.getX(), gridPoint2.getY()));
                ResultPoint[] detectedPoints = {gridPoint1, gridPoint2, gridPoint3, gridPoint4};
                // The grid and its corners are wrapped together, and the payload is read back as
                // the result points.
                TaskHolder detectorResult = new TaskHolder(sampleGrid, detectedPoints, 6);
                // Decoder failures propagate through the catch below.
                decoderResult = this.decoder.decode(sampleGrid);
                resultPoints = (ResultPoint[]) detectorResult.payload;
            } else {
                BitMatrix blackMatrix = image.getBlackMatrix();
                // A null from getTopLeftOnBit or getBottomRightOnBit means nothing was found to read, so the call fails.
                int[] topLeft = blackMatrix.getTopLeftOnBit();
                int[] bottomRight = blackMatrix.getBottomRightOnBit();
                if (topLeft == null || bottomRight == null) {
                    throw NotFoundException.getNotFoundInstance();
                }
                int width = blackMatrix.getWidth();
                int x = topLeft[0];
                int y = topLeft[1];
                // The module size is the length of the run along the top row for which get is true.
                // A run reaching the image edge, or of length zero, aborts the read.
                while (x < width && blackMatrix.get(x, y)) {
                    x++;
                }
                if (x == width) {
                    throw NotFoundException.getNotFoundInstance();
                }
                int moduleSize = x - topLeft[0];
                if (moduleSize == 0) {
                    throw NotFoundException.getNotFoundInstance();
                }
                int top = topLeft[1];
                // The bounding box width divided by the module size gives the module count. For
                // example, left 10, right 109 and module 5 give 100 / 5 = 20 columns.
                int matrixWidth = (bottomRight[0] - topLeft[0] + 1) / moduleSize;
                int matrixHeight = (bottomRight[1] - top + 1) / moduleSize;
                if (matrixWidth <= 0 || matrixHeight <= 0) {
                    throw NotFoundException.getNotFoundInstance();
                }
                // Half a module is added so each sample falls in a module's centre: module 5 gives
                // a nudge of 2, so column c is read at x = 12 + 5c.
                int nudge = moduleSize / 2;
                int nudgedTop = top + nudge;
                int nudgedLeft = topLeft[0] + nudge;
                BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
                // One sample is taken per module, and a bit is set only where the black matrix is
                // on.
                for (int row = 0; row < matrixHeight; row++) {
                    int rowOffset = (row * moduleSize) + nudgedTop;
                    for (int column = 0; column < matrixWidth; column++) {
                        if (blackMatrix.get((column * moduleSize) + nudgedLeft, rowOffset)) {
                            bits.set(column, row);
                        }
                    }
                }
                decoderResult = this.decoder.decode(bits);
                // The pure path reports no symbol location.
                resultPoints = EMPTY_POINTS;
            }
            Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), resultPoints, com.google.zxing.BarcodeFormat.DATA_MATRIX);
            List byteSegments = decoderResult.getByteSegments();
            // Byte segments and the error-correction level are added only when the decoder
            // returned them.
            if (byteSegments != null) {
                result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
            }
            String ecLevel = decoderResult.getECLevel();
            if (ecLevel != null) {
                result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
            }
            // The symbology identifier is "]d" followed by the decoder's getSymbologyModifier value.
            result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]d" + decoderResult.getSymbologyModifier());
            return result;
        } catch (Throwable thrown) {
            // Any Throwable, including checked ones the method does not declare, leaves unchanged;
            // sneakyThrow never returns, so this throw is never reached.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Nothing is kept between calls other than the reused decoder, so there is nothing to reset.
     */
    @Override
    public final void reset() {
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
