/*
 * Loads a face cascade from app resources and finds faces in 1920x1080 I420 frames. The
 * constructor copies the raw cascade into a private file, because CascadeClassifier loads from a
 * file path, and then allocates the frame matrices. detectFaces reuses those matrices on every
 * call: it copies the frame in, takes the grayscale plane and runs multi-scale detection. release
 * frees the matrices, so detectFaces must not be called after it. When the loaded cascade is
 * empty, the classifier field is set to null.
 */
package com.gardario.android.foxshow.vision;

import android.content.Context;

import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class CascadeFaceDetector {
    private File cascadeFile;
    private CascadeClassifier classifier;
    private Context context;
    private int frameWidth = 1920;
    private int frameHeight = 1080;
    /**
     * Faces smaller than 20% of the frame height are not reported: 1080 * 0.2 = 216, so the
     * smallest window is 216x216 px. The empty maxSize sets no upper limit.
     */
    private Size minSize = new Size(Math.round(frameHeight * 0.2), Math.round(frameHeight * 0.2));
    private Size maxSize = new Size();
    private MatOfRect detections;
    private Mat yuvMat;
    private Mat grayMat;

    public CascadeFaceDetector(Context context) {
        this.context = context;
        loadCascade();
    }

    private void loadCascade() {
        try {
            // load cascade file from application resources
            InputStream is = context.getResources().openRawResource(R.raw.lbpcascade_frontalface);
            // The copy is written on every construction, replacing any earlier file of the same
            // name in that private directory.
            File cascadeDir = context.getDir("cascade", Context.MODE_PRIVATE);
            cascadeFile = new File(cascadeDir, "lbpcascade_frontalface.xml");
            FileOutputStream os = new FileOutputStream(cascadeFile);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            is.close();
            os.close();
            // The classifier reads the XML from this path, which is why the resource was first
            // copied to disk.
            classifier = new CascadeClassifier(cascadeFile.getAbsolutePath());
            if (classifier.empty()) {
                Logger.error("OpencvFaceDetect", "Failed to load cascade classifier");
                classifier = null;
            } else
                Logger.error("OpencvFaceDetect", "Loaded cascade classifier from " + cascadeFile.getAbsolutePath());
            cascadeDir.delete();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("OpencvFaceDetect", "Failed to load cascade. Exception thrown: " + e);
        }
        detections = new MatOfRect();
        // an I420 frame: the Y plane and the quarter-size U and V planes under it
        yuvMat = new Mat((int) frameHeight * 3 / 2, (int) frameWidth, CvType.CV_8UC1);
        // Holds only the luminance plane, one byte per pixel at full 1920x1080 size.
        grayMat = new Mat((int) frameHeight, (int) frameWidth, CvType.CV_8UC1);
    }

    /**
     * After this the matrices are null, so a later detectFaces call cannot use them.
     */
    public void release() {
        yuvMat.release();
        yuvMat = null;
        grayMat.release();
        grayMat = null;
    }

    public Rect[] detectFaces(byte[] yuvSrc) {
        // The input must be a full I420 frame of 1920 * 1620 = 3,110,400 bytes, matching yuvMat's
        // rows and columns.
        yuvMat.put(0, 0, yuvSrc);
        Imgproc.cvtColor(yuvMat, grayMat, Imgproc.COLOR_YUV2GRAY_I420);
        // Scale factor 1.1 enlarges the search window by 10% per step, 5 neighbours must agree
        // before a hit is kept, and flag 2 is CASCADE_SCALE_IMAGE.
        classifier.detectMultiScale(grayMat, detections, 1.1, 5, 2, minSize, maxSize);
        Rect[] facesArray = detections.toArray();
        return facesArray;
    }

}
