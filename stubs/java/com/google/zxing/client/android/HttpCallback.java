// Stand-in for the scanner module's HTTP callback (com.google.zxing.client.android), not served anywhere.
package com.google.zxing.client.android;

/** Where a pairing request reports: a prompt for the user and a line for the debug window. */
public interface HttpCallback {
    void popResultInfo(String prompt);

    void showDebugInfo(String message);
}
