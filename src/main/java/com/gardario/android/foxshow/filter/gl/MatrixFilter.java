/*
 * Uses BaseFilter's default shaders unchanged, so its output is the input texture under whatever
 * matrix the caller sets.
 */
package com.gardario.android.foxshow.filter.gl;

import android.content.res.Resources;

/**
 * Draws a 2D texture through the matrix from getMatrix().
 */
public class MatrixFilter extends BaseFilter {
    public MatrixFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
