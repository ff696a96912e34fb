/*
 * Converts raw camera frames among the I420, NV21, NV12 and YV12 layouts and can crop and rotate
 * them into I420, always working on a RawFrame's inUseBuff. The copying conversions call native
 * routines on TVUEngine and write into the frame's convertBuff or cropBuff, which is reallocated
 * when null or the wrong size. They then point inUseBuff at that output and update colorFormat,
 * and after a crop also the frame size. The NV12/NV21 swap and the YV12 chroma-plane swap work in
 * place, and setSize only records the dimensions used to size the YV12 scratch buffer.
 */
package com.gardario.android.foxshow.util;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.recorder.RotationMode;

// Color formats used in RawFrame.colorFormat: 1 = I420, 2 = NV21, 3 = NV12.
public class YuvConverter {
	
	private static final String tag = YuvConverter.class.getSimpleName();
	private int width;
	private int height;
	/**
	 * Scratch space for the chroma swap in convertYV12ToYUV420Planar. It is sized from setSize and
	 * the frame size, and grows when a larger frame arrives.
	 */
	private byte[] buffer;
	
	/**
	 * Created when the class loads; getInstance returns this one object to every caller.
	 */
	public static YuvConverter instance = new YuvConverter();
	
	public static YuvConverter getInstance() {
		return instance;
	}
	
	private YuvConverter() {
	
	}
    
    /**
     * Turns an interleaved 4:2:0 frame into planar form, taking the luma as two thirds of the
     * array. For a 4x4 frame, with total 24 and luma 16, input bytes 17, 19, 21 and 23 go to
     * output 16 to 19, then bytes 16, 18, 20 and 22 go to output 20 to 23 (lumaSize*5/4 = 20). The
     * result is copied back over input, so both arrays end up planar.
     */
    private void splitChromaPlanes(final byte[] input, byte[] output) {
		final int total = input.length;
		final int lumaSize = total * 2 / 3;
		
		// copy the luma plane
		System.arraycopy(input, 0, output, 0, lumaSize);
		
		int i = lumaSize + 1, plane = lumaSize;
		
		// extract the U plane
		for (; i < total; i++) {
			output[plane++] = input[i];
			// The extra step skips the interleaved partner byte, so this plane gets the
			// odd-offset chroma bytes.
			i++;
		}
		
		// extract the V plane
		i = lumaSize;
		plane = lumaSize * 5 / 4;
		for (; i < total; i++) {
			output[plane++] = input[i];
			i++;
		}
		
		System.arraycopy(output, 0, input, 0, total);
	}
	
	/**
	 * Only width and height are kept; convertYV12ToYUV420Planar sizes its scratch buffer from
	 * them.
	 */
	public void setSize(int w, int h, final int framerate, final int quality) {
		
		width = w;
		height = h;
	}
	
	/*convert I420 to NV12*/
	public void convertI420ToNV12(RawFrame frame) {
		if (frame.colorFormat != 1) {
			Logger.error(tag, "convertI420ToNV12: wrong input color format");
			return;
		}
		// check input buff
		if (frame.inUseBuff == null) {
			Logger.error(tag, "convertI420ToNV12: source buff = null!");
			return;
		}
		//check convert buff
		if (frame.convertBuff == null || frame.convertBuff.length != frame.inUseBuff.length) {
			Logger.error(tag, "convertI420ToNV12: convert buff = null or has wrong size, new one !");
			frame.convertBuff = new byte[frame.inUseBuff.length];
		}
		// When both fields hold one array, the native call gets a fresh output array instead,
		// which then becomes convertBuff, so input and output never overlap.
		if (frame.inUseBuff == frame.convertBuff) {
			Logger.warn(tag, "convertI420ToNV12: convert buff is the source buff! Use a temp array.");
			byte[] tempBuff = new byte[frame.inUseBuff.length];
			TVUEngine.getInstance().ConvertI420ToNV12(frame.inUseBuff, tempBuff, frame.frameWidth, frame.frameHeight);
			frame.convertBuff = tempBuff;
		} else {
			TVUEngine.getInstance().ConvertI420ToNV12(frame.inUseBuff, frame.convertBuff, frame.frameWidth, frame.frameHeight);
		}
		
		// After this, inUseBuff and convertBuff are one array, so the next copying conversion on
		// this frame takes the temporary-array path unless a caller sets another convertBuff.
		frame.inUseBuff = frame.convertBuff;
		frame.colorFormat = 3;
	}
	
