/*
 * Pins the byte layouts YuvConverter produces on small frames built by frame(), whose bytes are
 * all predictable, so each expected array can be worked out by hand. Conversions change the frame
 * in place: inUseBuff, colorFormat and, for a cut window, frameWidth. As the assertions show,
 * colorFormat is 2 for the NV21 input, 1 after I420 and 3 after NV12.
 */
package com.gardario.android.foxshow.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame conversions the encoder path runs through YuvConverter and the engine (stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class YuvConverterTest {

    /** A w x h frame: luma y*w+x, then the chroma samples U = 100+i and V = 200+i in the given layout. */
    private static RawFrame frame(int w, int h, int colorFormat, boolean interleaved, boolean vFirst) {
        // c is the sample count of each chroma plane, a quarter of the luma size: 2 for a 4 by 2
        // frame.
        int ySize = w * h, c = ySize / 4;
        byte[] data = new byte[ySize * 3 / 2];
        for (int i = 0; i < ySize; i++) data[i] = (byte) i;
        for (int i = 0; i < c; i++) {
            // Interleaved layouts hold one chroma pair per two bytes, V first for NV21 and U first
            // for NV12; otherwise a U plane is followed by a V plane, as in I420.
            int u = interleaved ? ySize + 2 * i + (vFirst ? 1 : 0) : ySize + i;
            int v = interleaved ? ySize + 2 * i + (vFirst ? 0 : 1) : ySize + c + i;
            data[u] = (byte) (100 + i);
            data[v] = (byte) (200 + i);
        }
        RawFrame frame = new RawFrame();
        frame.inUseBuff = data;
        frame.colorFormat = colorFormat;
        frame.frameWidth = w;
        frame.frameHeight = h;
        return frame;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** The encoder path: NV21 camera frames to I420, then to the encoder's NV12. */
    @Test
    public void nv21ToI420ToNv12() {
        // A 4 by 2 NV21 frame: luma 0 to 7, then V,U pairs 200,100 and 201,101.
        RawFrame frame = frame(4, 2, 2, true, true);
        YuvConverter.getInstance().convertNV21ToI420(frame);
        assertEquals(1, frame.colorFormat);
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 100, 101, 200, 201), frame.inUseBuff);
        YuvConverter.getInstance().convertI420ToNV12(frame);
        assertEquals(3, frame.colorFormat);
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 100, 200, 101, 201), frame.inUseBuff);
    }

    /** The preview path: a window cut out of an NV21 frame and turned 90 degrees clockwise. */
    @Test
    public void cropAndRotationGiveTheTurnedWindow() {
        RawFrame frame = frame(8, 4, 2, true, true);
        // Cuts the 4 by 4 window at column 2, row 0 of the 8 by 4 frame and turns it 90 degrees.
        YuvConverter.getInstance().convertToI420(frame, 2, 0, 4, 4, 90, 17);
        assertEquals(1, frame.colorFormat);
        assertEquals(4, frame.frameWidth);
        byte[] y = new byte[16];
        for (int oy = 0; oy < 4; oy++)
            for (int ox = 0; ox < 4; ox++) y[oy * 4 + ox] = (byte) ((3 - ox) * 8 + 2 + oy);
        byte[] out = frame.inUseBuff;
        assertArrayEquals(y, Arrays.copyOf(out, 16));
        // chroma of the window, columns 1..2 of the 4x2 chroma grid read bottom-up
        assertArrayEquals(bytes(105, 101, 106, 102, 205, 201, 206, 202), Arrays.copyOfRange(out, 16, 24));
    }

    /** Decoder frames (NV12, handed as YUV_420_888) stay the same picture when nothing is cut or turned. */
    @Test
    public void nv12FullFrameKeepsThePicture() {
        // A 4 by 2 NV12 frame: luma 0 to 7, then U,V pairs 100,200 and 101,201.
        RawFrame frame = frame(4, 2, 3, true, false);
        // A full-size window with no rotation only splits the chroma into planes: U 100,101, then
        // V 200,201.
        YuvConverter.getInstance().convertToI420(frame, 0, 0, 4, 2, 0, 35);
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 100, 101, 200, 201), frame.inUseBuff);
    }
}
