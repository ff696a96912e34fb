// Stands in for AndroidAutoSize's me.jessyan.autosize.AutoSizeConfig (not served on Maven Central)
package me.jessyan.autosize;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class AutoSizeConfig {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    /** True while the screen is taller than wide. */
    public boolean isVertical() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.heightPixels > dm.widthPixels;
    }
}
