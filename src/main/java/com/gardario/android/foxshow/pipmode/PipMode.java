package com.gardario.android.foxshow.pipmode;

/**
 * Values of RawFrame.type: where a frame came from.
 */
public class PipMode {
    /** The phone camera (or the beauty output of it). */
    public static final int MAIN = 0;
    /** The picture-in-picture source (a local file), composed into the main picture. */
    public static final int SECONDARY = 1;
    /** An outside source: UVC camera, DJI decoder, or a local file shown alone. */
    public static final int EXTERNAL = 2;
    /** The last frame sent again while the source stalls. */
    public static final int REPEATED = 3;
    /** The still picture sent while the camera is off. */
    public static final int BACKGROUND = 4;
    /** Frames of this type get the encoder's one-second bitrate boost when the still picture starts. */
    public static int pipType = BACKGROUND;
}