	public void convertToI420(RawFrame frame, int cropLeft, int cropTop, int cropWidth, int cropHeight, int rotationDegree, int orientation) {
		
		if (cropLeft < 0 || cropTop < 0) {
			Logger.error(tag, "convertToI420: cropX or cropY < 0");
			return;
		}
		// no need to convert
		if (frame.colorFormat == 1 && cropWidth == frame.frameWidth && cropHeight == frame.frameHeight && rotationDegree == RotationMode.Rotate0.getRotation()) {
			Logger.error(tag, "convertToI420: No need to convert");
			return;
		}
		//check input buff
		if (frame.inUseBuff == null) {
			Logger.error(tag, "convertToI420: source buff = null!");
			return;
		}
		// the crop area must fit inside the source frame
		if (frame.frameHeight < cropHeight || frame.frameWidth < cropWidth) {
			Logger.error(tag, "convertToI420: cropW=" + cropWidth + ",cropH=" + cropHeight + ",srcW=" + frame.frameWidth + ",srcH=" + frame.frameHeight);
		} else {
			// At full size the output keeps the input length and reuses convertBuff. A smaller
			// crop needs a cropBuff of width*height*3/2 bytes, e.g. 345600 for 640x360.
			if (frame.frameHeight == cropHeight && frame.frameWidth == cropWidth) {
				//check convert buff
				if (frame.convertBuff == null || frame.convertBuff.length != frame.inUseBuff.length) {
					Logger.error(tag, "convertToI420: convert buff = null or has wrong size, new one !");
					frame.convertBuff = new byte[frame.inUseBuff.length];
				}
				if (frame.inUseBuff == frame.convertBuff) {
					Logger.warn(tag, "convertToI420: convert buff is the source buff! Use a temp array.");
					byte[] tempBuff = new byte[frame.inUseBuff.length];
					TVUEngine.getInstance()
				         .ConvertToI420(frame.inUseBuff, tempBuff, cropLeft, cropTop, frame.frameWidth, frame.frameHeight, cropWidth, cropHeight, rotationDegree, orientation);
					frame.convertBuff = tempBuff;
				} else {
					TVUEngine.getInstance()
				         .ConvertToI420(frame.inUseBuff, frame.convertBuff, cropLeft, cropTop, frame.frameWidth, frame.frameHeight, cropWidth, cropHeight, rotationDegree, orientation);
				}
				frame.inUseBuff = frame.convertBuff;
			} else {
				//check crop buff
				if (frame.cropBuff == null || frame.cropBuff.length != (cropWidth * cropHeight * 3) >> 1) {
					Logger.error(tag, "convertToI420: crop buff = null or has wrong size, new one !");
					frame.cropBuff = new byte[(cropWidth * cropHeight * 3) >> 1];
				}
				if (frame.inUseBuff == frame.cropBuff) {
					Logger.warn(tag, "convertToI420: crop buff is the source buff! Use a temp array.");
					byte[] tempBuff = new byte[frame.inUseBuff.length];
					TVUEngine.getInstance()
				         .ConvertToI420(frame.inUseBuff, tempBuff, cropLeft, cropTop, frame.frameWidth, frame.frameHeight, cropWidth, cropHeight, rotationDegree, orientation);
					frame.cropBuff = tempBuff;
				} else {
					TVUEngine.getInstance()
				         .ConvertToI420(frame.inUseBuff, frame.cropBuff, cropLeft, cropTop, frame.frameWidth, frame.frameHeight, cropWidth, cropHeight, rotationDegree, orientation);
				}
				frame.inUseBuff = frame.cropBuff;
			}
			// On success the frame is I420 at the crop size, so later calls see the new
			// dimensions.
			frame.colorFormat = 1;
			frame.frameWidth = cropWidth;
			frame.frameHeight = cropHeight;
		}
	}
    
    /*swap the interleaved chroma bytes (NV12 <-> NV21)*/
	public void nv12ToNv21(byte[] nv12bytes, final int width, final int height) {
		if (nv12bytes == null) {
			Logger.error(tag, "nv12ToNV21 : data == null!");
			return;
		}
		final int length = nv12bytes.length;
		int i = width * height;
		for (; i < length; i++) {
			byte temp = nv12bytes[i];
			nv12bytes[i] = nv12bytes[i+1];
			nv12bytes[i+1] = temp;
			i++;
		}

	}
	
