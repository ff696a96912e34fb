package com.gardario.android.foxshow.beauty.utils;

import android.opengl.Matrix;

public class MatrixUtils {
    public static final int TYPE_FITXY = 0;
    public static final int TYPE_CENTERCROP = 1;

    /**
     * Fills matrix so an image of imgWidth x imgHeight covers a view of viewWidth x viewHeight:
     * stretched for TYPE_FITXY, cropped around the centre (aspect kept) for TYPE_CENTERCROP.
     */
    public static void getMatrix(float[] matrix, int type, int imgWidth, int imgHeight, int viewWidth, int viewHeight) {
        if (imgWidth <= 0 || imgHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float[] projection = new float[16];
        float[] camera = new float[16];
        float viewAspect = (float) viewWidth / viewHeight;
        float imgAspect = (float) imgWidth / imgHeight;
        if (type != TYPE_CENTERCROP) {
            Matrix.orthoM(projection, 0, -1, 1, -1, 1, 1, 3);
        } else if (imgAspect > viewAspect) {
            Matrix.orthoM(projection, 0, -viewAspect / imgAspect, viewAspect / imgAspect, -1, 1, 1, 3);
        } else {
            Matrix.orthoM(projection, 0, -1, 1, -imgAspect / viewAspect, imgAspect / viewAspect, 1, 3);
        }
        Matrix.setLookAtM(camera, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
        Matrix.multiplyMM(matrix, 0, projection, 0, camera, 0);
    }

    public static float[] flip(float[] matrix, boolean x, boolean y) {
        if (x || y) {
            Matrix.scaleM(matrix, 0, x ? -1 : 1, y ? -1 : 1, 1);
        }
        return matrix;
    }
}
