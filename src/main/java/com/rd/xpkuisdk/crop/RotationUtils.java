package com.rd.xpkuisdk.crop;

/**
 * Rotation helpers of the crop view.
 */
final class RotationUtils {

    private RotationUtils() {
    }

    /**
     * @return degrees brought into 0..359, e.g. -90 gives 270 and 450 gives 90
     */
    static int normalize(int degrees) {
        return (degrees % 360 + 360) % 360;
    }
}
