package com.gardario.android.foxshow;

/**
 * Source switch requests between the source dialog and the recorder screens.
 */
public class SourceFlags {
    // a switch to the external source was asked for
    public static boolean flagA;
}
