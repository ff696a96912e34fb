package com.gardario.android.foxshow;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.vision.FrameProcessor;
import me.jessyan.autosize.internal.CancelAdapt;

public class OldRecorderActivity extends Activity implements
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnClickListener,
         MediaMindPresenter,RequestIFrameCallback, CancelAdapt{
    private MessageHandler cropHandler = null;
    private FrameProcessor objectTracker = null;
    private FrameProcessor detectProcessor = null;
    private AutoPanMode extraFrameSink = null;
    private PlaybackState frameDispatcher;
    private ImageView audioIconView;
    private float touchStartY;

 /*
    Handler running on the local looper thread.
    9  : restart encoder
    27 : frame buffer, handed to the frame consumers
    30 : stop recording
 */
    class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 30:
                    stopRecording(true, 0);
                    break;
                case 9:
                    Logger.debug("TVURecorderActivity", "receive restart_recorder\n");
                    restartEncoder(msg.arg1);
                    break;
                case 27:
                    // The same array from msg.obj goes to every consumer in turn on this thread,
                    // so each one sees the buffer after the previous consumer has handled it.
                    frameDispatcher.dispatchFrame((byte[])msg.obj);
                    detectProcessor.onFrame((byte[])msg.obj);
                    objectTracker.onFrame((byte[])msg.obj);
                    // The extra sink is optional and only gets frames while it is set.
                    if (extraFrameSink != null) {
                        extraFrameSink.offerFrame((byte[])msg.obj);
                    }
                    break;

                default:
                    // Unknown codes fall through to Handler's default, which ignores them.
                    super.handleMessage(msg);
                    break;
            }

        }
    }

    class LooperThread extends Thread {
        @Override
        public void run() {
            // set thread priority, -19 is android.os.Process.THREAD_PRIORITY_URGENT_AUDIO
            android.os.Process.setThreadPriority(-19);
            // The looper must be prepared before myLooper() is read, or the handler would get no
            // looper.
            Looper.prepare();
            Thread.currentThread().setName("Thread-LocalThread");
            // The handler is created only once, so a later run keeps the handler bound to the
            // first thread's looper.
            if (null == cropHandler) {
                cropHandler = new MessageHandler(Looper.myLooper());
            }
            // Blocks here, handling messages on this thread until the looper quits.
            Looper.loop();
        }
    }
}
