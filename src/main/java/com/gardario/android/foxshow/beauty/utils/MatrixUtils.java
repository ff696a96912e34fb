/*
 * Thin pass-throughs to GlUtil: getMatrix never reads its type argument and always applies
 * GlUtil.fitMatrix to the given sizes, while flip returns the result of GlUtil.flipMatrix.
 */
package com.gardario.android.foxshow.beauty.utils;

import com.gardario.android.foxshow.util.GlUtil;

public class MatrixUtils {

    /**
     * Fills matrix so an image of imgWidth x imgHeight covers a view of viewWidth x viewHeight,
     * cropped around the centre (aspect kept); type 1, centre crop, is the only one asked for.
     */
    public static void getMatrix(float[] matrix, int type, int imgWidth, int imgHeight, int viewWidth, int viewHeight) {
        GlUtil.fitMatrix(matrix, imgWidth, imgHeight, viewWidth, viewHeight);
    }

    public static float[] flip(float[] matrix, boolean x, boolean y) {
        return GlUtil.flipMatrix(matrix, x, y);
    }
}
