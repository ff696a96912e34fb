// Stands in for AndroidAutoSize's me.jessyan.autosize.internal.CancelAdapt (not served on Maven Central)
package me.jessyan.autosize.internal;

/** Marks a screen that keeps the system density. */
public interface CancelAdapt {
}
