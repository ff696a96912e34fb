/*
 * Cuts a rectangle out of NV21 or I420 camera frames, and maps a touch point on the preview to
 * where that rectangle should start in the captured frame. The constructor checks the rectangle
 * against the source size and allocates one output buffer of cropWidth × cropHeight × 1.5 bytes.
 * crop() fills that buffer plane by plane through copyPlane, which copies one row per step and
 * flags any row that would go out of bounds. crop, setCropX and setCropY share the instance lock,
 * so a position change never lands halfway through a frame. computeCropStartPoint is static and
 * needs no instance.
 */
package com.gardario.android.foxshow.recorder;

import android.graphics.Point;

import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.util.Logger;

public final class VideoCropper {
    /**
     * Format codes compared in crop(); any other code copies nothing.
     */
    public static int FORMAT_NV21 = 0;
    public static int FORMAT_I420 = 1;
    private int cropHeight;
    private int cropWidth;
    private int cropX;
    private int cropY;
    /**
     * Set by copyPlane on an out-of-bounds row and cleared on each row that copies; crop() returns
     * null while it is set.
     */
    private boolean copyFailed = false;
    private int format;
    /**
     * A single buffer reused for every frame, so each crop overwrites the previous result.
     */
    private byte[] outputBuffer;
    private final int sourceHeight;
    private final int sourceWidth;
    /**
     * Bytes in the full-size luma plane; chroma data starts at this offset in both formats.
     */
    private final int ySize;

