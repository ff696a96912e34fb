/*
 * The calls each pass takes: set-up, sizing, drawing one input texture, and release.
 */
package com.gardario.android.foxshow.filter.core;

/**
 * One GL pass of the beauty chain. All calls run on the GL thread.
 */
public interface FilterStage {
    void init();

    void draw(int textureId);

    void setSize(int width, int height);

    void destroy();
}
