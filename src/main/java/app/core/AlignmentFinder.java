/*
 * Runs ZXing's alignment search once, in the constructor, and keeps the result in possibleCenters,
 * which therefore holds at most one pattern. The stored start and size are not passed to that
 * search. Detector builds its own window from the estimate, reaching (int)(allowanceFactor *
 * moduleSize) pixels each way, clipped to the image. With moduleSize 4 and allowanceFactor 8 the
 * window reaches 32 pixels each way from (estimatedX, estimatedY).
 */
package app.core;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.detector.AlignmentPattern;
import com.google.zxing.qrcode.detector.Detector;

import java.util.ArrayList;

/**
 * The search region TaskHolder.findAlignmentInRegion scans (ZXing's AlignmentPatternFinder, which
 * ZXing keeps package-private, as it does AlignmentPattern's constructor). The pattern is found by
 * ZXing's own Detector.findAlignmentInRegion over the same region and waits in the candidate list
 * possibleCenters; the row tests foundPatternCross and handlePossibleCenter find nothing more, so
 * the caller returns that pattern, or throws NotFoundException when the list is empty.
 */
final class AlignmentFinder extends Detector {
    public final BitMatrix image;
    public final ArrayList possibleCenters = new ArrayList();
    public final int startX;
    public final int startY;
    public final int width;
    public final int height;

    AlignmentFinder(BitMatrix image, int startX, int startY, int width, int height, float moduleSize, float allowanceFactor, int estimatedX, int estimatedY) {
        super(image);
        this.image = image;
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
        try {
            // A window narrower than three modules, or one with no pattern in it, throws
            // NotFoundException, which is caught below.
            possibleCenters.add(findAlignmentInRegion(moduleSize, estimatedX, estimatedY, allowanceFactor));
        } catch (NotFoundException notFound) {
            // Nothing in the region: the list stays empty.
        }
    }

    public boolean foundPatternCross(int[] stateCount) {
        return false;
    }

    public AlignmentPattern handlePossibleCenter(int y, int x, int[] stateCount) {
        return null;
    }
}
