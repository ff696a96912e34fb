// Stands in for AndroidAutoSize's me.jessyan.autosize.AutoSizeCompat (not served on Maven Central)
package me.jessyan.autosize;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import me.jessyan.autosize.internal.CustomAdapt;

public final class AutoSizeCompat {
    private AutoSizeCompat() {
    }

    /** Sets the density so that the screen's width (or height) is customAdapt.getSizeInDp() dp. */
    public static void autoConvertDensityOfCustomAdapt(Resources resources, Object customAdapt) {
        CustomAdapt adapt = (CustomAdapt) customAdapt;
        DisplayMetrics dm = resources.getDisplayMetrics();
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        int side = adapt.isBaseOnWidth() ? dm.widthPixels : dm.heightPixels;
        if (side <= 0 || adapt.getSizeInDp() <= 0) {
            return;
        }
        float density = side / adapt.getSizeInDp();
        setDensity(dm, density, density * (system.scaledDensity / system.density));
    }

    /** Puts the system density back. */
    public static void cancelAdapt(Resources resources) {
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        setDensity(resources.getDisplayMetrics(), system.density, system.scaledDensity);
    }

    private static void setDensity(DisplayMetrics dm, float density, float scaledDensity) {
        dm.density = density;
        dm.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
        dm.scaledDensity = scaledDensity;
    }
}
