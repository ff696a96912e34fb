/*
 * Implemented by the screen that starts a pairing request; both methods take ready-made text.
 */
package com.google.zxing.client.android;

/**
 * Receives the outcome of a pairing request: a prompt for the user and lines for the debug window.
 */
public interface HttpCallback {

    void popResultInfo(String prompt);

    void showDebugInfo(String message);
}
