package detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * Finds the four corners of a black region around a reference point by growing a rectangle until
 * its borders are white.
 */
public final class CornerDetector {

    public final BitMatrix matrix;
    public final int height;
    public final int width;
    public final int left;
    public final int right;
    public final int top;
    public final int bottom;

    /**
     * @throws NotFoundException if the initial rectangle does not fit inside the image
     */
    public CornerDetector(BitMatrix matrix, int initSize, int refX,int refY) throws NotFoundException {
        this.matrix = matrix;
        height = matrix.getHeight();
        width = matrix.getWidth();
        int deltaWidth = initSize / 2;
        int deltaHeight = initSize / 2;
        left = refX - deltaWidth;
        right = refX + deltaWidth;
        top = refY - deltaHeight;
        bottom = refY + deltaHeight;
        if (top < 0 || left < 0 || bottom >= height || right >= width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }
    /**
     * Uses a 10 px square at the image centre. An image 10 px wide fails, because right = 10 is
     * not below width.
     */
    public CornerDetector(BitMatrix matrix) throws NotFoundException {
        this(matrix , 10 , matrix.getWidth()/2 , matrix.getHeight()/2);
    }

    /**
     * Ranges are inclusive. When horizontal is true, the first coordinate passed to matrix.get runs
     * over the range and the second is staticValue. Otherwise the first is fixed.
     */
    public final boolean hasBlackAlong(int fromValue, int toValue, int staticValue, boolean horizontal) {
        BitMatrix matrix = this.matrix;
        if (horizontal) {
            for (int x = fromValue; x <= toValue; x++) {
                if (matrix.get(x, staticValue)) {
                    return true;
                }
            }
        } else {
            for (int y = fromValue; y <= toValue; y++) {
                if (matrix.get(staticValue, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Grows the rectangle until its borders are white, then locates its four corners.
     *
     * @throws NotFoundException if the rectangle grows past the image or a corner cannot be found
     */
    public final ResultPoint[] findCorners() throws NotFoundException {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        int width = this.width;
        int height = this.height;
        boolean sizeExceeded = false;
        boolean hasBlackRight = false;
        boolean hasBlackBottom = false;
        boolean hasBlackLeft = false;
        boolean hasBlackTop = false;
        boolean needRetry = true;
        boolean hasBlackY;
        boolean hasBlackX;
        // Each side moves outward until it has met black and then reached a white line. Any growth
        // widens the other sides' scan spans, so the whole pass repeats until no border touches
        // black.
        while (needRetry) {
            needRetry = false;
            hasBlackY = true;
            while ((hasBlackY || !hasBlackRight) && right < width) {
                hasBlackY = hasBlackAlong(top, bottom, right, false);
                if (hasBlackY) {
                    right++;
                    hasBlackRight = true;
                    needRetry = true;
                } else if (!hasBlackRight) {
                    right++;
                }
            }
            // Hitting the image edge means the region is not enclosed. All four sides end up here.
            if (right >= width) {
                sizeExceeded = true;
                break;
            }

            hasBlackY = true;
            while ((hasBlackY || !hasBlackBottom) && bottom < height) {
                hasBlackY = hasBlackAlong(left, right, bottom, true);
                if (hasBlackY) {
                    bottom++;
                    hasBlackBottom = true;
                    needRetry = true;
                } else if (!hasBlackBottom) {
                    bottom++;
                }
            }
            if (bottom >= height) {
                sizeExceeded = true;
                break;
            }

            hasBlackX = true;
            while ((hasBlackX || !hasBlackLeft) && left >= 0) {
                hasBlackX = hasBlackAlong(top, bottom, left, false);
                if (hasBlackX) {
                    left--;
                    hasBlackLeft = true;
                    needRetry = true;
                } else if (!hasBlackLeft) {
                    left--;
                }
            }
            if (left < 0) {
                sizeExceeded = true;
                break;
            }

            hasBlackX = true;
            while ((hasBlackX || !hasBlackTop) && top >= 0) {
                hasBlackX = hasBlackAlong(left, right, top, true);
                if (hasBlackX) {
                    top--;
                    needRetry = true;
                    hasBlackTop = true;
                } else if (!hasBlackTop) {
                    top--;
                }
            }
            if (top < 0) {
                sizeExceeded = true;
                break;
            }
        }

        if (sizeExceeded) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Bounds how far the diagonal corner searches may grow.
        int maxSize = right - left;
        // Now try to find the four corners of the rectangle
        ResultPoint bottomLeftPoint = null;
        // Diagonals of growing length are swept inward from each rectangle corner. bottomLeftPoint
        // comes from the bottom-left.
        for (int i = 1; bottomLeftPoint == null && i < maxSize; i++) {
            bottomLeftPoint = findBlackPoint(left, bottom - i, left + i, bottom);
        }
        if (bottomLeftPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint topLeftPoint = null;
        for (int i = 1; topLeftPoint == null && i < maxSize; i++) {
            topLeftPoint = findBlackPoint(left, top + i, left + i, top);
        }
        if (topLeftPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint topRightPoint = null;
        for (int i = 1; topRightPoint == null && i < maxSize; i++) {
            topRightPoint = findBlackPoint(right, top + i, right - i, top);
        }
        if (topRightPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint bottomRightPoint = null;
        for (int i = 1; bottomRightPoint == null && i < maxSize; i++) {
            bottomRightPoint = findBlackPoint(right, bottom - i, right - i, bottom);
        }
        if (bottomRightPoint == null) {
            throw NotFoundException.getNotFoundInstance();
        }


        // The side of the center on which bottomRightPoint lies decides how each corner is nudged
        float centerX = width/2.f;

        // Every corner moves 1 px, and the direction depends on which half of the image
        // bottomRightPoint lies in.
        ResultPoint[] corners = bottomRightPoint.getX() < centerX ?
                new ResultPoint[]{
                new ResultPoint(topLeftPoint.getX() - 1 ,topLeftPoint.getY() + 1),
                new ResultPoint(bottomLeftPoint.getX() + 1 ,bottomLeftPoint.getY() + 1),
                new ResultPoint(topRightPoint.getX() - 1 ,topRightPoint.getY() - 1),
                new ResultPoint(bottomRightPoint.getX() + 1 ,bottomRightPoint.getY() - 1)
        } : new ResultPoint[]{
                new ResultPoint(topLeftPoint.getX() + 1 ,topLeftPoint.getY() + 1),
                new ResultPoint(bottomLeftPoint.getX() + 1 ,bottomLeftPoint.getY() - 1),
                new ResultPoint(topRightPoint.getX() - 1 ,topRightPoint.getY() + 1),
                new ResultPoint(bottomRightPoint.getX() - 1 ,bottomRightPoint.getY() - 1)
        };
        return corners;
    }



    /**
     * Samples distance points from (x1, y1) toward (x2, y2), without the end point, and returns
     * the first black one. For example, from (0, 3) to (3, 0) the distance 4.24 rounds to 4,
     * giving steps of 0.75. When the distance rounds to 0, nothing is sampled and null is
     * returned.
     */
    public final ResultPoint findBlackPoint(float x1,float y1, float x2, float y2) {
        int distance = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));
        float xStep = (x2 - x1) / (float) distance;
        float yStep = (y2 - y1) / (float) distance;
        BitMatrix matrix = this.matrix;
        for (int i = 0; i < distance; i++) {
            int x = MathUtils.round(x1 + i * xStep);
            int y = MathUtils.round(y1 + i * yStep);
            if (matrix.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }
        return null;
    }
}
