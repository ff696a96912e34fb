// Stands in for the DJI SDK's dji.sdk.camera.VideoFeeder (the served SDK runs only on Android devices)
package dji.sdk.camera;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the raw video stream of the connected product to its listeners. */
public final class VideoFeeder {
    private static final VideoFeeder INSTANCE = new VideoFeeder();
    private final VideoFeed primaryVideoFeed = new VideoFeed();

    public interface VideoDataListener {
        void onReceive(byte[] videoBuffer, int size);
    }

    public static final class VideoFeed {
        private final CopyOnWriteArrayList<VideoDataListener> listeners = new CopyOnWriteArrayList<>();

        public void addVideoDataListener(VideoDataListener listener) {
            listeners.addIfAbsent(listener);
        }

        public void removeVideoDataListener(VideoDataListener listener) {
            listeners.remove(listener);
        }

        /** Stand-in only: the product sends these bytes of its stream. */
        public void send(byte[] videoBuffer, int size) {
            for (VideoDataListener listener : listeners) {
                listener.onReceive(videoBuffer, size);
            }
        }
    }

    public static VideoFeeder getInstance() {
        return INSTANCE;
    }

    public VideoFeed getPrimaryVideoFeed() {
        return primaryVideoFeed;
    }
}
