/*
 * Builds a synthetic 1920x1080 frame from a bundled JPEG: it crops an 80x80 region around a known
 * face, enlarges it eight times with OpenCV and pastes it into the luma plane of a mid-grey
 * buffer. It then runs CascadeFaceDetector on that frame and checks that exactly one face is found
 * within 60 pixels of the pasted face's centre. faceFrame is public and static, so other tests can
 * build the same frame.
 */
package com.gardario.android.foxshow.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The auto-pan face detector on a 1920x1080 I420 frame with a face in its lower part. */
@RunWith(RobolectricTestRunner.class)
public class CascadeFaceDetectorTest {

    /**
     * A grey 1920x1080 I420 (also NV21) frame with opencv-doc's sample messi5.jpg face (about (228, 95) 35x35;
     * 80x80 around it, 8 times larger) pasted at (left, top); the face's centre is at (left + 376, top + 336).
     */
    public static byte[] faceFrame(int left, int top) throws Exception {
        // Loads the native OpenCV library, which must happen before any Mat is created.
        assertTrue(OpenCVLoader.initDebug());
        byte[] jpg;
        // getResourceAsStream returns null when the resource is missing, so a missing image fails
        // here with a NullPointerException.
        try (InputStream in = CascadeFaceDetectorTest.class.getResourceAsStream("/vision/messi5.jpg")) {
            jpg = in.readAllBytes();
        }
        Mat photo = Imgcodecs.imdecode(new MatOfByte(jpg), Imgcodecs.IMREAD_GRAYSCALE);
        Mat face = new Mat();
        // The face offset inside the crop, times eight, gives the centre used in the docs: x is
        // (228 - 198 + 35 / 2) * 8 = 376 and y is (95 - 70 + 17) * 8 = 336.
        Imgproc.resize(photo.submat(new Rect(198, 70, 80, 80)), face, new Size(640, 640));
        byte[] pixels = new byte[640 * 640];
        face.get(0, 0, pixels);

        int w = 1920, h = 1080;
        // 1920 * 1080 * 3 / 2 = 3110400 bytes: the luma plane, then chroma. Filling every byte
        // with 128 makes the chroma neutral in any layout, which is why the same bytes also read
        // as NV21.
        byte[] i420 = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(i420, (byte) 128);
        for (int y = 0; y < 640; y++) {
            // Each of the 640 rows is copied to row top + y at column left. Callers must keep left
            // + 640 <= 1920 and top + 640 <= 1080, or the rows wrap into the next row or the
            // chroma plane. For example, (1000, 420) reaches column 1640 and row 1060.
            System.arraycopy(pixels, y * 640, i420, (top + y) * w + left, 640);
        }
        return i420;
    }

    @Test
    public void findsTheFaceInTheLowerThirdOfTheFrame() throws Exception {
        // The face centre lands at (1376, 756), below row 720, which is two thirds of 1080.
        byte[] i420 = faceFrame(1000, 420);

        CascadeFaceDetector detector = new CascadeFaceDetector(RuntimeEnvironment.getApplication());
        Rect[] faces = detector.detectFaces(i420);
        detector.release();

        assertEquals(1, faces.length);
        // 60 pixels of tolerance on each axis of the detected box's centre.
        assertEquals(1000 + 376, faces[0].x + faces[0].width / 2, 60);
        assertEquals(420 + 336, faces[0].y + faces[0].height / 2, 60);
    }
}
