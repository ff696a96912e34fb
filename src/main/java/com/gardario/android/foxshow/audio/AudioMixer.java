/*
 * Mixes two equal-length 16-bit PCM byte buffers into one and lowers the first stream according to
 * how loud the second one is. mixAudio finds the peak of the second buffer with measureLevel and
 * maps it through setMicVolume to firstWeight. It then decodes each pair of samples with
 * ByteToShort, weights and clamps them in mixSample, and writes the result back with encodeSample.
 * Decoding and encoding use the static bigEndian flag, which the singleton constructor sets from
 * the native byte order; firstWeight is shared state rewritten on every mixAudio call.
 */
package com.gardario.android.foxshow.audio;

import com.gardario.android.foxshow.util.Logger;

import java.nio.ByteOrder;

/**
 * 混音器
 */
public class AudioMixer {

    /**
     * Reads as false until getInstance first builds the singleton, because only the constructor
     * calls initEndian.
     */
    public static boolean bigEndian;

    private float firstWeight = 1.0f;
    /**
     * Stays 1.0 in this class, so the second stream is always mixed at full level.
     */
    private float secondWeight = 1.0f;

    private AudioMixer() {
        // 初始化字节序
        initEndian();
        Logger.error("MultiAudioMixApi", "MultiAudioMixApi: isBigEnding = " + bigEndian);
    }

    public static AudioMixer getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static AudioMixer instance = new AudioMixer();
    }

    /**
     * 混音
     */
    public byte[] mixAudio(byte[] audioData1, byte[] audioData2) {
        // 检查数据可行性
        if (audioData1.length != audioData2.length) {
            Logger.error("MultiAudioMixApi", "the two road stream's length is diff");
            // Callers get null rather than a buffer here, so they must check for it.
            return null;
        }
        // 设置麦克风音量
        int db = measureLevel(audioData2);
        // The weight set here already applies to this call, because the mixing loop below reads
        // firstWeight afterwards.
        setMicVolume(db);
        int len1 = audioData1.length;
        short[] sData = new short[len1 / 2];
        byte[] temp = new byte[len1];
        try {
            int i, j;
            for (i = 0; i < sData.length; i++) {
                sData[i] = mixSample(audioData1[2 * i], audioData1[2 * i + 1], audioData2[2 * i],
                        audioData2[2 * i + 1], firstWeight, secondWeight, bigEndian);
            }
            for (j = 0; j < sData.length; j++)
            { // 再将合成后的pcm数据放入到temp中
                temp[2 * j] = encodeSample(sData[j], bigEndian)[0];
                temp[2 * j + 1] = encodeSample(sData[j], bigEndian)[1];
            }
        } catch (Exception e) {
            Logger.error("MultiAudioMixApi",
                    "getMixedAudioSource: " + e.getMessage());
        }
        return temp;
    }


    private int measureLevel(final byte[] src)
    {
        int db = 0;
        int max = 0;
        int i = 0;
        // Each pair is read low byte first, whatever bigEndian says. Only the largest positive
        // sample counts, because max starts at 0 and negative values never exceed it.
        for (i = 0; i < src.length; i += 2)
        {
            short byte1 = (short) (src[i] & 0xff);
            short byte2 = (short) (src[i + 1] << 8);
            short result = (short) (byte1 + byte2);
            if (max < result)
                max = result;
        }
        if (max < 1)
        {
            Logger.debug("MultiAudioMixApi", "nMax < 1");
            db = -60;
        }
        else
        {
            // 以short最大值32767为参考换算为分贝
            db = (int) (20 * Math.log10(max / 32767.0) - 0.5);
        }
        //-60--0
        // 0--60
        if (db >= -60 && db <= 0)
            db += 60;
        else if (db > 0)
            db = 60;
        else
            db = 0;
        return db;
    }

    /**
     * 按比例混合两路采样
     *
     * @param res1                第一路所占比例
     * @param res2                第二路所占比例
     * @param bBigEndian          true: 大端   false: 小端
     * @return short               处理后的数据数据
     */
    private static short mixSample(byte buf1Low, byte buf1High, byte buf2Low, byte buf2High, float res1, float res2, boolean bBigEndian)
    {
        //以short类型截断混音结果，将右半部分(即后16位)赋给short
        float mixed = ByteToShort(buf1Low, buf1High, bBigEndian) * res1 + ByteToShort(buf2Low, buf2High, bBigEndian) * res2;
        // Example with weights 0.3 and 1.0: 20000*0.3 + 20000 = 26000 fits. Two full-weight
        // samples of 30000 sum to 60000 and clamp to 32767 instead of wrapping to a negative
        // value.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
    }

    //short转byte
    public static byte[] encodeSample(short s, boolean bBigEndian)
    {
        byte[] bSample = new byte[2];
        if (bBigEndian)
        { // 大端
            bSample[1] = (byte) (s & 0xff);
            bSample[0] = (byte) ((s >> 8) & 0xff);
        }
        else
        { // 小端
            bSample[0] = (byte) (s & 0xff);
            bSample[1] = (byte) ((s >> 8) & 0xff);
        }
        return bSample;
    }

    //byte转short
    private static short ByteToShort(byte bFirst, byte bSecond, boolean bBigEndian)
    {
        int nResult;
        if (bBigEndian) // 大端：第一个字节为高位
            nResult = ((bFirst & 0xff) << 8) | (bSecond & 0xff);
        else
            // 小端：第一个字节为低位
            nResult = (bFirst & 0xff) | ((bSecond & 0xff) << 8);

        // 按byte还原成short
        return (short) nResult;
    }

    // 初始化字节序
    private static void initEndian()
    {
        // 判断本机是否为大端
        bigEndian = (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
    }


    private void setMicVolume(int db)
    {
        Logger.error("MultiAudioMixApi", "setMicVolume: db = " + db);
        float factor = 1.0f;
        // Level 0 (a silent second stream) keeps the first stream at full weight. A level of 40
        // gives 0.3, and anything above 48 gives 0.2.
        if (db == 0)
            factor = 1.0f;
        else if (db > 0 && db <= 12)
            factor = 0.7f;
        else if (db > 12 && db <= 24)
            factor = 0.5f;
        else if (db > 24 && db <= 36)
            factor = 0.4f;
        else if (db > 36 && db <= 48)
            factor = 0.3f;
        else if (db > 48)
            factor = 0.2f;
        firstWeight = factor;
        Logger.error("MultiAudioMixApi", "setMicVolume: factor = " + factor + "--firstAudioWeight = ");
    }
}