	/*convert NV21 to I420*/
	public void convertNV21ToI420(RawFrame frame) {
		if (frame.colorFormat != 2) {
			Logger.error(tag, "convertNV21ToI420: wrong input color format");
			return;
		}
		// check input buff
		if (frame.inUseBuff == null) {
			Logger.error(tag, "convertNV21ToI420: source buff = null!");
			return;
		}
		//check convert buff
		if (frame.convertBuff == null || frame.convertBuff.length != frame.inUseBuff.length) {
			Logger.error(tag, "convertNV21ToI420: convert buff = null or has wrong size, new one !");
			frame.convertBuff = new byte[frame.inUseBuff.length];
		}
		if (frame.inUseBuff == frame.convertBuff) {
			Logger.warn(tag, "convertNV21ToI420: convert buff is the source buff! Use a temp array.");
			byte[] tempBuff = new byte[frame.inUseBuff.length];
			TVUEngine.getInstance().ConvertNV21ToI420(frame.inUseBuff, tempBuff, frame.frameWidth, frame.frameHeight);
			frame.convertBuff = tempBuff;
		} else {
			TVUEngine.getInstance().ConvertNV21ToI420(frame.inUseBuff, frame.convertBuff, frame.frameWidth, frame.frameHeight);
		}
		
		frame.inUseBuff = frame.convertBuff;
		frame.colorFormat = 1;
	}
    
     /*swap NV21 and NV12 in place*/
	public void convertNV21ToNV12(RawFrame frame) {
		// check input buff
		if (frame.inUseBuff == null) {
			Logger.error(tag, "convertNV21ToNV12: source buff = null!");
			return;
		}
		
		// colorFormat is flipped between 2 and 3 after the swap, so the same method also turns
		// NV12 back into NV21.
		nv12ToNv21(frame.inUseBuff, frame.frameWidth, frame.frameHeight);
		if (frame.colorFormat == 2) {
			frame.colorFormat = 3;
		} else if (frame.colorFormat == 3) {
			frame.colorFormat = 2;
		}

	}

	/*nv21 to YUV420Planar*/
	public void convertNV21ToYUV420Planar(RawFrame frame) {
		//check convert buff
		if (frame.convertBuff == null || frame.convertBuff.length != frame.inUseBuff.length) {
			Logger.error(tag, "nv21toYUV420Planar: convert buff = null or has wrong size, new one !");
			frame.convertBuff = new byte[frame.inUseBuff.length];
		}
		if (frame.inUseBuff == frame.convertBuff) {
			Logger.warn(tag, "nv21toYUV420Planar: convert buff is the source buff! Use a temp array.");
			byte[] tempBuff = new byte[frame.convertBuff.length];
			splitChromaPlanes(frame.convertBuff, tempBuff);
			frame.inUseBuff = frame.convertBuff;
		} else {
			splitChromaPlanes(frame.inUseBuff, frame.convertBuff);
		}
		frame.colorFormat = 1;
	}
	
	/*yv12 to YUV420Planar*/
	public void convertYV12ToYUV420Planar(RawFrame frame) {
        if (frame.inUseBuff == null) {
            Logger.error(tag, "yv12toYUV420Planar: source buff = null!");
            return;
        }
        // Sized from the setSize dimensions and grown when needed, so it holds one chroma plane of
        // the largest frame passed here.
        if (buffer == null || buffer.length < (frame.frameWidth * frame.frameHeight >> 2)) {
        	// Example: setSize(1280, 720) and a 640x480 frame give max(921600, 307200) >> 2 =
        	// 230400 bytes.
        	buffer = new byte[Math.max(width * height, frame.frameWidth * frame.frameHeight) >> 2];
        }
        int ySize = frame.frameWidth * frame.frameHeight;
        int cSize = ySize >> 2;
        // swap the two chroma planes
        System.arraycopy(frame.inUseBuff, ySize, buffer, 0, cSize);
        System.arraycopy(frame.inUseBuff, ySize + cSize, frame.inUseBuff, ySize, cSize);
        System.arraycopy(buffer, 0, frame.inUseBuff, ySize + cSize, cSize);
        frame.colorFormat = 1;
	}
    
}
