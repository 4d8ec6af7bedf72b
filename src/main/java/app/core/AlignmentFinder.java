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
 * b; the row tests a and b find nothing more, so the caller returns that pattern, or throws
 * NotFoundException when the list is empty.
 */
final class AlignmentFinder extends Detector {
    public final BitMatrix a;
    public final ArrayList b = new ArrayList();
    public final int c;
    public final int d;
    public final int e;
    public final int f;

    AlignmentFinder(BitMatrix image, int startX, int startY, int width, int height, float moduleSize, float allowanceFactor, int estimatedX, int estimatedY) {
        super(image);
        this.a = image;
        this.c = startX;
        this.d = startY;
        this.e = width;
        this.f = height;
        try {
            b.add(findAlignmentInRegion(moduleSize, estimatedX, estimatedY, allowanceFactor));
        } catch (NotFoundException notFound) {
            // Nothing in the region: the list stays empty.
        }
    }

    public boolean a(int[] stateCount) {
        return false;
    }

    public AlignmentPattern b(int y, int x, int[] stateCount) {
        return null;
    }
}
