// Stands in for AndroidAutoSize's me.jessyan.autosize.internal.CustomAdapt (not served on Maven Central)
package me.jessyan.autosize.internal;

public interface CustomAdapt {
    boolean isBaseOnWidth();

    float getSizeInDp();
}
