/*
 * Filter modes carrying the integer codes 0, 2 and 3, returned by getFilterMode.
 */
package com.gardario.android.foxshow.recorder;

public enum FilterMode {
    Filter0(0),Filter2(2),Filter3(3);

    private int filterMode;

    FilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    public int getFilterMode() {
        return filterMode;
    }
}
