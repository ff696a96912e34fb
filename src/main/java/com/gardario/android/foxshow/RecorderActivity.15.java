package com.gardario.android.foxshow;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import com.gardario.android.foxshow.foxshowcore.FoxShowView;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.mediaMind.MediaMindPresenter;
import com.gardario.android.foxshow.mediaMind.RequestIFrameCallback;
import com.gardario.android.foxshow.vision.FrameProcessor;
import me.jessyan.autosize.internal.CustomAdapt;

public class RecorderActivity extends Activity implements GestureDetector.OnGestureListener,
       GestureDetector.OnDoubleTapListener, View.OnClickListener, MediaMindPresenter, RequestIFrameCallback,
        FoxShowView, CustomAdapt {
    /**
     * Dispatch is by msg.what, so these codes must stay distinct.
     */
    public static final int STOP_RECORDING        = 30;
    public static final int FRAME_READY_FOR_PROC  = 27;
    public static final int RESTART_RECORDER      = 9;

    private PlaybackState encoderHelper;

    private RecorderHandler localHandler = null;

    private Button actionButton;

    private FrameProcessor objectTracker = null;
    private FrameProcessor backVision = null;

    private AutoPanMode cameraSensorManager = null;

    class RecorderHandler extends Handler {
        public RecorderHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            int messageToProcess = msg.what;

            switch (messageToProcess) {
                case STOP_RECORDING:
                    stopRecord(true, 0);
                    break;
                case FRAME_READY_FOR_PROC:
                    // All consumers share the same byte array, in this order; any consumer that
                    // changes it changes what the later ones see.
                    encoderHelper.feedFrame((byte[])msg.obj);
                    backVision.onFrame((byte[])msg.obj);
                    objectTracker.onFrame((byte[])msg.obj);
                    if (null != cameraSensorManager) {
                        cameraSensorManager.offerFrame((byte[])msg.obj);
                    }
                    break;
                case RESTART_RECORDER:
                    Logger.debug("TVURecorderActivity", "receive restart_recorder\n");
                    restartEncoder(msg.arg1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /** Runs a looper with high priority and creates the local message handler on it. */
    class LooperThread extends Thread {
        @Override
        public void run() {
            // Sets the priority of the calling thread, so it must run here inside run() rather
            // than where the thread is started.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Must come before Looper.myLooper(), which returns null on a thread without a
            // prepared looper.
            Looper.prepare();
            Thread.currentThread().setName("Thread-LocalThread");
            // Only the first thread to get here binds the handler; a later LooperThread still
            // loops but receives no messages.
            if (null == localHandler) {
                localHandler = new RecorderHandler(Looper.myLooper());
            }
            // Blocks until this looper is quit.
            Looper.loop();
        }
    }

}