    /**
     * Throws IllegalArgumentException unless the crop ends inside the source on both axes. For
     * example, a 1920×1080 source with x 320 and width 1280 passes, because 1600 ≤ 1920.
     */
    public VideoCropper(int format, int sourceWidth, int sourceHeight, int cropX, int cropY, int cropWidth, int cropHeight) throws Exception {
        if (cropX + cropWidth <= sourceWidth && cropY + cropHeight <= sourceHeight) {
            this.format = format;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.ySize = this.sourceWidth * this.sourceHeight;
            this.cropHeight = cropHeight;
            this.cropWidth = cropWidth;
            this.cropX = cropX;
            this.cropY = cropY;
            // Three bytes for every two pixels fits both 4:2:0 layouts: 1280×720 gives 921,600
            // luma bytes plus 460,800 chroma bytes, 1,382,400 in all.
            this.outputBuffer = new byte[((this.cropHeight * this.cropWidth) * 3) / 2];
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("crop  point:");
            stringBuilder.append(this.cropX);
            stringBuilder.append("*");
            stringBuilder.append(this.cropY);
            stringBuilder.append(", size:");
            stringBuilder.append(this.cropWidth);
            stringBuilder.append("*");
            stringBuilder.append(this.cropHeight);
            Logger.debug("VideoCrop", stringBuilder.toString());
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ViewCrop:Wrong param! size:");
        stringBuilder.append(sourceWidth);
        stringBuilder.append("*");
        stringBuilder.append(sourceHeight);
        stringBuilder.append(". Crop:");
        stringBuilder.append(cropWidth);
        stringBuilder.append("*");
        stringBuilder.append(cropHeight);
        throw new IllegalArgumentException(stringBuilder.toString());
    }

    // Copies rows of newstep bytes from oriData into the output buffer; returns the next output index, or 0 on error
    private int copyPlane(byte[] oriData, int i, int end, int step, int newstep, int index) {
        // i walks the source by step bytes per row and index walks the output by newstep, until i
        // reaches end.
        while (i < end) {
            // A row is refused if it would read past oriData or write past outputBuffer. The 0
            // return then tells cropI420 and cropNv21 to skip the chroma planes when the Y plane
            // fails.
            if (i > oriData.length || index > this.outputBuffer.length || i + newstep > oriData.length || index + newstep > this.outputBuffer.length) {
                byte[] bArr = oriData;
                byte[] bArr2 = bArr;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("copy:Error Occur!!!  i =  ");
                stringBuilder.append(i);
                stringBuilder.append("--oriData.length = ");
                stringBuilder.append(bArr2.length);
                stringBuilder.append("--index = ");
                stringBuilder.append(index);
                stringBuilder.append("--yuvData.length = ");
                stringBuilder.append(this.outputBuffer.length);
                stringBuilder.append("--newstep = ");
                stringBuilder.append(newstep);
                Logger.error("VideoCrop", stringBuilder.toString());
                this.copyFailed = true;
                return 0;
            }
            this.copyFailed = false;
            System.arraycopy(oriData, i, this.outputBuffer, index, newstep);
            i += step;
            index += newstep;
        }

        return index;
    }

    /**
     * Turns a touch at (x, y) on the preview into the top-left corner of a cropWidth × cropHeight
     * window centred on the matching capture point, clamped to stay inside the capture. Example:
     * capture 1920×1080, preview 960×540, crop 1280×720, and a touch at (480, 270) give centre
     * (960, 540) and start (320, 180). A touch at x 900 gives centre 1800, which would run past
     * 1920, so x is clamped to 640. Float results are truncated to int.
     */
    public static Point computeCropStartPoint(float x, float y, int cropWidth, int cropHeight, int captureWidth, int captureHeight, int previewWidth, int previewHeight) {
        if (cropWidth > captureWidth || cropHeight > captureHeight) {
            Logger.error("VideoCrop", "getCropVideoStartPoint wrong params : crop size " + cropWidth + " * " + cropHeight + ",capture size:" + captureWidth + " * " + captureHeight);
            // (-1, -1) marks a crop larger than the capture; callers have to check for it.
            return new Point(-1, -1);
        }

        int captureCropWidth = cropWidth >> 1;
        int captureCropHeight = cropHeight >> 1;
        float captureWidthCenter = (((float) captureWidth) * x) / ((float) previewWidth);
        float captureHeightCenter = (((float) captureHeight) * y) / ((float) previewHeight);
        float cropCaptureStartX;
        float cropCaptureStartY;
        float newStartPointX;
        float newStartPointY;
        if (SettingPanelView.cropModeEnabled) {
            // keep the crop out of the horizontal margin of the capture
            cropCaptureStartX = (float) Math.max(0, (previewWidth - captureWidth) * captureWidth / previewWidth >> 1);
            // Margin example: a preview 2400 wide and a capture 1920 wide give (480 × 1920 / 2400)
            // >> 1 = 192, so x stays between 192 and 1920 − 192 − cropWidth. A preview no wider
            // than the capture gives a margin of 0.
            newStartPointX = captureWidthCenter - ((float) captureCropWidth);
            if (newStartPointX < cropCaptureStartX) {
                newStartPointX = cropCaptureStartX;
            } else if (((float) captureCropWidth) + captureWidthCenter > ((float) captureWidth) - cropCaptureStartX) {
                newStartPointX = (((float) captureWidth) - cropCaptureStartX) - ((float) cropWidth);
            }
            // The vertical axis is clamped to the full capture height with no margin.
            newStartPointY = captureHeightCenter - ((float) captureCropHeight);
            if (newStartPointY < 0.0f) {
                newStartPointY = 0.0f;
            } else if (((float) captureCropHeight) + captureHeightCenter > ((float) captureHeight)) {
                newStartPointY = (float) (captureHeight - cropHeight);
            }
            return new Point((int) newStartPointX, (int) newStartPointY);
        } else {
            // Outside crop mode the window may touch either edge of the capture.
            newStartPointX = captureWidthCenter - ((float) captureCropWidth);
            if (newStartPointX >= 0.0f) {
                if (((float) captureCropWidth) + captureWidthCenter > ((float) captureWidth)) {
                    cropCaptureStartX = ((float) captureWidth) - ((float) cropWidth);
                } else {
                    cropCaptureStartX = newStartPointX;
                }
            } else {
                cropCaptureStartX = 0.0f;
            }
            cropCaptureStartY = captureHeightCenter - ((float) captureCropHeight);
            if (cropCaptureStartY >= 0.0f) {
                if (((float) captureCropHeight) + captureHeightCenter > ((float) captureHeight)) {
                    newStartPointY = (float) (captureHeight - cropHeight);
                } else {
                    newStartPointY = cropCaptureStartY;
                }
            } else {
                newStartPointY = 0.0f;
            }
            return new Point((int) cropCaptureStartX, (int) newStartPointY);
        }

    }

    // Crops the Y, U and V planes of an I420 frame
    private void cropI420(byte[] oriData) {
        // Y plane: one row of cropWidth bytes from every sourceWidth-byte row. For a 1920×1080
        // source cut at (320, 180) to 1280×720, rows start at 345,920 and run until 1,728,000,
        // giving 720 rows and yIndex 921,600.
        int yIndex = copyPlane(oriData, (this.cropY * this.sourceWidth) + this.cropX, (this.cropY + this.cropHeight) * this.sourceWidth, this.sourceWidth, this.cropWidth, 0);
        if (yIndex != 0) {
            int i = this.ySize;
            // Each chroma row covers two pixel rows, so the start row is rounded down to even.
            int chromaY = this.cropY & ~1;
            // The U plane follows Y. Each chroma row is sourceWidth / 2 bytes, so the start is
            // sourceWidth × chromaY / 4 bytes in, plus cropX / 2. The range covers cropHeight / 2
            // chroma rows of cropWidth / 2 bytes each, written after the Y output.
            int uIndex = copyPlane(oriData, (this.sourceWidth * chromaY) / 4 + (this.cropX / 2) + i, i + ((this.sourceWidth * (chromaY + this.cropHeight)) / 4), this.sourceWidth / 2, this.cropWidth / 2, yIndex);
            // The V plane starts at ySize × 5 / 4, after the quarter-size U plane, and is cut the
            // same way into the output after the U data.
            copyPlane(oriData, ((((this.ySize / 4) * 5) + ((this.sourceWidth * chromaY) / 4)) + (this.cropX / 2)) + 0, ((this.ySize / 4) * 5) + ((this.sourceWidth * (chromaY + this.cropHeight)) / 4), this.sourceWidth / 2, this.cropWidth / 2, uIndex);
        }
    }

    // Crops the Y plane and the interleaved VU plane of an NV21 frame
    private void cropNv21(byte[] oriData) {
        // The same Y plane cut as for I420.
        int yIndex = copyPlane(oriData, (this.sourceWidth * this.cropY) + this.cropX, (this.sourceWidth * (this.cropY + this.cropHeight)), this.sourceWidth, this.cropWidth, 0);
        if (yIndex != 0) {
            // cropX and cropY are rounded down to even so the copy starts on a V byte of a whole row.
            int chromaY = this.cropY & ~1;
            // NV21 chroma is one interleaved VU plane of sourceWidth bytes per chroma row, so the
            // offset is sourceWidth × chromaY / 2. Each copied row is cropWidth bytes, with half
            // as many rows as the Y plane.
            copyPlane(oriData, (((this.sourceWidth * chromaY) / 2) + this.ySize) + (this.cropX & ~1), this.ySize + ((this.sourceWidth * (chromaY + this.cropHeight)) / 2), this.sourceWidth, this.cropWidth, yIndex);
        }
    }

    /**
     * Moves the crop for later frames; being synchronized with crop, the change never lands in the
     * middle of a copy.
     */
    public synchronized void setCropX(int start) {
        this.cropX = start;
    }

    public synchronized byte[] crop(byte[] oriData) {
        // A crop the size of the source returns the input array itself, not the output buffer.
        if (this.sourceWidth == this.cropWidth && this.sourceHeight == this.cropHeight) {
            return oriData;
        } else {
            if (this.format == FORMAT_NV21) {
                cropNv21(oriData);
            } else if (this.format == FORMAT_I420) {
                cropI420(oriData);
            }
            // The returned buffer is shared and overwritten by the next call; null means copyPlane
            // flagged a bad row.
            return this.copyFailed ? null : this.outputBuffer;
        }
    }

    public synchronized void setCropY(int start) {
        this.cropY = start;
    }

    public void setFormat(int newFormat) {
        this.format = newFormat;
    }
}
